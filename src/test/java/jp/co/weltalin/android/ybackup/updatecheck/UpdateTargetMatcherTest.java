package jp.co.weltalin.android.ybackup.updatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Build;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.ComponentFactory;
import app.update.UpdateTargetMatcher;
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice;
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNoticeParser;

/** Which notice of update.json a device gets: the first whose app version, OS version, dates and device fit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateTargetMatcherTest {

    private static final Date NOON_2026_06_15 = new Date(1781492400000L); // 2026-06-15T12:00+09:00

    /** Notices with ids 1.. and the given Target objects, in order. */
    private static List<UpdateNotice> notices(String... targets) throws JSONException {
        StringBuilder json = new StringBuilder("{\"Notices\":[");
        for (int i = 0; i < targets.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"Id\":").append(i + 1).append(",\"Target\":").append(targets[i]).append('}');
        }
        return new UpdateNoticeParser().parseNotices(new JSONObject(json.append("]}").toString()));
    }

    private static Long match(String appVersion, String osVersion, String... targets) throws JSONException {
        UpdateTargetMatcher.Builder builder = new UpdateTargetMatcher.Builder();
        builder.setAppVersion(appVersion);
        builder.setOsVersion(osVersion);
        builder.setDate(NOON_2026_06_15);
        UpdateNotice notice = builder.build().findMatchingNotice(notices(targets));
        return notice == null ? null : notice.getId();
    }

    @Test
    public void wildcardsListsAndExclusions() throws JSONException {
        assertEquals(Long.valueOf(1), match("2.8.14", "15", "{\"AppVersionPattern\":\"2.*\"}"));
        assertNull(match("12.8", "15", "{\"AppVersionPattern\":\"2.*\"}"));
        // one entry of a comma list is enough; the OS version must fit as well
        assertEquals(Long.valueOf(2), match("2.8.14", "15",
                "{\"AppVersionPattern\":\"2.*\",\"OsVersionPattern\":\"14\"}",
                "{\"AppVersionPattern\":\"1.0, 2.8.14\",\"OsVersionPattern\":\"1*\"}"));
        // an exclusion wins over a matching pattern; no pattern at all matches every version
        assertNull(match("2.8.14", "15", "{\"AppVersionPattern\":\"2.*\",\"ExceptionalAppVersionPattern\":\"2.8.*\"}"));
        assertEquals(Long.valueOf(1), match("2.8.14", "15", "{\"ExceptionalOsVersionPattern\":\"9, 10\"}"));
    }

    @Test
    public void versionRangesCompareNumberByNumber() throws JSONException {
        // both ends inclusive, missing parts count as 0, 10 is above 9
        assertEquals(Long.valueOf(1), match("2.8.14", "15", "{\"AppVersionPattern\":\"2.8-2.8.14\"}"));
        assertNull(match("2.8.15", "15", "{\"AppVersionPattern\":\"2.8-2.8.14\"}"));
        assertEquals(Long.valueOf(1), match("2.10", "15", "{\"AppVersionPattern\":\"2.9-\"}"));
        // open lower end: below the bound, or the bound itself as written
        assertEquals(Long.valueOf(1), match("2.8.14", "9", "{\"OsVersionPattern\":\"-10\"}"));
        assertNull(match("2.8.14", "15", "{\"OsVersionPattern\":\"-10\"}"));
        // a bare "-" leaves both ends open
        assertEquals(Long.valueOf(1), match("0.1", "1", "{\"AppVersionPattern\":\"-\"}"));
    }

    @Test
    public void datesBoundTheNoticeInclusively() throws JSONException {
        assertEquals(Long.valueOf(2), match("2.8.14", "15",
                "{\"StartDate\":\"2026-06-15T12:00:01+09:00\"}",
                "{\"StartDate\":\"2026-06-15T12:00:00+09:00\",\"EndDate\":\"2026-06-15T12:00:00+09:00\"}"));
        assertNull(match("2.8.14", "15", "{\"EndDate\":\"2026-06-15T11:59:59+09:00\"}"));
        assertEquals(Long.valueOf(1), match("2.8.14", "15", "{\"EndDate\":\"2027-01-01T00:00:00+09:00\"}"));
    }

    @Test
    public void theAppsMatcherTargetsThisDeviceModel() throws JSONException {
        UpdateTargetMatcher matcher = ComponentFactory.createUpdateTargetMatcher();

        assertNull(matcher.findMatchingNotice(notices("{\"Device\":\"SH-01\"}")));
        assertEquals(2L, matcher.findMatchingNotice(notices(
                "{\"Device\":\"SH-01\"}", "{\"Device\":\"" + Build.MODEL + "\",\"AppVersionPattern\":\"2.8.*\"}")).getId());
        // a notice that names no device is for every device
        assertEquals(1L, matcher.findMatchingNotice(notices("{\"Device\":\"\"}")).getId());
    }
}
