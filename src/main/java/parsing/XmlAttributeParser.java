/*
 * Pulls name="value" pairs out of a text fragment with a regular expression. It returns them as a
 * map, trimmed and with quotes removed.
 */
package parsing;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Limitation: won't handle empty attributes well. e.g. disabled
public class XmlAttributeParser {

    public static Map<String, String> parseAttributes(String xml) {
        Map<String, String> attributes = new HashMap<>();

        Pattern p = Pattern.compile("\\w+=\"[^\"]*\"");
        Matcher m = p.matcher(xml);
        while (m.find()) {
            // Values containing '=' split into more than two parts and are dropped, and an empty
            // value splits into one part and is also dropped. A repeated name keeps its last
            // value.
            String[] keyValue = m.group().replaceAll("\"", "").split("=");
            if (keyValue.length == 2) {
                attributes.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }

        return attributes;
    }
}
