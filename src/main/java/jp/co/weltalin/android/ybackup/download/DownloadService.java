/*
 * Runs media downloads in an IntentService and reports them through notifications. The static
 * start methods queue an intent and post a waiting notification. onHandleIntent registers the
 * finish receiver, cancels that waiting notification and hands the ids and the DCIM-relative path
 * to the presenter. Presenter callbacks first put up an ongoing foreground notification; on the
 * outcome they drop it and broadcast ACTION_DOWNLOAD_FINISH, which finishReceiver turns into the
 * final notification under the end tag. Single downloads use notification id 105 and lists use
 * 117, so each start/end pair differs only by tag, and onDestroy unregisters the receiver.
 */
package jp.co.weltalin.android.ybackup.download;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.FileProvider;

import app.core.ComponentFactory;

import broadcast.BroadcastSender;
import app.hash.StreamDigest;
import notification.channel.ChannelType;
import notification.channel.NotificationChannels;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailActivity;
import jp.co.weltalin.android.ybackup.backup.detail.BackupItemDetailFragment;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;

public class DownloadService extends IntentService implements DownloadView {
    /**
     * onCreate sets this before any intent is handled; setPresenter can swap it, and later intents
     * then use the new one.
     */
    private DownloadController controller;
    /**
     * Actions and extras are prefixed with this class's package name, which keeps them apart from
     * keys used by other packages.
     */
    private static final String ACTION_DOWNLOAD =
            DownloadService.class.getPackage().getName() + ".action.DOWNLOAD";
    private static final String ACTION_MULTI_SELECTION_DOWNLOAD =
            DownloadService.class.getPackage().getName() + ".action.MULTI_SELECTION_DOWNLOAD";
    private static final String ACTION_DOWNLOAD_FINISH =
            DownloadService.class.getPackage().getName() + ".action.DOWNLOAD_FINISH";
    private static final String EXTRA_UNIQ_ID =
            DownloadService.class.getPackage().getName() + ".extra.UNIQ_ID";
    private static final String EXTRA_UNIQ_ID_LIST =
            DownloadService.class.getPackage().getName() + ".extra.UNIQ_ID_LIST";
    private static final String EXTRA_END_TAG =
            DownloadService.class.getPackage().getName() + ".extra.END_TAG";
    private static final String EXTRA_NOTIFICATION_ID =
            DownloadService.class.getPackage().getName() + ".extra.NOTIFICATION_ID";
    private static final String EXTRA_NOTIFICATION_TITLE =
            DownloadService.class.getPackage().getName() + ".extra.NOTIFICATION_TITLE";
    private static final String EXTRA_NOTIFICATION_MESSAGE =
            DownloadService.class.getPackage().getName() + ".extra.NOTIFICATION_MESSAGE";
    private static final String EXTRA_PENDING_INTENT =
            DownloadService.class.getPackage().getName() + ".extra.PENDING_INTENT";

    public DownloadService() {
        // The string names the worker thread on which IntentService runs onHandleIntent.
        super("DownloadService");
    }

    /**
     * Concatenates the ids with no separator and digests the result. The tag therefore follows
     * list order, and lists with equal concatenations, such as [ab, c] and [a, bc], get the same
     * tag; getBytes uses the platform default charset.
     */
    private static String hashOfUniqIds(@NonNull final List<String> uniqIds) {
        StringBuilder stringBuilder = new StringBuilder();
        for(String uniqId : uniqIds) {
            stringBuilder.append(uniqId);
        }
        return StreamDigest.md5OfBytes(stringBuilder.toString().getBytes());
    }

    /**
     * The start and end tags for a list share one digest, so onHandleIntent can rebuild the start
     * tag from the received list and cancel the waiting notification.
     */
    private static String multiStartTag(@NonNull final List<String> uniqIds) {
        return "download_" + hashOfUniqIds(uniqIds) + "_start";
    }

