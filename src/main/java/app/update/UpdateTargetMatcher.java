/*
 * Selects the first update notice whose target conditions fit this device. A matcher is built
 * through Builder with the app version, OS version, date and device id. findMatchingNotice checks
 * each notice against the values that were set. Version patterns are comma-separated entries; each
 * entry is an exact string, a wildcard with `*`, or a dash range whose open ends are allowed,
 * compared part by part on the dot-separated fields.
 */
package app.update;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice;

public class UpdateTargetMatcher {
    private String osVersion;
    private String appVersion;
    private Date date;
    private String deviceId;

    private UpdateTargetMatcher() {
    }

    /**
     * The exceptional list is checked first and vetoes a match. An empty pattern list means any
     * value matches. For example, patterns "2.*" with exceptions "2.3" accept "2.4" and reject
     * "2.3".
     */
    private static boolean matchesPatterns(String value,
                                           String patterns,
                                           String exceptionalPatterns) {

        if (!TextUtils.isEmpty(exceptionalPatterns) && matchesAnyEntry(value, exceptionalPatterns)) {
            return false;
        }

        if (!TextUtils.isEmpty(patterns)) {
            return matchesAnyEntry(value, patterns);
        }

        return true;
    }

    private static boolean matchesAnyEntry(String value, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return true;
        }

