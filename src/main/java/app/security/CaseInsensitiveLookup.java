/*
 * Searches a collection for a string while ignoring case, either returning the stored spelling or
 * only whether a match exists.
 */
package app.security;

import java.util.Collection;

/**
 * 大文字小文字を区別せずにコレクションから検索をするクラス。
 */
public final class CaseInsensitiveLookup {

    /**
     * cookieNamesに指定の項目（大文字小文字は無視）があるか
     */
    public static boolean contains(Collection<String> cookieNames, String target) {
        return find(cookieNames, target) != null;
    }

    /**
     * Returns the collection's own element rather than target, so looking up "sessionid" in
     * ["SessionId"] yields "SessionId". The first match in iteration order wins, and a null
     * collection or target gives null.
     */
    public static String find(Collection<String> cookieNames, String target) {
        if (cookieNames == null || target == null) {
            return null;
        }

        for (String name : cookieNames) {
            if (target.equalsIgnoreCase(name)) {
                return name;
            }
        }
        return null;
    }
}
