package jp.co.weltalin.android.ybackup.backup.list;

import android.app.Application;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;

import app.backup2.GlobalConfig;
import app.core.ComponentFactory;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.FileType;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

import static org.junit.Assert.assertEquals;

/** The backed-up list tab: the user's photos and videos that the storage holds, grouped by day. */
@RunWith(RobolectricTestRunner.class)
public class BackupItemListTest {

    static final long DAY = 24 * 3600 * 1000L;

    /** Yesterday noon: files stored an hour or so around it fall on one day whenever the tests run. */
    static long noon() {
        return LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
    private final Application app = RuntimeEnvironment.getApplication();

    /** A logged-in user past the set-up steps. */
    @Before
    public void loggedIn() {
        Login.logInPastSetUp();
    }

    /** A file in the user's storage and its row in the local list of backed-up files, as a backup leaves them. */
    public static String stored(String name, FileType type, long shot) {
        return stored(name, type, shot, name.getBytes());
    }

    /** The same with the file's content. */
    public static String stored(String name, FileType type, long shot, byte[] bytes) {
        PhotoStorage storage = StandInBackupApplication.standIns.storage();
        String user = SignInServer.DEFAULT_YID;
        String uniqId = storage.addFile(user, storage.rootId(user), name, bytes, shot);
        BoxMediaFile item = new BoxMediaFile();
        item.setUniqId(uniqId);
        item.setFileName(name);
        item.setFileType(type.value);
        item.setMd5(storage.tree(user).stream().filter(e -> e.uniqId.equals(uniqId)).findFirst().get().md5);
        item.setPath("/DCIM/Camera/" + name);
        item.setSid(GlobalConfig.peekInstance().getSid());
        item.setSize(bytes.length);
        item.setShootingTime(shot);
        item.setModifiedTime(shot);
        ComponentFactory.createBoxMediaFileCache(RuntimeEnvironment.getApplication()).insert(item);
        return uniqId;
    }

    @Test
    public void listTabShowsTheStoredFilesUnderDayHeaders() {
        long now = noon();
        stored("IMG_0001.jpg", FileType.IMAGE, now - 3 * DAY);
        stored("IMG_0002.jpg", FileType.IMAGE, now - 3 * DAY + 60000);
        stored("VID_0003.mp4", FileType.VIDEO, now - DAY);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.radio_tab_backup_item_list)).performClick();
        Login.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        ShadowLooper.idleMainLooper();

        RecyclerView list = main.findViewById(R.id.recycler_view);
        // two day headers, three thumbnails
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
