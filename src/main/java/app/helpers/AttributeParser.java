/*
 * Collects name="value" pairs from text into a map with the quotes stripped; a later duplicate
 * name overwrites an earlier one.
 */
package app.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttributeParser {
    public static Map<String, String> parseAttributes(String in) {
        Map<String, String> out = new HashMap<>();
        Pattern pattern = Pattern.compile("\\w+=\"[^\"]*\"");
        Matcher matcher = pattern.matcher(in);

        while (matcher.find()) {
            String group = matcher.group();
            // A value containing = splits into more than two parts, and an empty value such as
            // a="" leaves one part because split drops trailing empties; both are skipped.
            String[] attr = group.replaceAll("\"", "").split("=");

            if (attr.length == 2) {
                out.put(attr[0].trim(), attr[1].trim());
            }
        }
        return out;
    }
}
