/*
 * Feeds the update-notice parser one fully filled notice and one nearly empty notice. It checks
 * the fields the parser maps and the defaults it applies to absent or unknown values. It also
 * checks that a notice without Id makes the whole parse throw JSONException.
 */
package jp.co.weltalin.android.ybackup.data.updatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update notices that the update check downloads (update.json) reach the app through this parser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateNoticeParserTest {

    /**
     * The first notice has a parseable start date, an unparseable end date and three actions typed
     * positive, negative and other. The second has only an Id and an unrecognised Type.
     */
    private static final String JSON = "{\"Notices\":["
            + "{\"Id\":7,\"Interval\":24,\"Type\":\"force\",\"Title\":\"t\",\"Message\":\"m\","
            + "\"Target\":{\"AppVersionPattern\":\"1.*\",\"OsVersionPattern\":\"1[0-4]\",\"Device\":\"*\","
            + "\"StartDate\":\"2024-01-02T03:04:05+09:00\",\"EndDate\":\"bad\"},"
            + "\"Actions\":[{\"Label\":\"ok\",\"Uri\":\"market://details\",\"Type\":\"positive\"},"
            + "{\"Label\":\"later\",\"Uri\":\"\",\"Type\":\"negative\"},{\"Label\":\"x\",\"Type\":\"other\"}]},"
            + "{\"Id\":8,\"Type\":\"strange\"}]}";

    @Test
    public void parsesNoticesTargetsAndActions() throws JSONException {
        // parseNotices reads the Notices array and returns the notices in document order.
        List<UpdateNotice> notices = new UpdateNoticeParser().parseNotices(new JSONObject(JSON));

        assertEquals(2, notices.size());
        UpdateNotice first = notices.get(0);
        assertEquals(7L, first.getId());
        assertEquals(24L, first.getInterval());
        assertEquals(UpdateNotice.UpdateType.FORCE.getCode(), first.getType());
        assertEquals("1.*", first.getTarget().getAppVerPattern());
        // The start date is read with its +09:00 offset into epoch milliseconds. The end date
        // "bad" becomes null rather than an error.
        assertEquals(1704132245000L, first.getTarget().getStartDate().getTime());
        assertNull(first.getTarget().getEndDate());
        assertEquals(3, first.getActionList().size());
        // The positive and negative actions are picked out of the list by their Type.
        assertEquals("market://details", first.getPositiveAction().getUri().toString());
        // An empty Uri string on the negative action yields a null Uri, not an empty one.
        assertNull(first.getNegativeAction().getUri());

        UpdateNotice second = notices.get(1);
        // A missing Interval defaults to -1, an unknown Type maps to UNKNOWN and missing Actions
        // give an empty list.
        assertEquals(-1L, second.getInterval());
        assertEquals(UpdateNotice.UpdateType.UNKNOWN.getCode(), second.getType());
        assertEquals(0, second.getActionList().size());
    }

    /**
     * Id is the one field shown to be required: its absence throws, while the other missing fields
     * fall back to defaults.
     */
    @Test(expected = JSONException.class)
    public void refusesANoticeWithoutId() throws JSONException {
        new UpdateNoticeParser().parseNotices(new JSONObject("{\"Notices\":[{\"Title\":\"t\"}]}"));
    }
}
