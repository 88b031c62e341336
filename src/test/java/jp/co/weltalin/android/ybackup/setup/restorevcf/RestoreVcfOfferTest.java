/*
 * Runs the set-up contact restore from start to finish. The test prepares a connected Wi-Fi
 * network, a logged-in user, the restore offer flag switched on and contacts readable. It places a
 * vCard in the photo storage under this device's backup folder. RestoreVcfActivity is then
 * expected to offer that file, download it into the cache and hand it to a viewer as text/x-vcard.
 * The test follows the screen's background work by waiting for dialog tags to appear. Finally it
 * checks that the offer flag was cleared, so the offer is not shown again.
 */
package jp.co.weltalin.android.ybackup.setup.restorevcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.backup.BackupManager;
import app.backup2.GlobalConfig;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;
import standin.PhotoStorage;
import standin.SignInServer;

/** At set-up, the contacts of this device's earlier backup are offered, downloaded and handed to the contacts app. */
@RunWith(RobolectricTestRunner.class)
public class RestoreVcfOfferTest {

    /**
     * Every storage call below acts on this account id.
     */
    private static final String YID = SignInServer.DEFAULT_YID;

    @Test
    public void earlierContactsAreDownloadedAndOpenedForImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, so the screen's connectivity check lets the download proceed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Login.logIn();
        GlobalConfig config = GlobalConfig.peekInstance();
        config.markPreviousVersionMigrated();
        // The offer flag is on; the final assertion shows that completing the import turns it off.
        config.setConfirmRestoreVcf(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhotoStorage storage = StandInBackupApplication.standIns.storage();
        // The tree is built under an existing top folder; each addFolder returns the new folder's
        // id, and that id becomes the parent of the next level.
        String folder = storage.find(YID, "/連携サービス").uniqId;
        folder = storage.addFolder(YID, folder, "Yahoo!バックアップ");
        // The device-name level is what ties this backup to the current device.
        folder = storage.addFolder(YID, folder, BackupManager.deviceName());
        folder = storage.addFolder(YID, storage.addFolder(YID, folder, "AddressBooks"), "AddressBook");
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Taro Yamada\r\nEND:VCARD\r\n";
        // Stored with the current time as its modification time.
        storage.addFile(YID, folder, "addressbook.vcf", vcard.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());

        RestoreVcfActivity screen = Robolectric.buildActivity(RestoreVcfActivity.class).setup().get();
        // The backup is looked up off the main thread, so the test polls until the offer dialog's
        // fragment exists.
        Login.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("restore_confirm") != null);
        DialogFragment offer = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("restore_confirm");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Login.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("import_confirmation_dialog") != null);
        // The file lands in the cache's share_data folder under its stored name, and comparing its
        // bytes shows that the content arrived unchanged.
        File downloaded = new File(app.getCacheDir(), "share_data/addressbook.vcf");
        assertEquals(vcard, new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        DialogFragment importDialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("import_confirmation_dialog");
        // The import dialog uses a button from its own layout rather than an AlertDialog button,
        // hence findViewById.
        importDialog.getDialog().findViewById(R.id.button_positive).performClick();

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        assertFalse(config.isConfirmRestoreVcf());
    }
}
