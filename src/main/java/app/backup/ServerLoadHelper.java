/*
 * Turns a JSON document into BackupSettings, either downloaded from a fixed URL or read back from
 * a cache file of the same name. The "info" section gives the account id and its enabled flag,
 * "items" gives the backup targets, and "capacity" gives the capacities. Each target carries
 * dialog texts, an hour window and a chance percentage. findActiveItem picks one target from the
 * parsed settings, and showDialog shows that target's stored title and message.
 */
package app.backup;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import app.dialog.ConfirmDialogFragment;
import app.util.FileDownloader;
import app.util.StreamUtils;

import java.io.File;
import java.io.IOException;

import jp.co.weltalin.android.ybackup.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerLoadHelper {
    private static final String FILENAME_CACHE = "serverload_info_v2_0_6.json";
    private static final String URL_DOWNLOAD = "https://static.example/dl/box/backup/android/serverload_info_v2_0_6.json";
    private static final String TAG_DIALOG = "tag_server_load_dialog";

    /**
     * Never throws: any failure is swallowed, such as a missing cache file or malformed JSON.
     * Because parseInfo fills settings step by step, the result may be partly filled or left at
     * the BackupSettings defaults.
     */
    public static BackupSettings loadCachedInfo(Context context) {
        BackupSettings settings = new BackupSettings();
        try {
            File cache = new File(context.getCacheDir(), FILENAME_CACHE);
            String json = StreamUtils.readFileQuietly(cache);
            parseInfo(json, settings);
        } catch (Exception e) {
            // ignore
        }
        return settings;
    }

    /**
     * Unlike loadCachedInfo, download and parse errors reach the caller.
     */
    public static BackupSettings fetchInfo(Context context) throws IOException, JSONException {
        BackupSettings settings = new BackupSettings();
        String json = StreamUtils.readFile(
                FileDownloader.downloadToCacheStrict(context, "GET", URL_DOWNLOAD, FILENAME_CACHE));
        parseInfo(json, settings);
        return settings;
    }

    /**
     * Returns null when the account is missing or disabled, or when there are no items. Otherwise
     * items are tried in list order, and the first that passes both isInTimeWindow and
     * shouldRunByChance wins; if none passes, the result is null.
     */
    public static BackupSettings.BackupTarget findActiveItem(BackupSettings settings) {
        if (settings.account == null || !settings.account.enabled) {
            return null;
        }
        if (settings.items == null || settings.items.isEmpty()) {
            return null;
        }
        for (BackupSettings.BackupTarget item : settings.items) {
            if (BackupSettings.isInTimeWindow(item) && BackupSettings.shouldRunByChance(item)) {
                return item;
            }
        }
        return null;
    }

    private static void parseInfo(String json, BackupSettings settings) throws JSONException {
        // TextUtils.isEmpty covers both null and "", and either leaves settings untouched.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has("info")) {
            JSONObject jsonInfo = jsonObject.getJSONObject("info");
            // Once "info" exists, "id" is required: getString throws JSONException if it is
            // absent. settings.account is used without a check on the next lines, so it must
            // already exist.
            settings.accountId = jsonInfo.getString("id");
            if (jsonInfo.has("dialog")) {
                JSONObject jsonDialog = jsonInfo.getJSONObject("dialog");
                settings.account.enabled = jsonDialog.getBoolean("show");
            }
        }
        if (jsonObject.has("items")) {
            JSONArray jsonItems = jsonObject.getJSONArray("items");
            int count = jsonItems.length();
            for (int i = 0; i < count; i++) {
                BackupSettings.BackupTarget item = new BackupSettings.BackupTarget();
                // Copies the accountId parsed above. If the document has no "info", this is
                // whatever accountId BackupSettings held by default.
                item.folderName = settings.accountId;
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                if (jsonItem.has("dialog")) {
                    JSONObject jsonDialog = jsonItem.getJSONObject("dialog");
                    // Inside "dialog", "title" and "message" are required and the button keys are
                    // optional. The title is stored in accessToken and the message in
                    // refreshToken, and showDialog reads them back from there.
                    item.account.accessToken = jsonDialog.getString("title");
                    item.account.refreshToken = jsonDialog.getString("message");
                    // type defaults to 1. A missing button key yields "" from optString.
                    item.account.type = jsonDialog.optInt("type", 1);
                    item.account.email = jsonDialog.optString("button_positive");
                    item.account.displayName = jsonDialog.optString("button_negative");
                    item.account.folderId = jsonDialog.optString("button_neutral");
                }
                if (jsonItem.has("limit")) {
                    JSONObject jsonLimit = jsonItem.getJSONObject("limit");
                    // Integer.MIN_VALUE marks a missing hour. Without a "limit" object these
                    // fields keep their BackupSettings defaults.
                    item.window.startHour = jsonLimit.optInt("start_hour", Integer.MIN_VALUE);
                    item.window.endHour = jsonLimit.optInt("end_hour", Integer.MIN_VALUE);
                }
                if (jsonItem.has("threshold")) {
                    JSONObject jsonThreshold = jsonItem.getJSONObject("threshold");
                    // A missing "ratio" gives 0.
                    item.chance.percent = jsonThreshold.optInt("ratio", 0);
                }
                // Every entry is appended, even one with no "dialog", "limit" or "threshold".
                // settings.items must therefore be non-null.
                settings.items.add(item);
            }
        }
        if (jsonObject.has("capacity")) {
            JSONObject jsonStats = jsonObject.getJSONObject("capacity");
            // A missing key gives -1.
            settings.stats.autoCapacity = jsonStats.optLong("auto", -1);
            settings.stats.manualCapacity = jsonStats.optLong("manual", -1);
        }
    }

    public static void showDialog(Context context, FragmentManager fragmentManager, BackupSettings.BackupTarget activeItem) {
        // Returns early if a fragment with this tag is already attached, so repeated calls do not
        // stack dialogs.
        if (fragmentManager.findFragmentByTag(TAG_DIALOG) != null) {
            return;
        }
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.title(activeItem.account.accessToken);
        builder.message(activeItem.account.refreshToken);
        builder.positiveButton(context.getString(R.string.close));
        // The dialog has only a positive button, labelled with R.string.close, and back or outside
        // taps do not dismiss it.
        builder.setCancelable(false);
        builder.build()
                .showDialog(fragmentManager, TAG_DIALOG);
    }
}
