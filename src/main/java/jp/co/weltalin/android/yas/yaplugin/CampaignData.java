/*
 * Holds campaign attribution values read from a URI query string. Builder.parseUrl takes the
 * still-encoded query and splits it into key/value pairs. It then URL-decodes the values of cpt_s,
 * cpt_n, cpt_m, cpt_k and cpt_c into source, name, medium, keyword and content. build copies the
 * builder's fields into a CampaignData whose fields are final, and EventTracker reads them through
 * the getters.
 */
package jp.co.weltalin.android.yas.yaplugin;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*!
 *   Data class to store campaign data
*/
public class CampaignData {
    private final Map params;
    private final String source;
    private final String name;
    private final String medium;
    private final String keyword;
    private final String content;

    private final ArrayList entries;
    private final String   pageId;
    private final String   pageName;
    private final String   pageType;
    private final Integer  pageIndex;

    private CampaignData (
        Map params,
        String source,      //!< Campaign Source
        String name,        //!< Campaign Name
        String medium,      //!< Campaign Medium
        String keyword,     //!< Campaign Keyword
        String content,     //!< Campaign Content
        ArrayList entries,
        String pageId,
        String pageName,
        String pageType,
        Integer pageIndex
    )
    {
        this.params = params;
        this.source = source;
        this.name = name;
        this.medium = medium;
        this.keyword = keyword;
        this.content = content;
        this.entries = entries;
        this.pageId = pageId;
        this.pageName = pageName;
        this.pageType = pageType;
        this.pageIndex = pageIndex;
    }

    public String getContent(){
        return content;
    }

    public String getKeyword(){
        return keyword;
    }

    public String getMedium(){
        return medium;
    }

    public String getName(){
        return name;
    }

    public String getSource(){
        return source;
    }

    /**
     * Returns the map the builder passed in, unchecked-cast to String values. The builder starts
     * it as an empty HashMap.
     */
    public Map<String, String> getParams(){
        return params;
    }

    public static class Builder {
        private Map params;
        private String source;
        private String name;
        private String medium;
        private String keyword;
        private String content;

        private ArrayList entries;
        private String   pageId;
        private String   pageName;
        private String   pageType;
        private Integer  pageIndex;

        public Builder() {
            this.params = new HashMap();
            this.entries = new ArrayList();
        }

        /**
         * Returns null for null input, a malformed escape, or if UTF-8 is unsupported. URLDecoder also turns "+" into a
         * space, e.g. "a+b%21" becomes "a b!".
         */
        private String urlDecode(String data) {
            if (data == null) return null;
            try {
                return URLDecoder.decode(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.error("デコードできません");
                return null;
            } catch (IllegalArgumentException e) {
                LogUtil.error("デコードできません");
                return null;
            }
        }

        public CampaignData build(){
            return new CampaignData(
                params,
                source, name, medium, keyword, content,
                entries,
                pageId, pageName, pageType, pageIndex
            );
        }

        /**
         * Null, empty or query-less input leaves the builder unchanged. Otherwise all five fields
         * are reassigned, so a key missing from the query sets its field to null. Example: for the
         * query cpt_s=mail&cpt_n=spring%20sale, source is "mail", name is "spring sale", and
         * medium, keyword and content are null.
         */
        public Builder parseUrl(String intentUriString) {
            // return no data
            if (intentUriString == null || intentUriString.isEmpty()) {
                return this;
            }

            String query = extractQuery(intentUriString);
            if (query == null) return this;

            Map qMap = parseQuery(query);
            if (qMap == null) return this;

            source = urlDecode((String) qMap.get("cpt_s"));
            name = urlDecode((String) qMap.get("cpt_n"));
            medium = urlDecode((String) qMap.get("cpt_m"));
            keyword = urlDecode((String) qMap.get("cpt_k"));
            content = urlDecode((String) qMap.get("cpt_c"));

            return this;
        }

        /**
         * Splits on '&', then on '=' with limit -1 so that an empty value survives. A pair is kept
         * only with exactly one '=': "cpt_k=" maps to an empty string, while "flag" and "a=b=c"
         * are dropped. A repeated key keeps its last value.
         */
        private Map parseQuery(String query) {
            Map qMap = new HashMap();
            if (query == null || query.isEmpty()) return null;

            String[] split = query.split("&");
            if (split.length == 0) return null;
            for (String qp : split) {
                 String[] qpElms = qp.split("=", -1);
                 if (qpElms.length != 2) continue;
                 qMap.put(qpElms[0], qpElms[1]);
            }
            return qMap;
        }

        /**
         * The query is read still encoded so that percent escapes are decoded only once, by
         * urlDecode. A missing or empty query yields null.
         */
        private String extractQuery(String intentUriString) {
            Uri u = null;
            try {
                u = Uri.parse(intentUriString);
            } catch (NullPointerException ne) {
                return null;
            }
            String query = u.getEncodedQuery();
            if (query == null || query.isEmpty()) return null;
            return query;
        }
    }
}
