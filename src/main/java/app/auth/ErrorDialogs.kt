/*
 * Shows ErrorDialogFragment dialogs for credential and registration errors, each with a fixed
 * Japanese message and a title from ErrorDialogTitle. Callers supply the tag and requestCode, so
 * the same error can appear under different tags and the answer is matched by requestCode. Button
 * texts not named here are left to ErrorDialogConfig's defaults.
 */
package app.auth

import androidx.fragment.app.FragmentManager
import jp.co.weltalin.yconnect.sso.ErrorDialogFragment
import jp.co.weltalin.yconnect.sso.fido.ErrorDialogTitle

/**
 * エラーダイアログを表示するクラスです。
 */
object ErrorDialogs {

    /**
     * アクティビティの保持しない設定が有効になっているか、メモリ不足のエラーダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showReadCredentialError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // The message says the developer option that discards activities may be on, or memory is
        // low. It uses the read-credential title.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "「アクティビティを保持しない」が有効になっているか、またはメモリ不足です。",
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }

    /**
     * ネットワーク接続エラーのダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showNetworkError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // The message asks the user to connect to a network and try again. This is the only dialog
        // here with the network error title.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "ネットワークに接続したうえで再試行してください。",
                title = ErrorDialogTitle.NETWORK_ERROR.title
            )
        )
    }

    /**
     * 端末一覧からの再試行を促すエラーダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showEndpointRetryError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // Shares the read-credential title, but its positive button reads "device list" and the
        // message asks the user to retry from the device list.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "端末一覧よりもう一度お試しください。",
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title,
                positiveButtonText = "端末一覧"
            )
        )
    }

    /**
     * 登録に失敗した際のエラーダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showRegisterError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // The message asks the user to wait a while and try again, under the registration error
        // title.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "しばらくたってから、もう一度お試しください。",
                title = ErrorDialogTitle.REGISTER_ERROR.title
            )
        )
    }

    /**
     * 端末数が上限に達した場合のエラーダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showEndpointLimitError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // Uses the same registration title as showRegisterError. The message says the device limit
        // is reached and asks the user to unregister an unneeded device first.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "登録できる端末数が上限に達しています。不要な端末の登録を解除してから、もう一度お試しください。",
                title = ErrorDialogTitle.REGISTER_ERROR.title
            )
        )
    }

    /**
     * 生体認証が設定されていない場合のエラーダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showBiometricSetupError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // The message asks the user to set up fingerprint or face on the device, under the
        // read-credential title.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "お使いの端末で指紋や顔などを設定してから、もう一度お試しください。",
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }

    /**
     * 生体認証エラーのダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showSignError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // The only dialog here with a negative button, labelled "help", matching the message that
        // points to help for biometric settings.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "生体認証の設定を確認する場合はヘルプをご参照ください。",
                title = ErrorDialogTitle.SIGN_ERROR.title,
                negativeButtonText = "ヘルプ"
            )
        )
    }

    /**
     * 再試行を促すエラーダイアログを表示します。
     *
     * @param fragmentManager フラグメントマネージャー
     * @param tag ダイアログのタグ
     * @param requestCode リクエストコード
     */
    fun showRetryError(fragmentManager: FragmentManager, tag: String, requestCode: Int) {
        // A generic "please try again" message under the read-credential title.
        ErrorDialogFragment.show(
            fragmentManager,
            tag,
            ErrorDialogFragment.ErrorDialogConfig(
                requestCode = requestCode,
                message = "もう一度お試しください。",
                title = ErrorDialogTitle.READ_CREDENTIAL_ERROR.title
            )
        )
    }
}
