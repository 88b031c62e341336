/*
 * Drives carrier-triggered first-time setup as a chain of screens, and each screen's result feeds
 * back into checkAndInit. checkAndInit ends at once when there is no initialization parameter or
 * no network. Otherwise startInitFlow launches the first missing step: the YM agreement, then the
 * SBM agreement, then Box activation or the login promotion. Each RESULT_OK re-runs the checks, so
 * the flow advances one screen at a time, and any other result shows a message and ends. A
 * logged-in, initialized Box user gets default backup settings, and finishInit records the outcome
 * in InitStatus before closing.
 */
package jp.co.weltalin.android.ybackup.carrier.ym;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.backup2.GlobalConfig;
import app.carrier.YmobileIntents;
import app.initstatus.InitStatus;
import app.login4.LoginSession;
import app.network.NetworkUtils;
import app.sbm.SbmIntents;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.boxactivation.BoxActivationActivity;
import jp.co.weltalin.android.ybackup.setup.loginpromo.LoginPromoActivity;

/**
 * イニシャライザアクティビティ クラス
 */
public class AutoInitActivity extends AppCompatActivity {

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. Agreement screens report here, setup screens report
     * to setupLauncher.
     */
    private final ActivityResultLauncher<Intent> ymAgreementLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onAgreementResult(result));

    private final ActivityResultLauncher<Intent> setupLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onSetupResult(result));

    /**
     * Taken with peekInstance in onCreate, so GlobalConfig must already exist when this activity
     * is created.
     */
    private GlobalConfig prefs;

    // --------------------------------------------------------------------------------
    // 以下、メッセージ
    // --------------------------------------------------------------------------------

    /**
     * イニシャライズキャンセルメッセージ
     */
    private void showCancelMessage() {
        Toast.makeText(this, R.string.auto_init_cancel_message, Toast.LENGTH_SHORT).show();

    }

    /**
     * ネットワーク未接続メッセージ
     */
    private void showNetworkUnavailableMessage() {
        Toast.makeText(this, R.string.message_network_not_available, Toast.LENGTH_SHORT).show();
    }

    /**
     * YM同意未実施メッセージ
     */
    private void showNotAgreedMessage() {
        Toast.makeText(this, R.string.auto_init_not_ym_agreemented_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * イニシャライズ完了、使用開始したメッセージ
     */
    private void showCompleteMessage() {
        Toast.makeText(this, R.string.auto_init_complete_message, Toast.LENGTH_SHORT).show();
    }

    // --------------------------------------------------------------------------------
    // 以下、イニシャライズ
    // --------------------------------------------------------------------------------

    /**
     * 同意画面・設定画面を起動する
     *
     * @return ActivityResultLauncher による制御に移った場合は true を返す<br>
     *     <ul>
     *         <li>false: ActivityResultLauncher はまだ必要ない、またはそもそも必要なし
     *                    完了メッセージを出した後、この後に終了する
     *         <li>true: ActivityResultLauncher での制御に移った<br>
     *                   ユーザーが処理を開始し、戻り値を得るまで待つ
     *     </ul>
     */
    private boolean startInitFlow() {

        Intent call = null;
        // YM同意を未実施の時
        if (!YmobileIntents.isYmAgreementDone()) {
            call = YmobileIntents.createAgreementIntent(this, null);
        }
        // SBM同意を未実施の時
        if (call == null && !SbmIntents.isSbmAgreementDone()) {
            call = SbmIntents.createAgreementIntent(this, null);
        }
        // 同意が必要な場合はそのintentを起動して終了する
        if (call != null) {
            // Returning true keeps checkAndInit from finishing; the flow resumes in
            // onAgreementResult.
            ymAgreementLauncher.launch(call);
            return true;
        }

        // ログイン済みかつ初期化済みの場合
        if (LoginSession.isLoggedIn(getApplicationContext()) && prefs.isInitialized()) {
            // Boxユーザでない場合はBox利用開始画面に遷移
            if (!prefs.isBoxUser()) {
                Intent intent = new Intent(this, BoxActivationActivity.class);
                setupLauncher.launch(intent);
                // 後続処理は失敗にならないよう呼び出し元にお任せする
                return true;
            }

            // Boxユーザの場合は、初期の設定値を登録する
            applyDefaultSettings();
            showCompleteMessage();
            // false tells checkAndInit that nothing was launched, so it finishes with success.
            return false;
        }

        // それ以外の場合はサインインを促す画面へ飛ばす
        Intent intent = new Intent(this, LoginPromoActivity.class);
        setupLauncher.launch(intent);
        // 後続処理は失敗にならないよう呼び出し元にお任せする
        return true;
    }

    private void onAgreementResult(ActivityResult result) {
        // Any code other than RESULT_OK, including the RESULT_CANCELED a back press yields, is
        // treated as not agreed.
        if (result.getResultCode() == RESULT_OK) {
            // キャリア事前同意完了後、ログイン要求する
            checkAndInit();
        } else {
            showNotAgreedMessage();
            finishInit(false);
        }
    }

    private void onSetupResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // ログイン完了後、再度設定値を確認に行く
            checkAndInit();
        } else {
            showCancelMessage();
            finishInit(false);
        }
    }

    /**
     * 初期化を開始(またはチェック)
     */
    private void checkAndInit() {
        // キャリア連携でlaunchされていない場合は、このActivityが存在することがおかしいため
        // 何もせず終了
        if (InitStatus.getParameter(this) == null) {
            finishInit(false);
            return;
        }

        // 未接続の場合は何もせず終了
        if (!NetworkUtils.isConnected(this)){
            showNetworkUnavailableMessage();
            finishInit(false);
            return;
        }

        // ログインとか設定画面とか、すでに終わっている場合は完了メッセージを表示して
        // 後処理に以降
        if (!startInitFlow()) {
            finishInit(true);
        }
    }

    /**
     * 初期化完了
     */
    private void finishInit(boolean success) {
        // Each ending branch of the flow comes here, so the InitStatus record is paired with
        // closing the activity.
        InitStatus.setDone(this, success);
        finish();
    }

    /**
     *
     * デフォルトの設定値を適用する
     */
    private void applyDefaultSettings() {
        // Regular backup is turned on, with the vcf and image targets enabled and video disabled.
        prefs.setRegularBackupSetting(true);
        prefs.setRegularBackupTarget("vcf", true);
        prefs.setRegularBackupTarget("image", true);
        prefs.setRegularBackupTarget("video", false);
    }

    // --------------------------------------------------------------------------------
    // 以下、AndroidAPIオーバーライド
    // --------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = GlobalConfig.peekInstance();
        // Skipped on recreation so a rotation neither restarts the flow nor launches a second
        // screen; pending results still reach the launchers.
        if (savedInstanceState == null) {
            checkAndInit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running instance re-runs all checks from the start.
        checkAndInit();
    }

}
