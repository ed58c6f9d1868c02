/*
 * Checks the rule text that getRecerJson returns, the way a calling program would read it. parse
 * turns the text into one JSON object, and every test starts from it. collectChains walks that
 * object to find each regex chain; each chain is joined into one pattern and run against the
 * sample mail MAIL. firstCapture instead runs single node patterns from one fixed chain on short
 * inputs. The only shared state is the constant MAIL.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;

/**
 * Checks the rule text as a calling program receives it from getRecerJson.
 */
class ParseEmail05015022Test
{
    /**
     * Each line of this sample booking mail carries one or two of the fields that every chain must
     * capture, with the exact values listed in everyChainFindsTheOrderFieldsInOrder.
     */
    private static final String MAIL = "李四，您好！您在如家酒店官网预订的“某某酒店北京西站店”（订单号：A20261218-07）已确认。\n"
            + "入住登记人：李四\n"
            + "入住日期：12月24日\n"
            + "离店日期：12月26日\n"
            + "标准间2间\n"
            + "单价：RMB 399\n"
            + "到达时间：晚上20:30\n"
            + "酒店地址：北京市丰台区莲花池东路 88 号\n"
            + "酒店电话：010-88886666\n"
            + "登记时间为入住日14:00，退房时间为离店日12:00。\n";

    private static JSONObject parse()
    {
        JSONTokener tokener = new JSONTokener(ParseEmail05015022.getRecerJson());
        // The cast throws if the text begins with an array or a plain value instead of an object.
        JSONObject rules = (JSONObject) tokener.nextValue();
        // nextClean skips whitespace and returns 0 at end of input, so any other character after
        // the object fails the test.
        assertEquals(0, tokener.nextClean(), "text after the object");
        return rules;
    }

    /**
     * Walks depth first and adds an object before its children, so a chain nested inside another
     * chain is collected too; values that are neither objects nor arrays are ignored.
     */
    private static void collectChains(Object value, List<JSONObject> chains)
    {
        if (value instanceof JSONObject)
        {
            JSONObject object = (JSONObject) value;
            if (object.has("regexNodes"))
            {
                chains.add(object);
            }
            for (String key : object.keySet())
            {
                collectChains(object.get(key), chains);
            }
        }
        else if (value instanceof JSONArray)
        {
            for (Object item : (JSONArray) value)
            {
                collectChains(item, chains);
            }
        }
    }

    private static String firstCapture(JSONObject rules, String key, String text)
    {
        // Only the node list found under matchs[0] → lastNode → recHtmlMatch → lastNode is
        // searched; other chains are never consulted here.
        JSONArray nodes = rules.getJSONArray("matchs").getJSONObject(0).getJSONObject("lastNode")
                .getJSONObject("recHtmlMatch").getJSONObject("lastNode").getJSONArray("regexNodes");
        for (int i = 0; i < nodes.length(); i++)
        {
            JSONObject node = nodes.getJSONObject(i);
            if (key.equals(node.optString("key")))
            {
                // The node regex is compiled on its own, without the chain prefix, and group 1 of
                // its first hit is returned; null means no hit.
                Matcher matcher = Pattern.compile(node.getString("regex")).matcher(text);
                return matcher.find() ? matcher.group(1) : null;
            }
        }
        // Reached only when no node in that list has the requested key.
        throw new AssertionError("no node for " + key);
    }

    @Test
    void returnsOneCachedRuleObject()
    {
        JSONObject rules = parse();
        assertEquals("05015022", rules.getString("id"));
        String type = rules.getJSONObject("types").keySet().iterator().next();
        assertTrue(type.startsWith(rules.getString("prefix")), type);
        assertEquals(1, rules.getJSONArray("matchs").length());
        // The keyword text and keyword pattern must be identical strings.
        assertEquals(rules.getString("inKeywordString"), rules.getString("inKeywordPattern"));
        // assertSame passes only if both calls return the very same String instance.
        assertSame(ParseEmail05015022.getRecerJson(), ParseEmail05015022.getRecerJson());
    }

    @Test
    void everyChainFindsTheOrderFieldsInOrder()
    {
        // Insertion order matters: the key list compared below must follow the order of the keyed
        // nodes in each chain.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("hotelname", "某某酒店北京西站店");
        expected.put("ordernum", "A20261218-07");
        expected.put("subscriber", "李四");
        expected.put("checkindate", "12月24日");
        expected.put("checkoutdate", "12月26日");
        expected.put("roomtype", "标准间");
        expected.put("roomnum", "2间");
        expected.put("moneytype", "RMB");
        expected.put("money", "399");
        expected.put("time_reserved", "晚上20:30");
        expected.put("hoteladd", "北京市丰台区莲花池东路 88 号");
        expected.put("hotelphonenum", "010-88886666");
        expected.put("checkintime_arr", "14:00");
        expected.put("checkouttime", "12:00");

        JSONObject rules = parse();
        assertTrue(Pattern.compile(rules.getString("inKeywordPattern")).matcher(MAIL).find());
        List<JSONObject> chains = new ArrayList<>();
        collectChains(rules, chains);
        // The whole rule object must hold exactly four chains, found at any depth.
        assertEquals(4, chains.size());
        for (JSONObject chain : chains)
        {
            // The full pattern is the chain's own regex followed by every node regex, in order.
            StringBuilder regex = new StringBuilder(chain.getString("regex"));
            List<String> keys = new ArrayList<>();
            JSONArray nodes = chain.getJSONArray("regexNodes");
            for (int i = 0; i < nodes.length(); i++)
            {
                JSONObject node = nodes.getJSONObject(i);
                regex.append(node.getString("regex"));
                if (node.has("key"))
                {
                    keys.add(node.getString("key"));
                }
            }
            Matcher matcher = Pattern.compile(regex.toString()).matcher(MAIL);
            assertTrue(matcher.find());
            assertEquals(new ArrayList<>(expected.keySet()), keys);
            Map<String, String> found = new LinkedHashMap<>();
            for (int i = 0; i < keys.size(); i++)
            {
                // Group i+1 is paired with the i-th key. For example, checkouttime is key 14 and
                // so reads group 14. This pairing holds only if each keyed node adds exactly one
                // capturing group and unkeyed nodes add none.
                found.put(keys.get(i), matcher.group(i + 1));
            }
            assertEquals(expected, found);
        }
    }

    @Test
    void singlePatternsTakeTheWorkedCases()
    {
        JSONObject rules = parse();
        // Worked cases: money keeps the thousands separator and decimals, "1234" is not accepted
        // as a phone number, and "9:" lacks the minutes a check-out time needs.
        assertEquals("1,280.50", firstCapture(rules, "money", "1,280.50"));
        assertEquals("021-1234567", firstCapture(rules, "hotelphonenum", "021-1234567"));
        assertNull(firstCapture(rules, "hotelphonenum", "1234"));
        assertEquals("14:30", firstCapture(rules, "checkouttime", "14:30"));
        assertNull(firstCapture(rules, "checkouttime", "9:"));
        assertEquals("ABC/DE", firstCapture(rules, "subscriber", "ABC/DE"));
    }
}
