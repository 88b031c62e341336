/*
 * Returns the app to its initial state. reset clears the tables of the four internal databases,
 * sets the stored SID last-modified time to zero, clears the BackupManager preferences and, last
 * of all, sends ACTION_RESET, so receivers act on state that is already cleared. The action string
 * resolves to "AppResetter.action.RESET".
 */
package app.reset;

import android.content.Context;
import android.content.Intent;

import app.backup.BackupManager;
import app.backup.BackupStatusPreferences;
import broadcast.BroadcastSender;
import app.database.BackupInfoDatabase;
import app.database.ImageFilesDatabase;
import app.database.VcfFilesDatabase;
import app.database.VideoFilesDatabase;

/**
 * アプリ初期化を行うクラス
 */
@Deprecated
public class AppResetter {
    // リセットアクション
    public static final String ACTION_RESET = AppResetter.class.getSimpleName() + ".action.RESET";

    // アプリの状態をリセットする
    public static void reset(Context context) {
        // 内部DBをリセットする
        BackupInfoDatabase db = BackupInfoDatabase.getInstance();
        db.resetTables();
        // 内部DBをリセットする
        ImageFilesDatabase idb = ImageFilesDatabase.getInstance();
        idb.resetTable();
        // 内部DBをリセットする
        VcfFilesDatabase vdb = VcfFilesDatabase.getInstance();
        vdb.resetTable();
        // 内部DBをリセットする
        VideoFilesDatabase vdb2 = VideoFilesDatabase.getInstance();
        vdb2.resetTable();
        // The preferences object is built from the caller's context, so reset needs a valid
        // Context, while the database singletons are fetched without one.
        BackupStatusPreferences backupStatusPreferences = new BackupStatusPreferences(context);
        // SIDファイルのlastModifiedをクリアする
        backupStatusPreferences.setPreviousSidLastModified(0);
        // 設定をクリアする
        BackupManager.clearPreferences(context);
        // リセットを通知する
        BroadcastSender.getInstance(context).sendBroadcast(new Intent(ACTION_RESET));
    }

}
