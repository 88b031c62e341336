/*
 * Logs in a user who arrives through a deep link carrying a dlToken and snonce. onPostCreate reads
 * the extras, and checkLoginStatus compares the user of the app's valid stored token with the
 * deep-link user. The same user finishes without logging in. A different user without the force
 * flag opens ShowUserSelectViewActivity, and handleUserSelectResult acts on the choice. A forced
 * login, or one with no valid app token, runs slogin through a loader with id 0. After slogin
 * succeeds, shared data is fetched and a silent authorization with prompt "none" starts. An
 * interaction_required error retries that authorization with an empty prompt. The flags
 * sloginRunning and authPrompt are saved so that a recreated activity resumes the step that was
 * running. Failures launch the logout intent, and its return finishes through finishLogin().
 */
package jp.co.weltalin.yconnect.sso.deeplink;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import app.analytics2.AnalyticsTracker;
import app.analytics2.EventGroup;
import app.account.SecureAccountStore;
import token.TokenInfo;
import app.auth.token.DlToken;
import app.helpers.Logger;
import app.login.LoginController;
import app.login.SessionHandler;
import sharedata.SharedDataCallback;
import sharedata.SharedDataFetcher;
import url.IntentHelper;
import util.ActivityOptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;
import jp.co.weltalin.yconnect.core.ult.YConnectUlt;
import jp.co.weltalin.yconnect.sdk.SharedData;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SsoBaseActivity;
import jp.co.weltalin.yconnect.sso.YJLoginException;

import sso.SloginCallback;
import sso.SloginLoaderCallbacks;

public class DeepLinkLoginActivity extends SsoBaseActivity implements SloginCallback {
    private static final String TAG = "DeepLinkLoginActivity";

    /**
     * Read from the "isForce" extra, false when absent; when true, a different deep-link user is
     * logged in without asking.
     */
    private boolean isForce;
    private LoginController authHelper;
    private String idToken;
    private String snonce;
    /**
     * Prompt of the authorization in progress, saved across recreation; null means no
     * authorization needs restarting.
     */
    @Nullable
    private String authPrompt = null;
    /**
     * True from startTokenLoader until the loader reports success or failure; on restore it
     * decides whether slogin is resumed.
     */
    private boolean sloginRunning = false;
    private YJLoginManager loginManager;
    private AnalyticsTracker tracker;

    /**
     * Option read from the launch intent and passed on to the selection screen as its request
     * code.
     */
    @Nullable
    private Integer sourceId = null;

    /**
     * Both launchers are registered during field initialization, before the activity starts, as
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> userSelectLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onUserSelectResult);
    private final ActivityResultLauncher<Intent> finishLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCancelResult);

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.DEEP_LINK_LOGIN;
    }

    private boolean isValidTokens(String idToken, String snonce) {
        // Both strings must be non-null and non-empty; for example, an empty snonce fails the
        // check.
        return !(idToken == null || snonce == null || idToken.length() == 0 || snonce.length() == 0);
    }

    private void startSilentLogin() {
        String prompt = "none";
        startAuthorization(prompt);
    }

    /**
     * Loader id 0 must match destroyLoader(0) in onLoginSuccess and onFailure. initLoader reuses a
     * live loader with the same id, so a recreated activity reattaches to it instead of starting a
     * second one.
     */
    private void startTokenLoader() {
        sloginRunning = true;
        Bundle args = new Bundle();
        args.putString("idToken", idToken);
        args.putString("snonce", snonce);
        // The loader receives everything slogin needs in its arguments, so a reattached loader
        // does not depend on this activity's fields.
        args.putString("loginType", "deeplink");
        args.putString("redirectUri", loginManager.getCustomUriScheme());
        args.putString("clientId", loginManager.getClientId());
        args.putString("sdk", YJLoginManager.getVersion());
        args.putSerializable("loginTypeDetail", getLoginTypeDetail());
        args.putInt("version", 2);

        SloginLoaderCallbacks callbacks = new SloginLoaderCallbacks(getApplicationContext(), this);

        LoaderManager.getInstance(this).initLoader(0, args, callbacks);
    }

