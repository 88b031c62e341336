package jp.co.weltalin.android.ads.acookie

import android.content.Context
import app.cookie.GetValueOutput
import cookie.GetValueWithNameOutput
import app.cookie.InitInput
import app.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import cookie.client.CookiePrefs

object YJACookieLibrary {

  @JvmStatic
  fun getValue(): String? {
    // 広告用Cookieの値を取得する
    val agreementStore = ServiceLocator.agreementStore
    val context = agreementStore.contextHolder.context
    // Until init() has supplied a context, this returns null without touching preferences.
    val output = if (context == null) {
      GetValueOutput(null)
    } else {
      val prefs = agreementStore.preferences as CookiePrefs
      // load(context) is called on every call, before any read.
      prefs.load(context)
      GetValueOutput(prefs.getString(context, "ACOOKIE_VALUE", null))
    }
    return output.value
  }

  @JvmStatic
  fun getValueWithName(): String? {
    // 広告用Cookieの名前と値を取得する
    val agreementService = ServiceLocator.agreementService
    val context = agreementService.contextHolder.context
    val output = if (context == null) {
      GetValueWithNameOutput(null)
    } else {
      val prefs = agreementService.preferences as CookiePrefs
      prefs.load(context)
      val name = prefs.getString(context, "ACOOKIE_NAME", null)
      // Returns null unless both name and value are non-empty. For example, name "A" and value "b"
      // give "A=b".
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
    ServiceLocator.fileAccess.initialize(input)
  }

  @JvmStatic
  fun update() {
    val mediaRepository = ServiceLocator.mediaRepository
    val context = mediaRepository.contextHolder.context
    // Nothing to update before init() has provided a context
    if (context != null) {
      // GlobalScope ties the update to no caller lifecycle, so this returns before the update
      // finishes.
      GlobalScope.launch { mediaRepository.updateAcookie(context) }
    }
  }

  @JvmStatic
  fun updateForcibly() {
    val contentResolver = ServiceLocator.contentResolver
    val context = contentResolver.contextHolder.context
    // As in update(), a missing context makes this a no-op.
    if (context != null) {
      GlobalScope.launch { contentResolver.updateAcookie(context) }
    }
  }
}
