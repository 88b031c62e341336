package jp.co.weltalin.android.customlog;

/**
 * Listener given to CustomLogSender.setPublishListenerSsv1, which keeps it no more.
 */
public interface CustomLogPublishListener {
}