    private void checkLoginStatus() {
        // The app's stored token supplies the user ID that is compared with the deep-link user
        // below.
        TokenInfo tokenInfo = SecureAccountStore.getInstance().getIdToken(getApplicationContext());
        DlToken dlToken;

        try {
            // A dlToken that cannot be parsed ends the login as not logged in.
            dlToken = new DlToken(idToken);
        } catch (IdTokenException e) {
            Logger.info(TAG, e.getMessage());
            finishLogin(true, false);
            return;
        }

        if(YJLoginManager.hasValidToken(this)) {
            // The comparison only runs when the app already holds a valid token; otherwise the
            // deep-link user is logged in directly.
            if (!UserIdComparator.isDifferentUser(tokenInfo, dlToken)) {
                Logger.info(TAG, "App userID equals DeepLink userID. Therefore, do nothing");
                tracker.trackEvent("compare", "same");
                finishLogin(true, false);
                return;
            }

            if (!isForce) {
                Logger.info(TAG, "App userID is different from DeepLink userID.");
                tracker.trackEvent("compare", "different");
                // The deep-link user's alias and ID come first, then the app user's.
                launchUserSelect(dlToken.getAlias(), dlToken.getUserId(), tokenInfo.getAlias(), tokenInfo.getUserId());
                return;
            }
            Logger.info(TAG, "Force DeepLink using DeepLink userID.");
            tracker.trackEvent("force", "different");

            startTokenLoader();
            return;
        }
        tracker.trackEvent("compare", "none");
        Logger.info(TAG, "App user is not login.");
        startTokenLoader();
    }

