/*
 * Robolectric tests for the viewer's jobs: swiping between pages, sharing in either size, playing
 * a video, downloading, and the error dialogs and messages behind these. start builds the activity
 * and waits until the pager has pages or the empty message shows. open also waits for the current
 * file's standard size to be in the cache. share and press drive the menu and the tagged dialogs,
 * and started drains Robolectric's queue of started activities for one action. failDownloadUrl
 * makes the storage fail the next download_url requests. Setting it before start makes the page
 * load fail; setting it after open makes a later job fail.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.core.ComponentFactory;
import app.prefs.RelativeDateFormatter;
import box.cache.CacheItem;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;

import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.stored;
import static jp.co.weltalin.android.ybackup.download.DownloadServiceTest.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's jobs: swipe, share in standard or original size, play a video, download with its snackbar. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PhotoStorage storage = StandInBackupApplication.standIns.storage();
    /**
     * Assigned by start and read by every helper, so start or open must run before any of them.
     */
    private BackupItemDetailActivity detail;

    @Before
    public void loggedIn() {
        Login.logInPastSetUp();
    }

    /** Opens the viewer on the file and waits until its page has loaded the standard size into the cache. */
    private void open(String uniqId) {
        start(uniqId);
        Login.waitFor(this::standardCached);
    }

    private boolean standardCached() {
        // Looks up the md5 of the file on the current pager page. The standard size is cached
        // under CacheItem.RECT1280, keyed by that md5.
        String md5 = ((MediaPagerAdapter) pager().getAdapter()).getFile(pager().getCurrentItem()).getMd5();
        return ComponentFactory.createBoxFileService(app).getEntry(CacheItem.RECT1280, md5).exists();
    }

    /** The storage answers the next count download addresses of the file with an error. */
    private void failDownloadUrl(String uniqId, int status, String code, int count) {
        // count is how many of the next matching requests fail. With count 1 only the first load
        // fails, which is why the retry in pageLoadFailureOffersARetryThatReloads can succeed.
        storage.failNext("GET", "/v1/file/" + uniqId + "/download_url", status, code, count);
    }

    private void share(boolean original) {
        // The share menu always asks for a size. Standard is selected unless the original radio
        // button is pressed, so share(false) only confirms.
        shadowOf(detail).clickMenuItem(R.id.menu_share);
        if (original) {
            press("choose_size_share", R.id.radio_dialog_choose_size_original);
        }
        press("choose_size_share", R.id.button_positive);
    }

    private void start(String uniqId) {
        detail = Robolectric.buildActivity(BackupItemDetailActivity.class, new Intent(app, BackupItemDetailActivity.class)
                .putExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID, uniqId)).setup().get();
        // Waits for pages or for the empty message, so start also works for a uniqId that was
        // never stored.
        Login.waitFor(() -> pager().getAdapter().getCount() > 0 || shows(R.string.activity_backup_item_detail_no_content));
        ShadowLooper.idleMainLooper();
    }

    private void waitForDialog(String tag) {
        Login.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    private ViewPager pager() {
        return detail.findViewById(R.id.pager_detail);
    }

    private Fragment page() {
        // Returns the fragment instantiated for the current position, so tests can tell an image
        // page from a video page.
        return ((MediaPagerAdapter) pager().getAdapter()).getInstantiatedFragment(pager(), pager().getCurrentItem());
    }

    /** Presses a button of the dialog shown under tag, once it is there. */
    private void press(String tag, int button) {
        waitForDialog(tag);
        // Idles so the dialog's views exist before the button is looked up in them.
        ShadowLooper.idleMainLooper();
        ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(button).performClick();
    }

    private Intent started(String action) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        Login.waitFor(() -> {
            // Drains the whole queue on each poll. The last intent with the action is kept, and
            // other intents are discarded, so a later call cannot find them.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The name the share target reads from the shared address. */
    private String sharedName(Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared address must come from the app's FileProvider authority, not be a raw file
        // path.
        assertEquals("jp.co.weltalin.android.ybackup.fileprovider", uri.getAuthority());
        // Queries the provider as a receiving app would; DISPLAY_NAME is the file name such an app
        // gets.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    @Test
    public void swipeShowsTheNextFileInItsOwnPage() {
        long now = System.currentTimeMillis();
        String photo = stored("IMG_0001.jpg", FileType.IMAGE, now - 60000);
        stored("VID_0002.mp4", FileType.VIDEO, now);
        open(photo);
        // The opened file's page index is read rather than assumed, and the swipe goes to
        // whichever of 0 and 1 it is not.
        int first = pager().getCurrentItem();
        assertTrue(page() instanceof BackupItemDetailFragment2);

        pager().setCurrentItem(first == 0 ? 1 : 0);
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof VideoDetailFragment);
        // The toolbar title follows the page: after the swipe it shows the video's time, which is
        // now, formatted by RelativeDateFormatter.
        assertEquals(RelativeDateFormatter.formatDateTime(app, now).toString(),
                detail.<TextView>findViewById(R.id.toolbar_title).getText().toString());
    }

    @Test
    public void shareInStandardSize() {
        open(stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis()));
        share(false);

        Intent send = started(Intent.ACTION_SEND);
        // The path segment media_standard, against media_original below, tells the two shared
        // sizes apart.
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().contains("media_standard"));
        assertEquals("IMG_0001.jpg", sharedName(send));
    }

    @Test
    public void shareInOriginalSize() {
        open(stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis()));
        share(true);

        Intent send = started(Intent.ACTION_SEND);
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().contains("media_original"));
        assertEquals("IMG_0001.jpg", sharedName(send));
    }

    @Test
    public void shareVideoDownloadsItsOriginalFirst() {
        open(stored("VID_0001.mp4", FileType.VIDEO, System.currentTimeMillis()));
        shadowOf(detail).clickMenuItem(R.id.menu_share);
        // A video has no standard size to share, so the download_to_share dialog asks before the
        // original is fetched.
        press("download_to_share", R.id.button_positive);

        Intent send = started(Intent.ACTION_SEND);
        assertEquals("video/*", send.getType());
        assertEquals("VID_0001.mp4", sharedName(send));
    }

    @Test
    public void playVideoDownloadsItAndOpensAPlayer() {
        open(stored("VID_0001.mp4", FileType.VIDEO, System.currentTimeMillis()));
        page().getView().findViewById(R.id.btn_play).performClick();
        press("download_to_play", R.id.button_positive);

        assertEquals("video/*", started(Intent.ACTION_VIEW).getType());
    }

    /** Whether the screen shows the text (a message, a snackbar). */
    private boolean shows(int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by text alone; isShown drops views that are hidden or sit in
        // hidden parents.
        detail.getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(View::isShown);
    }

    @Test
    public void downloadFromTheViewerEndsWithASnackbar() {
        open(stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis()));
        shadowOf(detail).clickMenuItem(R.id.menu_download);
        press("download", R.id.button_positive);

        // Runs the download service that the dialog started; its completion surfaces as a snackbar
        // in the viewer.
        runService();
        Login.waitFor(() -> shows(R.string.notification_download_title_complete));
    }

    // ---- rules and error paths the jobs rest on

    @Test
    public void noFileShowsTheEmptyMessage() {
        // "gone" matches no stored file, so the viewer has no pages.
        start("gone");
        assertTrue(shows(R.string.activity_backup_item_detail_no_content));
        assertEquals(View.GONE, pager().getVisibility());
    }

    @Test
    public void pageLoadFailureOffersARetryThatReloads() {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        // Set before start, so the page's first load fails with a 401 SESSION_ERROR.
        failDownloadUrl(uniqId, 401, "SESSION_ERROR", 1);
        start(uniqId);
        Login.waitFor(() -> shows(R.string.fragment_backup_item_detail_failed_to_load));
        assertEquals(BackupItemDetailFragment2.LoadState.LOADING_ERROR, ((BackupItemDetailFragment2) page()).getLoadState());

        // The retry button reloads the page; that request is no longer failed, so the standard
        // size reaches the cache.
        page().getView().findViewById(R.id.button_detail_thumbnail_loading_error).performClick();
        Login.waitFor(this::standardCached);
        assertFalse(shows(R.string.fragment_backup_item_detail_failed_to_load));
    }

    /** The storage cannot make the standard size: the page says so, and so does a share in that size. */
    @Test
    public void standardSizeTheStorageCannotMake() {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        // A 404 with THUMBNAIL_CAN_NOT_CREATE shows the network-unavailable message on the page,
        // and a later standard-size share opens the share_standard_size_error dialog.
        failDownloadUrl(uniqId, 404, "THUMBNAIL_CAN_NOT_CREATE", 1);
        start(uniqId);
        Login.waitFor(() -> shows(R.string.fragment_backup_item_detail_network_unavailable));

        share(false);
        waitForDialog("share_standard_size_error");
    }

    @Test
    public void originalTheStorageFailsToSendEndsInANetworkError() {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        open(uniqId);
        // Set after open, so the page load succeeds and only the original's download gets the 500.
        failDownloadUrl(uniqId, 500, "INTERNAL_SERVER_ERROR", 1);
        share(true);
        waitForDialog("download_network_error");
    }

    @Test
    public void noAppToShareWithShowsADialog() {
        open(stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis()));
        // Makes Robolectric refuse to start intents that no activity resolves, so the share finds
        // no target.
        shadowOf(app).checkActivities(true);
        share(false);
        waitForDialog("open_share_app_error");
    }

    /** Once a video's original is on the phone, play and download no longer ask before fetching it. */
    @Test
    public void cachedOriginalPlaysAndDownloadsWithoutAsking() {
        open(stored("VID_0001.mp4", FileType.VIDEO, System.currentTimeMillis()));
        page().getView().findViewById(R.id.btn_play).performClick();
        press("download_to_play", R.id.button_positive);
        // The first play downloads the original; waiting for ACTION_VIEW means it is on the phone
        // before the second play.
        started(Intent.ACTION_VIEW);

        page().getView().findViewById(R.id.btn_play).performClick();
        // No dialog is pressed here, so the player starts without asking.
        assertEquals("video/*", started(Intent.ACTION_VIEW).getType());
        shadowOf(detail).clickMenuItem(R.id.menu_download);
        runService();
        Login.waitFor(() -> shows(R.string.notification_download_title_complete));
        // The download ran to completion and its "download" confirmation dialog was never shown.
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("download"));
    }

    @Test
    public void failedDownloadReachesTheOpenViewer() {
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        open(uniqId);
        shadowOf(detail).clickMenuItem(R.id.menu_download);
        press("download", R.id.button_positive);
        // Set after the confirmation and with ten failures, so the service's requests fail but
        // opening the viewer did not.
        failDownloadUrl(uniqId, 500, "INTERNAL_SERVER_ERROR", 10);

        runService();
        Login.waitFor(() -> shows(R.string.notification_download_title_error));
    }
}