    private static String multiEndTag(@NonNull final List<String> uniqIds) {
        return "download_" + hashOfUniqIds(uniqIds) + "_end";
    }

    /**
     * A single download's tags embed the raw id. Because the start and end tags differ, the
     * waiting and result notifications share id 105 without replacing each other.
     */
    private static String startTag(@NonNull final String uniqId) {
        return "download_" + uniqId + "_start";
    }

    private static String endTag(@NonNull final String uniqId) {
        return "download_" + uniqId + "_end";
    }

    /**
     * Absolute public DCIM folder named after the app; getDownloadPath gives the matching
     * DCIM-relative string that the presenter receives.
     */
    public static File getDownloadDirectory(@NonNull final Context context) {
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                context.getString(R.string.app_name_full));
    }

    /**
     * Returns null when no file was skipped, so the completion notification then has no body text.
     */
    private String skipExclusionMessage(boolean skipExclusion) {
        return skipExclusion ? getString(R.string.notification_download_message_skip_exclusion) : null;
    }

    private static Notification buildNotification(@NonNull final Context context,
                                                  @NonNull final String title,
                                                  @Nullable final String message,
                                                  @DrawableRes final int smallIcon,
                                                  final int progress,
                                                  final int progressMax,
                                                  final boolean indeterminate,
                                                  @Nullable final PendingIntent pendingIntent,
                                                  final boolean isOngoing) {
        // Every notification built here goes to the progress channel, and setAutoCancel dismisses
        // it on tap. Progress 0, max 0 and indeterminate false show no progress bar, which is how
        // the waiting and result notifications are posted.
        NotificationCompat.Builder builder  = new NotificationCompat.Builder(context, ChannelType.PROGRESS.getChannelId());
        builder.setAutoCancel(true)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(smallIcon)
                .setOngoing(isOngoing)
                .setProgress(progress, progressMax, indeterminate);
        // Without a pending intent the notification has no tap action.
        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    private static void postNotification(@NonNull final Context context,
                                         @NonNull final String tag,
                                         final int notificationId,
                                         @NonNull final String title,
                                         @Nullable final String message,
                                         @DrawableRes final int smallIcon,
                                         final int progress,
                                         final int progressMax,
                                         final boolean indeterminate,
                                         @Nullable final PendingIntent pendingIntent,
                                         final boolean isOngoing) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // When the user has turned off notifications for the app, nothing is posted, including the
        // result notifications from finishReceiver.
        if (!notificationManager.areNotificationsEnabled())
            return;
        // Notifying by tag and id means a later post with the same pair replaces the earlier
        // notification.
        notificationManager.notify(tag,
                notificationId,
                buildNotification(context, title, message, smallIcon, progress, progressMax, indeterminate, pendingIntent, isOngoing));
    }

    private static void postBackupNotification(@NonNull final Context context,
                                               @NonNull final String tag,
                                               final int notificationId,
                                               @NonNull final String title,
                                               @Nullable final String message,
                                               final int progress,
                                               final int progressMax,
                                               final boolean indeterminate,
                                               @Nullable final PendingIntent pendingIntent,
                                               final boolean isOngoing) {
        // Waiting and result notifications all carry the backup small icon; only the two
        // foreground progress notifications use the download animation.
        postNotification(context,
                tag,
                notificationId,
                title,
                message,
                R.drawable.ic_notification_backup_01,
                progress,
                progressMax,
                indeterminate,
                pendingIntent,
                isOngoing);
    }

    @Override
    public void showProgress() {
        // Single-file progress is indeterminate and ongoing, with no message and no tap action.
        Notification notification = buildNotification(
                this,
                getString(R.string.notification_download_title_progress),
                null,
                R.drawable.anim_download_notification,
                0,
                0,
                true,
                null,
                true);
        // showStartProgress uses the same foreground id 106, so a later call replaces this
        // notification; each outcome method removes it with stopForeground(true).
        ServiceCompat.startForeground(this, 106, notification, notificationForegroundServiceType());
    }

    // Data sync foreground service type from API 29 on, none before.
    private static int notificationForegroundServiceType() {
        return Build.VERSION.SDK_INT >= 29 ? 1 : 0;
    }

    @Override
    public void showStartProgress() {
        // List progress shows a common message and, on tap, opens the routing activity with
        // request code 118.
        Notification notification = buildNotification(
                this,
                getString(R.string.notification_download_title_progress),
                getString(R.string.notification_progress_common_message),
                R.drawable.anim_download_notification,
                0,
                0,
                true,
                createActivityPendingIntent(118),
                true);
        ServiceCompat.startForeground(this, 106, notification, notificationForegroundServiceType());
    }

    /**
     * The request code goes into the routing intent and is also passed to getActivity.
     */
    private PendingIntent createActivityPendingIntent(final int requestCode) {
        Intent intent = NotificationChannels.createRoutingIntent(this, requestCode);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from outside an activity
        // context, as a notification tap does.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT keeps one pending intent per request code and refreshes its extras;
        // FLAG_IMMUTABLE stops the sender's recipient from altering it.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent createBroadcastIntent(@NonNull final String action,
                                         @NonNull final String tag,
                                         final int notificationId,
                                         @NonNull final String notificationTitle,
                                         @Nullable final String notificationMessage,
                                         @Nullable final PendingIntent pendingIntent) {
        // Packs everything finishReceiver needs to post the final notification; the receiver reads
        // these same extras back, and a null message comes back as null.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_END_TAG, tag);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_NOTIFICATION_TITLE, notificationTitle);
        intent.putExtra(EXTRA_NOTIFICATION_MESSAGE, notificationMessage);
        // PendingIntent is Parcelable, so it travels as an extra and is read back with
        // getParcelableExtra.
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        return intent;
    }

    private String mimeTypeOf(@NonNull final BoxMediaFile mediaFile) {
        if (mediaFile.isImage())
            return "image/*";
        else if (mediaFile.isVideo())
            return "video/*";
        return "*/*";
    }

    private static PendingIntent createErrorPendingIntent(@NonNull final Context context,
                                                          final int requestCode,
                                                          @NonNull final String uniqId) {
        // The routing intent is built with a fixed 106 while the request code varies. Distinct
        // request codes keep each id's pending intent separate, because extras do not count when
        // Android matches pending intents.
        Intent intent = NotificationChannels.createRoutingIntent(context, 106);
        intent.putExtra(BackupItemDetailActivity.EXTRA_UNIQ_ID, uniqId);
        // FLAG_CANCEL_CURRENT discards an earlier pending intent with the same request code, so
        // the new uniq id extra takes effect.
        return PendingIntent.getActivity(
                context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createViewPendingIntent(@NonNull final Uri uri, @NonNull final String mimeType) {
        // ACTION_VIEW with the file's URI and a wildcard MIME type lets the user open the
        // downloaded file straight from the notification.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the viewing app read access to the content URI, which a FileProvider URI
        // otherwise denies it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDownloadComplete(@NonNull final List<String> uniqIds, final boolean skipExclusion) {
        // Removing the foreground notification first leaves only the result notification posted by
        // finishReceiver.
        stopForeground(true);
        // Uses the list end tag with id 117, and a tap opens the routing activity with request
        // code 117; the body mentions skipped files only when skipExclusion is true.
        Intent endIntent = createBroadcastIntent(
                ACTION_DOWNLOAD_FINISH,
                multiEndTag(uniqIds),
                117,
                getString(R.string.notification_download_title_complete),
                skipExclusionMessage(skipExclusion),
                createActivityPendingIntent(117));
        BroadcastSender.getInstance(this).sendBroadcast(endIntent);
    }

    @Override
    public void onSingleDownloadComplete(@NonNull final BoxMediaFile mediaFile,
                                         @NonNull final List<String> localPaths,
                                         @NonNull final List<Uri> uris) {
        stopForeground(true);
        Uri uri;
        // Prefers the first reported URI. When none is reported, localPaths must hold at least one
        // entry or get(0) throws. The FileProvider authority must match a provider declared for
        // the app, or getUriForFile throws.
        if (uris.size() > 0) {
            uri = uris.get(0);
        } else {
            File file = new File(localPaths.get(0));
            uri = FileProvider.getUriForFile(this, "jp.co.weltalin.android.ybackup.fileprovider", file);
        }
        // Tapping this result opens the downloaded file itself rather than the app.
        Intent endIntent = createBroadcastIntent(
                ACTION_DOWNLOAD_FINISH,
                endTag(mediaFile.getUniqId()),
                105,
                getString(R.string.notification_download_title_complete),
                null,
                createViewPendingIntent(uri, mimeTypeOf(mediaFile)));
        BroadcastSender.getInstance(this).sendBroadcast(endIntent);

        // Also broadcasts a snackbar request with the same title alongside the notification.
        Intent snackbarIntent = BackupItemDetailFragment
                .createSnackbarIntent(getString(R.string.notification_download_title_complete));
        BroadcastSender.getInstance(this).sendBroadcast(snackbarIntent);
    }

    @Override
    public void onDownloadFailed(@NonNull final List<String> uniqIds) {
        stopForeground(true);
        // Whole-batch failure: the title and message both report an error, and a tap opens the
        // routing activity.
        Intent endIntent = createBroadcastIntent(
                ACTION_DOWNLOAD_FINISH,
                multiEndTag(uniqIds),
                117,
                getString(R.string.notification_download_title_error),
                getString(R.string.notification_download_message_error),
                createActivityPendingIntent(117));
        BroadcastSender.getInstance(this).sendBroadcast(endIntent);
    }

    @Override
    public void onSingleDownloadFailed(@NonNull final String uniqId) {
        stopForeground(true);
        // The id's hashCode serves as the request code, so each failed id gets its own pending
        // intent carrying that id.
        Intent endIntent = createBroadcastIntent(
                ACTION_DOWNLOAD_FINISH,
                endTag(uniqId),
                105,
                getString(R.string.notification_download_title_error),
                null,
                createErrorPendingIntent(this, uniqId.hashCode(), uniqId));
        BroadcastSender.getInstance(this).sendBroadcast(endIntent);

        Intent snackbarIntent = BackupItemDetailFragment
                .createSnackbarIntent(getString(R.string.notification_download_title_error));
        BroadcastSender.getInstance(this).sendBroadcast(snackbarIntent);
    }

    @Override
    public void onDownloadSkipped(@NonNull final List<String> uniqIds) {
        stopForeground(true);
        // Every file already existed, so this reports the skip-exclusion title with the duplicate
        // message.
        Intent endIntent = createBroadcastIntent(
                ACTION_DOWNLOAD_FINISH,
                multiEndTag(uniqIds),
                117,
                getString(R.string.notification_download_title_skip_exclusion),
                getString(R.string.message_dl_duplicate),
                createActivityPendingIntent(117));
        BroadcastSender.getInstance(this).sendBroadcast(endIntent);
    }

    @Override
    public void onSkipFailed(@NonNull final List<String> uniqIds) {
        stopForeground(true);
        // Some but not all files failed, reported with the skip error texts.
        Intent endIntent = createBroadcastIntent(
                ACTION_DOWNLOAD_FINISH,
                multiEndTag(uniqIds),
                117,
                getString(R.string.notification_download_title_skip_error),
                getString(R.string.notification_download_message_skip_error),
                createActivityPendingIntent(117));
        BroadcastSender.getInstance(this).sendBroadcast(endIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Wires this service as the view and uses the object returned by
        // ComponentFactory.createAnalyticsSender, built on the context executor, as the
        // downloader.
        controller = new DownloadPresenter(this, ComponentFactory.createAnalyticsSender(this, ComponentFactory.getContextExecutor(this)));
    }

    @Override
    public void setPresenter(DownloadController presenter) {
        controller = presenter;
    }

    public static void startDownload(@NonNull final Context context, @NonNull final String uniqId) {
        // Queues the id for the worker thread, then posts the waiting notification under the
        // single start tag with id 105; onHandleIntent cancels it when handling begins.
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_UNIQ_ID, uniqId);
        context.startService(intent);
        postBackupNotification(context,
                startTag(uniqId),
                105,
                context.getString(R.string.notification_download_title_waiting),
                context.getString(R.string.notification_download_message_waiting),
                0,
                0,
                false,
                null,
                false);
    }

    public static void startMultiDownload(@NonNull final Context context, @NonNull final List<String> uniqIds) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_MULTI_SELECTION_DOWNLOAD);
        // The cast needs uniqIds to be an ArrayList at runtime; any other List type throws
        // ClassCastException.
        intent.putStringArrayListExtra(EXTRA_UNIQ_ID_LIST, (ArrayList<String>)uniqIds);
        context.startService(intent);
        // Posts the waiting notification under the list start tag with id 117. onHandleIntent
        // rebuilds that tag from the received list, in the same order, to cancel it.
        postBackupNotification(context,
                multiStartTag(uniqIds),
                117,
                context.getString(R.string.notification_download_title_waiting),
                context.getString(R.string.notification_download_message_waiting),
                0,
                0,
                false,
                null,
                false);
    }

    /**
     * 開始の通知を削除する。
     */
    private static void cancelNotification(@NonNull final Context context,
                                           @NonNull final String tag,
                                           final int notificationId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Only the notification matching both tag and id is removed.
        notificationManager.cancel(tag, notificationId);
    }

    /**
     * Posts the final notification for each ACTION_DOWNLOAD_FINISH broadcast, using the tag, id,
     * texts and tap action that the outcome methods packed into the intent; a missing id extra
     * falls back to -1.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (ACTION_DOWNLOAD_FINISH.equals(action)) {
                postBackupNotification(context,
                        intent.getStringExtra(EXTRA_END_TAG),
                        intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1),
                        intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
                        intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE),
                        0,
                        0,
                        false,
                        intent.getParcelableExtra(EXTRA_PENDING_INTENT),
                        false);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onHandleIntent; after this, finish broadcasts no longer
        // produce notifications.
        BroadcastSender.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        // Registered before the controller runs, so the finish broadcasts sent from the view
        // callbacks have a receiver.
        BroadcastSender.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(ACTION_DOWNLOAD_FINISH));
        if (ACTION_DOWNLOAD.equals(action)) {
            String uniqId = intent.getStringExtra(EXTRA_UNIQ_ID);
            // The use case receives the DCIM-relative path, not the absolute directory from
            // getDownloadDirectory.
            String path = getDownloadPath(getApplicationContext());
            // Cancels the waiting notification posted by startDownload, rebuilding its tag from
            // the id in the intent.
            cancelNotification(this,
                    startTag(uniqId),
                    105);
            controller.startDownload(uniqId, path);
        } else if (ACTION_MULTI_SELECTION_DOWNLOAD.equals(action)) {
            List<String> uniqIds = intent.getStringArrayListExtra(EXTRA_UNIQ_ID_LIST);
            String path = getDownloadPath(getApplicationContext());
            cancelNotification(this,
                    multiStartTag(uniqIds),
                    117);
            controller.startMultiDownload(uniqIds, path);
        }
    }

    public static String getDownloadPath(@NonNull Context context) {
        // An app_name_full of Foo yields DCIM/Foo/, always with a trailing slash.
        return String.format("DCIM/%s/", context.getString(R.string.app_name_full));
    }
}
