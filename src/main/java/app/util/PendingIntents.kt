/*
 * Builds and fires activity PendingIntents; the top-level functions just forward to the static
 * companion methods.
 */
package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// Java callers reach these two through the file class PendingIntentsKt.
fun getActivityPendingIntent(context: Context, intent: Intent): PendingIntent =
  PendingIntentUtils.getActivityPendingIntent(context, intent)

fun send(pendingIntent: PendingIntent) = PendingIntentUtils.send(pendingIntent)

class PendingIntentUtils {

  companion object {
    @JvmStatic
    fun getActivityPendingIntent(context: Context, intent: Intent): PendingIntent {
      // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels any matching earlier
      // PendingIntent and creates a new immutable one.
      return PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    @JvmStatic
    fun send(pendingIntent: PendingIntent) {
      // Sending an intent that has already been canceled does nothing, and no error reaches the
      // caller.
      try {
        pendingIntent.send()
      } catch (e: PendingIntent.CanceledException) {
        // ignore
      }
    }
  }
}
