/*
 * Holds the settings for an area check alert dialog. AlertConfig is Parcelable so it can travel in
 * a Bundle or Intent, and its url has a fixed default page.
 */
package jp.co.weltalin.android.yrequiredcondition.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

class AvailableAreaCheckConfiguration(
        private val alertConfig: AlertConfig
) {
    @Parcelize
    data class AlertConfig(
            val title: String?,
            val message: String?,
            val keepDialog: Boolean = false,
            val url: String? = "https://privacy.service.example/areacheck/error.html"
    ) : Parcelable

    companion object
}
