/*
 * Wraps Firebase Crashlytics behind static helpers. initialize starts Firebase and switches
 * collection on or off. recordException and checkUnsentReports return without doing anything when
 * no FirebaseApp exists for the context. Before recording, recordException copies an error tag and
 * a fixed set of entries from extra onto Crashlytics custom keys.
 */
package app.util

import android.content.Context
import error.ErrorTagProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashReporter private constructor() {

  companion object {
    private fun hasFirebaseApp(context: Context): Boolean {
      return !FirebaseApp.getApps(context).isEmpty()
    }

    @JvmStatic
    fun initialize(context: Context, enabled: Boolean) {
      FirebaseApp.initializeApp(context)
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    fun recordException(context: Context, throwable: Throwable, extra: HashMap<String, String>) {
      if (!hasFirebaseApp(context)) {
        return
      }

      // error_id is set only when the throwable implements ErrorTagProvider and its tag is not
      // null.
      val errorId = if (throwable is ErrorTagProvider) throwable.errorTag else null

      val crashlytics = FirebaseCrashlytics.getInstance()

      if (errorId != null) {
        crashlytics.setCustomKey("error_id", errorId)
      }

      // Only these eight keys are copied, and missing ones are skipped; any other entries in extra
      // are never sent.
      extra["type"]?.let { crashlytics.setCustomKey("type", it) }
      extra["path"]?.let { crashlytics.setCustomKey("path", it) }
      extra["uniqId"]?.let { crashlytics.setCustomKey("uniqId", it) }
      extra["md5"]?.let { crashlytics.setCustomKey("md5", it) }
      extra["size"]?.let { crashlytics.setCustomKey("size", it) }
      extra["request_id"]?.let { crashlytics.setCustomKey("request_id", it) }
      extra["code"]?.let { crashlytics.setCustomKey("code", it) }
      extra["message"]?.let { crashlytics.setCustomKey("message", it) }

      crashlytics.recordException(throwable)
    }

    @JvmStatic
    fun checkUnsentReports(context: Context) {
      if (!hasFirebaseApp(context)) {
        return
      }

      FirebaseCrashlytics.getInstance().checkForUnsentReports()
    }

  }
}
