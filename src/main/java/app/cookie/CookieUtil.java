/*
 * Converts between a cookie list and its JSON array form and identifies cookies by their name,
 * Domain and Path attributes. parseCookie pulls those three parts from a Set-Cookie style string,
 * and indexOfCookie compares them to find an existing entry, which is how the store replaces
 * rather than duplicates cookies. The JSON helpers log and fall back to null or an empty list
 * instead of throwing.
 */
package app.cookie;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class CookieUtil {
    /**
     * Group 1 is the text after a case-sensitive Domain= up to the next semicolon or dollar sign,
     * with its first character taken by the dot whatever it is; for "a=b; Domain=.x.com; Path=/"
     * it yields ".x.com".
     */
    public static final Regex domainPattern = new Regex("Domain=(.[^;$]*)");
    public static final Regex pathPattern = new Regex("Path=(.[^;$]*)");

    /**
     * Returns the list as a JSON array string such as ["a=1","b=2"], or null if building it fails.
     */
    public static String toJsonString(ArrayList cookieList) {
        Intrinsics.checkNotNullParameter(cookieList, "cookieList");
        String result;

        try {
            // JSONException is checked; this keeps the handler below legal
            if (false) {
                throw (JSONException) null;
            }
            JSONArray jArray = new JSONArray();
            Iterator iterator = cookieList.iterator();

            while (iterator.hasNext()) {
                jArray.put((String) iterator.next());
            }

            result = jArray.toString();
        } catch (JSONException e) {
            Intrinsics.checkNotNullParameter("Failed to create cookies string from cookie list.", "msg");
            Log.w("YJACookieLibrary", "Failed to create cookies string from cookie list.");
            result = null;
        }

        return result;
    }

    public static ArrayList parseCookieList(String cookieListJson) {
        // Null or empty input means nothing is stored yet and gives an empty, modifiable list.
        if (cookieListJson == null || cookieListJson.length() == 0) {
            return new ArrayList<>();
        }

        ArrayList list;
        try {
            list = new ArrayList<>();
            JSONArray jArray = new JSONArray(cookieListJson);

            for (int i = 0, len = jArray.length(); i < len; ++i) {
                String cookie = jArray.getString(i);
                Intrinsics.checkNotNullExpressionValue(cookie, "cookie");
                list.add(cookie);
            }
        } catch (JSONException e) {
            Intrinsics.checkNotNullParameter("Failed to create cookie list from cookies.", "msg");
            Log.w("YJACookieLibrary", "Failed to create cookie list from cookies.");
            // Malformed JSON discards any entries already read and returns a fresh empty list.
            list = new ArrayList<>();
        }

        return list;
    }

    public static Map parseCookie(String cookie) {
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        // The name is everything before the first '='; a string without '=' gets an empty name.
        // Example: "sid=x=y; Path=/p" gives name "sid", domain "" and path "/p".
        int idx = StringsKt.indexOf(cookie, "=", 0, false);
        String name;
        if (idx != -1) {
            name = cookie.substring(0, idx);
            Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        } else {
            name = "";
        }

        MatchResult domainMatch = domainPattern.find(cookie, 0);
        String domain;
        // No Domain attribute leaves an empty domain, so two cookies that both lack it compare
        // equal on that part.
        if (domainMatch != null && domainMatch.getGroupValues().size() == 2) {
            domain = domainMatch.getGroupValues().get(1);
        } else {
            domain = null;
        }

        if (domain == null) {
            domain = "";
        }

        MatchResult pathMatch = pathPattern.find(cookie, 0);
        String path = null;
        if (pathMatch != null && pathMatch.getGroupValues().size() == 2) {
            path = pathMatch.getGroupValues().get(1);
        }

        if (path == null) {
            path = "";
        }

        return MapsKt.mapOf(TuplesKt.to("name", name), TuplesKt.to("domain", domain), TuplesKt.to("path", path));
    }

    /**
     * Returns the index of the first entry whose name, domain and path all equal those of the
     * given cookie, ignoring its value, or -1 when none match; every entry is reparsed on each
     * call.
     */
    public static int indexOfCookie(ArrayList cookieList, String cookie) {
        Intrinsics.checkNotNullParameter(cookieList, "cookieList");
        Intrinsics.checkNotNullParameter(cookie, "cookie");
        Map cookieObj = parseCookie(cookie);
        String name = (String) cookieObj.get("name");
        if (name == null) {
            name = "";
        }

        String domain = (String) cookieObj.get("domain");
        if (domain == null) {
            domain = "";
        }

        String path = (String) cookieObj.get("path");
        if (path == null) {
            path = "";
        }

        Iterator iterator = cookieList.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Map obj = parseCookie((String) iterator.next());
            if (Intrinsics.areEqual(obj.get("name"), name)
                    && Intrinsics.areEqual(obj.get("domain"), domain)
                    && Intrinsics.areEqual(obj.get("path"), path)) {
                return index;
            }
            index++;
        }

        return -1;
    }
}
