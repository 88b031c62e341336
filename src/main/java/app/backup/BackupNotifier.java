/*
 * Exposes two independent actions: clearing BackupManager's saved preferences and broadcasting
 * AppResetter.ACTION_RESET. Neither triggers the other, so a full reset needs both calls.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;

import app.reset.AppResetter;
import broadcast.BroadcastSender;

public class BackupNotifier {

    private Context context;

    public BackupNotifier(Context context) {
        this.context = context;
    }

    public void stopService() {
        BackupManager.clearPreferences(context);
    }

    public void sendBroadcast() {
        BroadcastSender.getInstance(context).sendBroadcast(new Intent(AppResetter.ACTION_RESET));
    }
}
