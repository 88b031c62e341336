/*
 * Carries the blocking dialog's title, message and button labels through an intent extra.
 */
package jp.co.weltalin.yconnect.sso

import java.io.Serializable

data class DeleteIdBlockLoginDialogInfo(
    val title: String?,
    val message: String,
    val positiveButtonTitle: String?,
    val negativeButtonTitle: String?,
) : Serializable {
    companion object
}
