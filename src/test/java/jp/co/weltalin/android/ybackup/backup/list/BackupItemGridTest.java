/*
 * Robolectric tests for the backed-up list tab of MainActivity: multi-selection delete and
 * download, the free-space check, day headers, the no-data panel, the scroll icon and thumbnail
 * loading. openList builds the activity, switches to the tab and waits until the adapter holds the
 * expected number of rows, counting both day headers and thumbnail cells. select enters selection
 * mode with a long press, taps more cells and presses a button of the selection tab, and confirm
 * presses a tagged dialog's positive button. Outcomes are read from the storage tree, the
 * BoxMediaFileCache, the media-store inserts recorded by the shadow content resolver, and the
 * storage's request log.
 */
package jp.co.weltalin.android.ybackup.backup.list;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import app.backup.space.RectSize;
import app.cache.db.ImageFileDao;
import app.core.ComponentFactory;
import app.database.ImageFilesDatabase;
import app.executor.UseCase;
import app.ui.ListHeaderViewHolder;
import app.ui.ThumbViewHolder;
import box.cache.CacheEntry;
import box.cache.CacheItem;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import jp.co.weltalin.android.ybackup.thumbnail.domain.model.usecase.FetchThumbnailBoxFile;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;
import standin.PhotoStorage;
import standin.SignInServer;