        // Entries are trimmed, so "1.0, 2.0" works. Any one matching entry is enough.
        String[] entries = pattern.split(",");
        for (String entry : entries) {
            if (matchesEntry(value, entry.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesEntry(String value, String entry) {
        // Any dash makes the entry a range, so a single version containing a dash cannot be
        // matched exactly.
        if (entry.contains("-")) {
            return matchesVersionRange(value, entry);
        } else {
            return matchesWildcard(value, entry);
        }
    }

    private static boolean matchesWildcard(String value, String wildcard) {
        if (wildcard.contains("*")) {
            // Dots are escaped and each `*` becomes `.*`, so "1.2.*" matches "1.2.5" and "1.2.10"
            // but not "1.25". The match covers the whole string.
            return value.matches(wildcard.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*"));
        }
        return value.equals(wildcard);
    }

    private static boolean matchesVersionRange(String value, String entry) {
        // Splitting at the first dash only: "2.0-" yields ["2.0", ""], and "-" alone yields two
        // empty ends, which accepts anything.
        String[] range = entry.split("-", 2);
        if (TextUtils.isEmpty(range[0]) && TextUtils.isEmpty(range[1])) {
            return true;
        }

        if (TextUtils.isEmpty(range[0])) {
            if (matchesWildcard(value, range[1])) {
                return true;
            }
            // With only an upper bound, the value must equal the bound (through wildcard or exact
            // match) or compare lower. "-3.0" accepts "2.9" and "3.0".
            return compareVersions(value, range[1]) == -1;
        }

        if (TextUtils.isEmpty(range[1])) {
            if (matchesWildcard(value, range[0])) {
                return true;
            }
            // With only a lower bound, the value must equal or exceed it. "2.0-" accepts "2.0" and
            // "2.1".
            return compareVersions(value, range[0]) == 1;
        }

        // Both ends are inclusive. Each bound may itself be a wildcard: "2.0-2.*" accepts "2.7".
        // For "2.3" against "2.0-2.5", the comparisons give 1 against the lower bound and -1
        // against the upper bound, so the value is in range.
        return (matchesWildcard(value, range[0]) || compareVersions(value, range[0]) >= 0) &&
                (matchesWildcard(value, range[1]) || compareVersions(value, range[1]) <= 0);
    }

    /**
     * Missing trailing fields count as "0", so "2.0" equals "2" and "2.0.1" is greater than "2.0".
     * The first differing field decides, giving -1, 0 or 1.
     */
    private static int compareVersions(String ver1, String ver2) {
        String[] vals1 = ver1.split("\\.");
        String[] vals2 = ver2.split("\\.");

        if (vals1.length > vals2.length) {
            for (int i = 0; i < vals1.length; i++) {
                int result = compareVersionStrings(vals1[i], i < vals2.length ? vals2[i] : "0");
                if (result != 0) {
                    return result;
                }
            }
        } else if (vals1.length < vals2.length) {
            for (int i = 0; i < vals2.length; i++) {
                int result = compareVersionStrings(i < vals1.length ? vals1[i] : "0", vals2[i]);
                if (result != 0) {
                    return result;
                }
            }
        } else {
            for (int i = 0; i < vals1.length; i++) {
                int result = compareVersionStrings(vals1[i], vals2[i]);
                if (result != 0) {
                    return result;
                }
            }
        }

        return 0;
    }

    private static int compareVersionStrings(String ver1, String ver2) {
        // Left-padding with spaces to equal length makes a string comparison follow numeric order
        // for digit-only fields. "9" becomes " 9", which sorts before "10" because a space sorts
        // below '1'.
        int max = Math.max(ver1.length(), ver2.length());
        int cmpResult = padLeft(ver1, max).compareTo(padLeft(ver2, max));

        if (cmpResult > 0) return 1;
        if (cmpResult < 0) return -1;
        return 0;
    }

    private static String padLeft(String s, int length) {
        String formatSpecifier = "%" + length +"s";
        return String.format(formatSpecifier, s);
    }

    /**
     * Both bounds are inclusive, and a missing bound leaves that side open.
     */
    private static boolean isDateInRange(Date date, Date startDate, Date endDate) {
        if (startDate == null && endDate != null) {
            return date.compareTo(endDate) <= 0;
        } else if (startDate != null && endDate == null) {
            return date.compareTo(startDate) >= 0;
        } else if (startDate == null && endDate == null) {
            // 期間指定なしの場合は無条件でtureとして扱う
            return true;
        }

        return date.compareTo(endDate) <= 0 && date.compareTo(startDate) >= 0;
    }

    /**
     * Returns the first notice in list order that passes every applicable check, so the list order
     * sets priority. A null list or no match gives null. Each check applies only when the
     * matcher's own value is set.
     */
    public UpdateNotice findMatchingNotice(List<UpdateNotice> notices) {
        if (notices == null) {
            return null;
        }

        for (UpdateNotice notice : notices) {
            final UpdateNotice.TargetCondition target = notice.getTarget();

            if (!TextUtils.isEmpty(this.appVersion) && !matchesPatterns(this.appVersion,
                    target.getAppVerPattern(),
                    target.getExceptionalAppVerPattern())) {
                continue;
            }

            if (!TextUtils.isEmpty(this.osVersion) && !matchesPatterns(this.osVersion,
                    target.getOsVerPattern(),
                    target.getExceptionalOsVerPattern())) {
                continue;
            }

            if (date != null && !isDateInRange(date, target.getStartDate(), target.getEndDate())) {
                continue;
            }

            // The device condition applies only when both sides are non-empty, and then it needs
            // an exact match.
            if (!TextUtils.isEmpty(this.deviceId) && !TextUtils.isEmpty(target.getDevice())) {
                if (!deviceId.equals(target.getDevice())) {
                    continue;
                }
            }

            return notice;
        }

        return null;
    }

    /**
     * Setters are optional. Any value left null turns off its check in findMatchingNotice.
     */
    public static class Builder {
        private String osVersion;
        private String appVersion;
        private Date date;
        private String deviceId;

        public void setOsVersion(final String osVer) {
            this.osVersion = osVer;
        }

        public void setDate(final Date date) {
            this.date = date;
        }

        public void setAppVersion(final String appVer) {
            this.appVersion = appVer;
        }

        public void setDeviceId(final String deviceId) {
            this.deviceId = deviceId;
        }

        public UpdateTargetMatcher build() {
            final UpdateTargetMatcher matcher = new UpdateTargetMatcher();
            matcher.osVersion = this.osVersion;
            matcher.appVersion = this.appVersion;
            matcher.date = this.date;
            matcher.deviceId = this.deviceId;
            return matcher;
        }
    }
}
