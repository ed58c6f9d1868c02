import cn.com.xy.sms.sdk.Iservice.ParseEmail05015022;

/**
 * Does what a calling program does: asks for the rule text and prints it. Run it after
 * {@code mvn -B package} with {@code java -cp target/classes examples/PrintRules.java}.
 */
public class PrintRules
{
    public static void main(String[] args)
    {
        System.out.println(ParseEmail05015022.getRecerJson());
    }
}
