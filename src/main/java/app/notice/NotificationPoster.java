/*
 * Turns a notice article into a system notification on the NOTICE channel. Tapping it opens
 * RoutingActivity, with the notification ID and the article's parsed datetime as extras. This is
 * the ArticleNotifier that ArticleChecker calls, and token-update prompts are handed on to
 * NotificationSender.
 */
package app.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.backup.model.FileInfo;
import app.notification.NotificationSender;
import app.service.ServiceInfoLoader;

import java.util.Date;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.notification.RoutingActivity;
import notification.channel.ChannelType;

public class NotificationPoster implements ArticleNotifier {
  private Context context;

  public NotificationPoster(@NonNull Context context) {
    this.context = context;
  }

  @Override
  public void onNewArticle(FileInfo info) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.NOTICE.getChannelId());
    builder.setAutoCancel(true);
    // The article's path serves as both ticker and title, and its thumbnail path becomes the body
    // text.
    builder.setTicker(info.getPath());
    builder.setContentTitle(info.getPath());
    builder.setContentText(info.getThumbnailPath());
    builder.setSmallIcon(R.drawable.ic_notification_backup_01);
    builder.setDefaults(2);

    Intent resultIntent = new Intent(context, RoutingActivity.class);
    // The value 104 is used as this extra, as the PendingIntent request code and as the
    // notification ID. A newer article therefore replaces the shown notification and its intent
    // extras instead of adding a second one.
    resultIntent.putExtra("jp.co.weltalin.android.ybackup.notification.extra.NOTIFICATION_ID", 104);

    // The value stays -1 when the date text is missing or cannot be parsed, the same fallback
    // ArticleChecker uses.
    long datetime = -1;
    String dateStr = info.getDateText();
    if (dateStr != null) {
      Date date = ServiceInfoLoader.parseDate(dateStr);
      if (date != null) {
        datetime = date.getTime();
      }
    }
    resultIntent.putExtra("key_article_datetime", datetime);

    // Allows the activity to start from a Context that is not an Activity.
    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT swaps in the new extras for the same request code. FLAG_IMMUTABLE keeps
    // them from being changed by whoever fires the intent.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
        104,
        resultIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(resultPendingIntent);

    Notification notification = builder.build();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(104, notification);
  }

  /** FetchServiceInfoWorker hands this poster to the checker; nothing is kept here. */
  @Override
  public void setPresenter(ArticleChecker presenter) {
  }

  @Override
  public void notifyForUpdateTokens() {
    NotificationSender.sendUpdateTokensNotification(context);
  }
}
