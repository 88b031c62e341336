/*
 * Static entry points, callable from Java, for reading and refreshing an ad cookie kept in
 * preferences. The getters get a context and a CookiePrefs through ServiceLocator, prepare the
 * preferences and then read the stored keys. A missing context makes them return null. init passes
 * its arguments to ServiceLocator.contentResolver as an InitInput. The two update methods start
 * coroutines on GlobalScope and return at once.
 */
package jp.co.weltalin.android.ads.acookie

import android.content.Context
import app.cookie.CookieRequestJob
import app.cookie.GetValueOutput
import app.cookie.cookieEnqueueJob
import cookie.GetValueWithNameOutput
import app.cookie.InitInput
import app.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import cookie.client.CookiePrefs

object YJACookieLibrary {

  @JvmStatic
  fun getValue(): String? {
    // 広告用Cookieの値を取得する
    val agreementStore = ServiceLocator.agreementStore
    val context = agreementStore.appContext.context
    val output = if (context == null) {
      GetValueOutput(null)
    } else {
      // The cast requires appPref to be a CookiePrefs, or a ClassCastException is thrown.
      // prepare(context) runs before every read.
      val prefs = agreementStore.appPref as CookiePrefs
      prefs.prepare(context)
      GetValueOutput(prefs.getString(context, "ACOOKIE_VALUE", null))
    }
    return output.value
  }

  @JvmStatic
  fun getValueWithName(): String? {
    // 広告用Cookieの名前と値を取得する
    val agreementService = ServiceLocator.agreementService
    val context = agreementService.appContext.context
    val output = if (context == null) {
      GetValueWithNameOutput(null)
    } else {
      val prefs = agreementService.appPref as CookiePrefs
      prefs.prepare(context)
      val name = prefs.getString(context, "ACOOKIE_NAME", null)
      // Both parts must be non-empty. Name "A" and value "xyz" give "A=xyz", while an empty or
      // absent name or value yields null.
      if (name.isNullOrEmpty()) {
        GetValueWithNameOutput(null)
      } else {
        val value = prefs.getString(context, "ACOOKIE_VALUE", null)
        if (value.isNullOrEmpty()) GetValueWithNameOutput(null) else GetValueWithNameOutput("$name=$value")
      }
    }
    return output.value
  }

  @JvmStatic
  @JvmOverloads
  fun init(applicationContext: Context, isDebug: Boolean = false, isDisabledLoginAuthWhenDebug: Boolean = false) {
    val input = InitInput(
        applicationContext,
        isDebug,
        isDisabledLoginAuthWhenDebug
    )
    ServiceLocator.contentResolver.initialize(input)
  }

  @JvmStatic
  fun update() {
    val mediaRepository = ServiceLocator.mediaRepository
    val context = mediaRepository.appContext.context
    // Nothing to update before init() has provided a context
    if (context != null) {
      // The job runs on GlobalScope, so it is not tied to any lifecycle, and update() returns
      // before it runs.
      GlobalScope.launch { cookieEnqueueJob(ServiceLocator.contentResolver, context) }
    }
  }

  @JvmStatic
  fun updateForcibly() {
    val contentResolver = ServiceLocator.contentResolver
    val context = contentResolver.appContext.context
    if (context != null) {
      GlobalScope.launch(block = CookieRequestJob(ServiceLocator.mediaRepository, context, null) as suspend CoroutineScope.() -> Unit)
    }
  }
}