    @Nullable
    private WebView getWebView() {
        if (authHelper != null) {
            return authHelper.getWebView();
        }
        return null;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        sourceId = ActivityOptionUtil.getOption(getIntent());

        loginManager = YJLoginManager.getInstance();
        tracker = new AnalyticsTracker(this, loginManager.getClientId());

        // A null bundle means a fresh launch that reads the intent extras; otherwise the state
        // saved in onSaveInstanceState is restored.
        if (savedInstanceState == null) {
            Bundle deepLinkValue = getIntent().getExtras();

            idToken = deepLinkValue.getString("dlToken");
            snonce = deepLinkValue.getString("snonce");
            isForce = deepLinkValue.getBoolean("isForce");

            if (!isValidTokens(idToken, snonce)) {
                Logger.info(TAG, "dlToken or dlSnonce is invalid.");
                finishLogin(true, false);
                return;
            }

            checkLoginStatus();
            return;
        }
        idToken = savedInstanceState.getString("dlToken");
        snonce = savedInstanceState.getString("snonce");

        // The running step resumes: the slogin (initLoader reattaches its loader), or the
        // authorization, restarted after dropping the old controller's token loader (also id 0).
        if (savedInstanceState.getBoolean("sloginRunning")) {
            startTokenLoader();
            return;
        }
        String prompt = savedInstanceState.getString("authPrompt");
        if (prompt != null) {
            // The token loader left by the old controller also uses id 0, so it is destroyed
            // before a new authorization starts.
            LoaderManager.getInstance(this).destroyLoader(0);
            startAuthorization(prompt);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("dlToken", idToken);
        outState.putString("snonce", snonce);
        outState.putString("authPrompt", authPrompt);
        outState.putBoolean("sloginRunning", sloginRunning);
        super.onSaveInstanceState(outState);
    }

    private void onUserSelectResult(@NonNull ActivityResult result) {
        handleUserSelectResult(result.getResultCode(), result.getData());
    }

    private void onCancelResult(@NonNull ActivityResult result) {
        // Any result from the logout screen ends the activity through finishLogin(true, true).
        finishLogin();
    }

    /**
     * ユーザーIDが選択された時の処理
     */
    private boolean notifySelectYid(String yid, boolean isDeepLink, String category, String event) {
        Logger.verbose(TAG, "notifySelectYid : selectedYid=" + yid);

        // Without a notification handler this returns false, so the caller goes on to run slogin
        // itself.
        if (loginManager.getNotification() == null) {
            return false;
        }

        boolean success = loginManager.getNotification().selectYid(yid, isDeepLink);
        loginManager.getNotification().sendClickLog(category, event, "0");
        return success;
    }

    private void sendSelectUlt() {
        if (loginManager.getNotification() == null) {
            return;
        }

        // Sends the view log for the selection screen with the "dllogin" and "skip" entries, both
        // set to "0".
        HashMap<String,String> commonParams = YConnectUlt.buildCommonParams("select", YJLoginManager.hasValidToken(this));
        EventGroup contentsEventGroup = new EventGroup("contents");
        contentsEventGroup.add("dllogin", "0");
        contentsEventGroup.add("skip", "0");
        List<EventGroup> eventGroups = new ArrayList<>();
        eventGroups.add(contentsEventGroup);

        loginManager.getNotification().sendViewLog(commonParams, eventGroups);

    }

    /**
     * ログイン成功時の処理を行います。<br/>
     */
    private void finishLogin() {
        finishLogin(true, true);
    }

    /**
     * A "dst_alias" id keeps the app user and finishes without logging in. Any other id chooses
     * the deep-link user, whose yid is offered to the notification handler first.
     */
    private void handleUserSelectResult(int resultCode, Intent data) {
        // A result without data is Back on the selection screen: no selection; the session is cleared.
        if (data == null) {
            tracker.trackEvent("select", "back");
            Logger.info(TAG, "UserID is not selected. Therefore, do nothing.");
            SessionHandler notification = YJLoginManager.getInstance().getNotification();
            if (notification != null) {
                notification.clearSession();
            }
            finishLogin(false, false);
            return;
        }

        // 0 is RESULT_CANCELED, returned with data when the selection page could not be built.
        if (resultCode == 0) {
            tracker.trackEvent("select", "error");
            finishLauncher.launch(loginManager.getLogoutIntent(this));
            return;
        }

        Bundle bundle = data.getExtras();
        String id = bundle.getString("id");
        // The app's current user was kept, so the handler is told of the non-deep-link selection
        // and no login runs.
        if ("dst_alias".equals(id)) {
            tracker.trackEvent("select", "app");
            notifySelectYid(bundle.getString("yid_dst"), false, "contents", "skip");
            Logger.info(TAG, "App userID is selected. Therefore, do nothing.");
            finishLogin(true, false);
            return;
        }

        tracker.trackEvent("select", "web");
        // If the notification handler accepts the deep-link user, the login is complete; otherwise
        // a loading message is shown and slogin runs here.
        if (notifySelectYid(bundle.getString("yid_src"), true, "contents", "dllogin")) {
            finishLogin();
            return;
        }
        sendLoadingMessage();

        startTokenLoader();
    }

    private void startAuthorization(String prompt) {
        // The prompt is recorded before the controller starts, so a recreation during
        // authorization can restart it with the same prompt.
        authPrompt = prompt;
        authHelper = new LoginController(this, this, prompt, getLoginTypeDetail());
        authHelper.startLogin();
    }

    private void launchUserSelect(
            String dst_alias,
            String dst_yid,
            String src_alias,
            String src_yid) {
        hideLoading();
        sendSelectUlt();
        Intent intent = new Intent(this, ShowUserSelectViewActivity.class);
        intent.putExtra("customViewInfo", loginManager.getSelectYidViewInfo());

        intent.putExtra("alias_src", dst_alias);
        intent.putExtra("yid_src", dst_yid);
        intent.putExtra("alias_dst", src_alias);
        intent.putExtra("yid_dst", src_yid);

        if (sourceId != null) {
            IntentHelper.putRequestCode(intent, sourceId);
        }
        userSelectLauncher.launch(intent);
    }

    @Override
    public void onError(YJLoginException e) {
        String errorString = e.getErrorCode();
        // The silent attempt needs user interaction, so authorization restarts with an empty
        // prompt that allows it.
        if ("interaction_required".equals(errorString)) {
            String prompt = "";
            startAuthorization(prompt);
            return;
        }

        // Clearing the prompt stops a recreated activity from restarting the failed authorization.
        authPrompt = null;
        finishLauncher.launch(loginManager.getLogoutIntent(this));
    }

    @Override
    public void onFailure(String error) {
        Logger.info(TAG, "Slogin failed.");
        // The loader is destroyed so that a later initLoader(0) creates a fresh one instead of
        // returning this finished result again.
        LoaderManager.getInstance(this).destroyLoader(0);
        sloginRunning = false;

        finishLauncher.launch(loginManager.getLogoutIntent(this));
    }

    @Override
    public void onSuccessWithoutUrl() {
        finishLogin(true, true);
    }

    @Override
    public void onLoginSuccess() {
        Logger.info(TAG, "Slogin success.");
        LoaderManager.getInstance(this).destroyLoader(0);
        sloginRunning = false;

        SharedDataFetcher sharedDataLoader = new SharedDataFetcher(getApplicationContext());
        sharedDataLoader.fetchSharedData(new SharedDataCallback() {
            @Override
            public void onSharedDataReceived(SharedData sharedData) {
                // The app id is replaced only when shared data exists and has a non-empty refresh
                // token; the silent login starts in either case.
                if (sharedData != null && !TextUtils.isEmpty(sharedData.getRefreshToken())) {
                    loginManager.setAppId(sharedData.getRefreshToken());
                }
                startSilentLogin();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Back steps back in the authorization WebView while it has history. With no history it
        // launches the logout intent. With no WebView the key is reported as not handled, and the
        // base class is not called.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                WebView webView = getWebView();
                if (webView == null) {
                    return false;
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finishLauncher.launch(loginManager.getLogoutIntent(this));
                }
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