import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.DAY;
import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.noon;
import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.stored;
import static jp.co.weltalin.android.ybackup.download.DownloadServiceTest.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The grid of the backed-up list tab: several files selected, then deleted or downloaded. */
@RunWith(RobolectricTestRunner.class)
public class BackupItemGridTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PhotoStorage storage = StandInBackupApplication.standIns.storage();
    /**
     * Assigned by openList and read by every helper afterwards.
     */
    private MainActivity main;

    @Before
    public void loggedIn() {
        Login.logInPastSetUp();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_view);
    }

    /** Opens the list tab and waits for its grid to hold count rows (headers and thumbnails). */
    private void openList(int count) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.radio_tab_backup_item_list)).performClick();
        // The row count is exact, so it must include day headers. For example, two files on one
        // day and one file on another day give 2 headers and 3 cells, so the count is 5.
        Login.waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() == count);
        ShadowLooper.idleMainLooper();
    }

    /** The thumbnail cells on screen, top first. */
    private List<ThumbViewHolder> thumbs() {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out; the
        // instanceof check drops those and the headers.
        return IntStream.range(0, list().getAdapter().getItemCount()).mapToObj(list()::findViewHolderForAdapterPosition)
                .filter(h -> h instanceof ThumbViewHolder).map(h -> (ThumbViewHolder) h).collect(Collectors.toList());
    }

    /** Long-presses the first cell (selection mode), taps the others up to n, then taps the tab button. */
    private void select(int n, int tabButton) {
        List<ThumbViewHolder> cells = thumbs();
        // The long press both starts selection mode and selects the first cell; after that, each
        // tap adds another cell.
        cells.get(0).itemView.performLongClick();
        for (int i = 1; i < n; i++) cells.get(i).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // tabButton belongs to the multi-selection tab, which is only shown once something is
        // selected.
        main.findViewById(tabButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void confirm(String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean trashed(String uniqId) {
        return storage.tree(SignInServer.DEFAULT_YID).stream().anyMatch(e -> e.uniqId.equals(uniqId) && e.trashed);
    }

    @Test
    public void selectedFilesAreDeletedFromTheStorageAndTheList() {
        long now = noon();
        String a = stored("IMG_0001.jpg", FileType.IMAGE, now - DAY);
        String b = stored("IMG_0002.jpg", FileType.IMAGE, now - DAY + 60000);
        // a and b are a minute apart on one day and kept is two days earlier, so the list has 2
        // headers and 3 cells, 5 rows in all.
        String kept = stored("VID_0003.mp4", FileType.VIDEO, now - 3 * DAY);
        openList(5);

        select(2, R.id.tab_multi_selection_delete);
        confirm("multi_delete");

        // After the delete, only kept's header and cell remain, so the list has 2 rows.
        Login.waitFor(() -> trashed(a) && trashed(b) && list().getAdapter().getItemCount() == 2);
        assertFalse(trashed(kept));
        assertNull(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(a));
        assertNotNull(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(kept));
    }

    @Test
    public void selectedFilesAreDownloadedIntoTheMediaStore() {
        // Registers the external storage's block count, free blocks and available blocks, so the
        // download has room to go ahead.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        long now = noon();
        stored("IMG_0001.jpg", FileType.IMAGE, now - DAY);
        stored("IMG_0002.jpg", FileType.IMAGE, now - DAY + 60000);
        // Both files fall on the same day: 1 header plus 2 cells.
        openList(3);

        select(2, R.id.tab_multi_selection_download);
        confirm("multi_download");

        runService();
        Login.waitFor(() -> saved().size() == 2);
        // saved() sorts the names, so the order the downloads finish in does not matter.
        assertEquals(List.of("IMG_0001.jpg", "IMG_0002.jpg"), saved());
    }

    @Test
    public void aDownloadLargerThanTheFreeSpaceIsRefused() {
        // With no free or available blocks, any download is larger than the free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        openList(2);

        select(1, R.id.tab_multi_selection_download);

        // The refusal comes right after the button press: the download_error dialog appears and
        // the multi_download confirmation never does.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("download_error"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("multi_download"));
    }

    @Test
    public void aFailedOrPartialDeleteShowsTheFailureDialog() {
        long now = noon();
        String a = stored("IMG_0001.jpg", FileType.IMAGE, now);
        String b = stored("IMG_0002.jpg", FileType.IMAGE, now + 60000);
        openList(3);

        // the storage refuses the whole request: nothing is deleted
        storage.failNext("DELETE", "/v1/files", 500, "SYSTEM_ERROR", 1);
        // Both selected files fail, so neither is trashed and the failure dialog appears.
        select(2, R.id.tab_multi_selection_delete);
        confirm("multi_delete");
        Login.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tag_delete_failure_dialog") != null);
        assertFalse(trashed(a) || trashed(b));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag_delete_failure_dialog")).dismiss();
        ShadowLooper.idleMainLooper();

        // one of them was already deleted from another device: the other goes, the list keeps the first
        storage.moveToTrash(SignInServer.DEFAULT_YID, a);
        select(2, R.id.tab_multi_selection_delete);
        confirm("multi_delete");
        Login.waitFor(() -> trashed(b) && main.getSupportFragmentManager().findFragmentByTag("tag_delete_failure_dialog") != null);
        // The file the app did delete leaves the cache, and the one that failed stays.
        assertNull(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(b));
        assertNotNull(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(a));
    }

    @Test
    public void withNothingBackedUpTheTabShowsTheNoDataPanel() {
        // With nothing stored the adapter count is 0, and the no-data panel replaces the list.
        openList(0);
        Login.waitFor(() -> main.findViewById(R.id.list_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void aDayHeaderSelectsItsFilesAndBackEndsSelection() {
        long now = noon();
        stored("IMG_0001.jpg", FileType.IMAGE, now);
        stored("IMG_0002.jpg", FileType.IMAGE, now + 60000);
        stored("IMG_0003.jpg", FileType.IMAGE, now - 3 * DAY);
        openList(5);
        TextView title = main.findViewById(R.id.toolbar_title);
        View tab = main.findViewById(R.id.tab_multi_selection);

        // A long press on a day header's title selects every file of that day, here the two files
        // of today, as the title's count shows.
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_parent).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(app.getString(R.string.fragment_backupitem_list_title_select, 2), title.getText().toString());
        assertTrue(((ListHeaderViewHolder) list().findViewHolderForAdapterPosition(0)).isSelected());

        // Deselecting one of the day's files drops the count to 1 and clears the header's selected
        // state, because not all of its files are selected any more.
        thumbs().get(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.fragment_backupitem_list_title_select, 1), title.getText().toString());
        assertFalse(((ListHeaderViewHolder) list().findViewHolderForAdapterPosition(0)).isSelected());

        // Back leaves selection mode: the tab hides and the plain title returns.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tab.getVisibility());
        assertEquals(app.getString(R.string.fragment_backupitem_list_title), title.getText().toString());
    }

    @Test
    public void draggingTheScrollIconToTheBottomShowsTheLastFile() {
        long now = noon();
        // 40 files a minute apart from noon() fall on one day, so the rows are 1 header and 40
        // cells, and the last position is 40.
        for (int i = 0; i < 40; i++) stored("IMG_" + (1000 + i) + ".jpg", FileType.IMAGE, now - i * 60000L);
        openList(41);
        // A scroll is made first, so the scroll icon is showing before it is dragged.
        list().smoothScrollBy(0, 100);
        View icon = main.findViewById(R.id.scroll_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Sends a drag on the icon from y 0 to y 5000, far below any track length, so it ends at
        // the bottom.
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 0, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 5000, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 5000, 0));

        GridLayoutManager layout = (GridLayoutManager) list().getLayoutManager();
        // The drag must bring the last row, position 40, fully into view.
        Login.waitFor(() -> layout.findLastCompletelyVisibleItemPosition() == 40);
        // the bar has gone down its track with the icon
        assertTrue(main.findViewById(R.id.indexed_scrollbar).getTranslationY() > 0);
    }

    @Test
    public void aThumbnailOfAFileStillOnTheDeviceIsShownFromThere() throws Exception {
        String id = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        // A local copy of the photo in the app's files directory; its bytes are just the file
        // name.
        File photo = new File(app.getFilesDir(), "IMG_0001.jpg");
        Files.write(photo.toPath(), "IMG_0001.jpg".getBytes());
        ImageFileDao.ImageFileEntry row = new ImageFileDao.ImageFileEntry();
        row.setPath(photo.getPath());
        // The row's digest is the stored file's md5, which ties the local copy to the backed-up
        // item.
        row.setDigest(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(id).getMd5());
        row.setContentUri(Uri.fromFile(photo).toString());
        row.setStatus(1);
        row.setSize(photo.length());
        row.setModifiedTime(photo.lastModified());
        // Inserted straight into the image_files table before the list opens, so the first load
        // already sees it.
        ImageFilesDatabase.getInstance().getWritableDatabase().insert("image_files", null, row.toContentValues());
        openList(2);

        Login.waitFor(thumbs().get(0)::isLoaded);
        // The thumbnail loaded without any download_url request to the storage.
        assertFalse(storage.requests().stream().anyMatch(r -> r.contains("/download_url")));
    }

    @Test
    public void aThumbnailMissingOnTheDeviceIsFetchedIntoTheCacheAndShown() {
        String id = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        openList(2);

        Login.waitFor(thumbs().get(0)::isLoaded);
        String md5 = ComponentFactory.createBoxMediaFileCache(app).findByUniqId(id).getMd5();
        // The fetched thumbnail lands at boxcache/screen/<md5>, and the request asked for the
        // rect480 size.
        assertTrue(new File(app.getCacheDir(), "boxcache/screen/" + md5).exists());
        assertTrue(storage.requests().stream().anyMatch(r -> r.startsWith("GET /v1/file/" + id + "/download_url")
                && r.contains("thumbnail=rect480")));
    }

    @Test
    public void aThumbnailAlreadyInTheCacheCanBeFetchedAgain() {
        String id = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        openList(2);
        Login.waitFor(thumbs().get(0)::isLoaded);
        String md5 = ComponentFactory.createBoxMediaFileCache(app).findByUniqId(id).getMd5();
        // The SCREEN cache entry that already holds the thumbnail; its path and name are passed to
        // the fetch.
        CacheEntry cache = ComponentFactory.createBoxFileService(app).getEntry(CacheItem.SCREEN, md5);

        // fetched again twice, as a cell does when its cached thumbnail does not show
        FetchThumbnailBoxFile fetch = ComponentFactory.createFetchThumbnailBoxFile(app,
                ComponentFactory.createMainScheduler(), null, ConcurrentDuplicationChecker.create(), TryableChecker.create());
        // Collects each callback in order, so errors show up beside completions.
        List<Object> outcomes = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            fetch.execute(new UseCase.Callback<Void>() {
                @Override public void onError(Throwable e) { outcomes.add(e); }
                @Override public void onComplete() { outcomes.add("complete"); }
                @Override public void onResult(Void result) { }
            }, new FetchThumbnailBoxFile.FetchThumbnailParams(RectSize.RECT480, cache.path, cache.name, id, 0, 0L));
        }

        // Both fetches of an already cached thumbnail complete, and neither run ends in an error.
        assertEquals(List.of("complete", "complete"), outcomes);
    }

    @Test
    public void aThumbnailTheStorageCannotMakeShowsTheDummyPicture() {
        String id = stored("IMG_0001.jpg", FileType.IMAGE, System.currentTimeMillis());
        // One hundred failures, so every attempt at this thumbnail gets THUMBNAIL_NOT_FOUND.
        storage.failNext("GET", "/v1/file/" + id + "/download_url", 404, "THUMBNAIL_NOT_FOUND", 100);
        openList(2);

        ImageView placeholder = thumbs().get(0).itemView.findViewById(R.id.imageview_placeholder);
        // The placeholder has to show the ybkup_thumb_photo_dummy drawable resource.
        Login.waitFor(() -> placeholder.getDrawable() != null
                && shadowOf(placeholder.getDrawable()).getCreatedFromResId() == R.drawable.ybkup_thumb_photo_dummy);
    }

    /** Names of the files the app inserted into the media store, sorted. */
    private List<String> saved() {
        // Keeps only the inserts into the media-store authority and reads the DISPLAY_NAME each
        // one set.
        return shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(i -> i.getUri().getAuthority().equals(MediaStore.AUTHORITY))
                .map(i -> i.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
                .sorted().collect(Collectors.toList());
    }
}
