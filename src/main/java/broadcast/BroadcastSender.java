/*
 * Each getInstance call builds a new wrapper, yet every wrapper forwards to
 * LocalBroadcastManager's single instance for the application. So a receiver registered through
 * one wrapper hears intents sent through another.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-process broadcasts (reset, download and restore progress) go through the app's one
 * LocalBroadcastManager: receivers registered here see only intents sent here.
 */
public final class BroadcastSender {

    private final LocalBroadcastManager manager;

    private BroadcastSender(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static BroadcastSender getInstance(Context context) {
        return new BroadcastSender(LocalBroadcastManager.getInstance(context));
    }

    public boolean sendBroadcast(Intent intent) {
        // True only when at least one registered receiver matched; the receivers themselves run
        // later on the main thread.
        return manager.sendBroadcast(intent);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    /**
     * Same effect as register; unregister and unregisterReceiver each remove a receiver whichever
     * of the two methods added it.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
