/*
 * Robolectric tests that open the single-file viewer, delete the file from its menu and undo the
 * delete from the snackbar. They check the result in two places: the storage tree held by the
 * application's PhotoStorage and the local media-file cache. The test logs in before it runs,
 * stores files through BackupItemListTest.stored, and opens BackupItemDetailActivity with the
 * file's uniqId in its intent. After each UI step it idles the main looper so that posted work
 * runs. Results that come later are polled with Login.waitFor until the condition holds.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.core.ComponentFactory;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static jp.co.weltalin.android.ybackup.backup.list.BackupItemListTest.stored;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The viewer of one backed-up photo: delete from the menu, then undo from the snackbar. */
@RunWith(RobolectricTestRunner.class)
public class BackupItemDetailTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same PhotoStorage instance the app under test uses, reached through the static standIns
     * holder, so the test sees the app's deletes and restores.
     */
    private final PhotoStorage storage = StandInBackupApplication.standIns.storage();

    @Before
    public void loggedIn() {
        Login.logInPastSetUp();
    }

    /**
     * True only when the default account's tree has an entry with this uniqId whose trashed flag
     * is set; an absent entry also reads as false.
     */
    private boolean trashed(String uniqId) {
        return storage.tree(SignInServer.DEFAULT_YID).stream().anyMatch(e -> e.uniqId.equals(uniqId) && e.trashed);
    }

    /** The undo snackbar the viewer shows after a delete. */
    private static Snackbar snackbar(BackupItemDetailActivity detail) {
        try {
            // The snackbar is not exposed, so it is read by reflection: first the activity's
            // private deleteView field, then that view's snackbar field. The result stays null
            // until a delete has created the snackbar, which the test polls on. A renamed field
            // turns into an AssertionError.
            Field presenter = BackupItemDetailActivity.class.getDeclaredField("deleteView");
            presenter.setAccessible(true);
            Field snackbar = MediaDetailDeleteView.class.getDeclaredField("snackbar");
            snackbar.setAccessible(true);
            return (Snackbar) snackbar.get(presenter.get(detail));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deleteThenUndoPutsTheFileBack() {
        long now = System.currentTimeMillis();
        // The file under test is a minute older than a second file, so the viewer holds another
        // item besides the one being deleted.
        String uniqId = stored("IMG_0001.jpg", FileType.IMAGE, now - 60000);
        stored("IMG_0002.jpg", FileType.IMAGE, now);

        BackupItemDetailActivity detail = Robolectric.buildActivity(BackupItemDetailActivity.class,
                new Intent(app, BackupItemDetailActivity.class)
                        .putExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID, uniqId)).setup().get();
        // Lets the viewer's posted loading finish before the delete menu item is clicked.
        ShadowLooper.idleMainLooper();

        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        ShadowLooper.idleMainLooper();
        // The delete menu shows a confirmation dialog under the tag "delete"; its positive button
        // performs the deletion.
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("delete");
        confirm.getDialog().findViewById(R.id.button_positive).performClick();
        Login.waitFor(() -> trashed(uniqId));
        Login.waitFor(() -> snackbar(detail) != null);
        // Once the file is trashed in the storage, it is also gone from the local cache.
        assertNull(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(uniqId));

        // snackbar_action is the Material library's id for the snackbar's action button, here the
        // undo.
        View undo = snackbar(detail).getView().findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        // Undo has to clear the trashed flag in the storage and put the file back into the cache.
        Login.waitFor(() -> !trashed(uniqId));
        assertNotNull(ComponentFactory.createBoxMediaFileCache(app).findByUniqId(uniqId));
    }
}
