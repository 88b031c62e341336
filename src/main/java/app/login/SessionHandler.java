package app.login;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.analytics2.EventGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.weltalin.yconnect.sso.IssueCookieError;
import jp.co.weltalin.yconnect.sso.LogoutTypeDetail;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SwitchAccountError;

/**
 * Carries the SDK's login results to the app: to the one registered LoginListener, and as
 * {"event": ...} maps through a LiveData for screens that observe it.
 */
public class SessionHandler {

    @Nullable
    private LoginListener listener;

    private final MutableLiveData<Map<String, Object>> liveData = new MutableLiveData<>();

    /**
     * Only one listener is kept; null clears it.
     */
    public void setListener(@Nullable LoginListener listener) {
        this.listener = listener;
    }

    /**
     * The value is a MutableLiveData, so an observer may reset it before observing.
     */
    public LiveData<Map<String, Object>> getLiveData() {
        return liveData;
    }

    /**
     * The user confirmed the login, so the login itself starts.
     */
    public void onLoginConfirmation() {
        if (listener != null) {
            listener.onLoginStarted();
        }
    }

    public void onLoginSucceeded(SSOLoginTypeDetail loginType) {
        postEvent("onLoginSuccess", loginType);
        if (listener != null) {
            listener.onSsoLogin(loginType);
        }
    }

    /**
     * A login with another account than oldYid, the account logged in before.
     */
    public void onLoginSucceededWithOldYid(SSOLoginTypeDetail loginType, String oldYid) {
        postEvent("onLoginSuccess", loginType);
        if (listener != null) {
            listener.onLoginWithUrl(loginType, oldYid);
        }
    }

    public void onLoginFailed(SSOLoginTypeDetail loginType) {
        postEvent("onLoginFailure", loginType);
        if (listener != null) {
            listener.onSsoLoginFinished(loginType);
        }
    }

    /**
     * The logout has completed (LoginListener.onLogoutFinished, where the app ends its own session,
     * e.g. after the ID was deleted).
     */
    public void onLogoutSuccess(LogoutTypeDetail logoutType) {
        postLogoutEvent("onLogoutSuccess", logoutType);
        if (listener != null) {
            listener.onLogoutFinished(logoutType);
        }
    }

    public void onLogoutFailure(LogoutTypeDetail logoutType) {
        postLogoutEvent("onLogoutFailure", logoutType);
        if (listener != null) {
            listener.onLogout(logoutType);
        }
    }

    /**
     * Drops the last event, so that a screen observing the LiveData later does not handle it.
     */
    public void clearSession() {
        liveData.postValue(new HashMap<String, Object>());
    }

    /**
     * The switch to another logged-in account has finished.
     */
    public void onLoginSuccess() {
        onLoginSucceeded(SSOLoginTypeDetail.SWITCH_ACCOUNT);
    }

    /**
     * The switch to another logged-in account has failed.
     */
    public void onLoginError(SwitchAccountError error) {
        if (listener != null) {
            listener.onSwitchAccountError(error);
        }
    }

    /**
     * The login cookies were issued again (or were still present).
     */
    public void onIssueCookieSuccess() {
        Map<String, Object> value = new HashMap<>();
        value.put("event", "onIssueCookieSuccess");
        liveData.postValue(value);
    }

    public void onIssueCookieFailure(IssueCookieError error) {
        if (listener != null) {
            listener.onIssueCookieError(error);
        }
    }

    /**
     * The browser was logged in as the app's user (browser sync).
     */
    public void onBrowserSyncSuccess() {
        Map<String, Object> value = new HashMap<>();
        value.put("event", "onBrowserSyncSuccess");
        liveData.postValue(value);
    }

    /**
     * Browser sync ended without logging the browser in; canceled when the user declined or left.
     */
    public void onBrowserSyncFailure(boolean canceled) {
        Map<String, Object> value = new HashMap<>();
        value.put("event", "onBrowserSyncFailure");
        value.put("canceled", canceled);
        liveData.postValue(value);
    }

    /**
     * The user chose which account to keep (deep-link login: the deep-link user or the app's).
     * True when the app has taken over the choice; no listener call takes it, so the SDK goes on.
     */
    public boolean selectYid(String yid, boolean isDeepLink) {
        Map<String, Object> value = new HashMap<>();
        value.put("event", "onSelectYid");
        value.put("yid", yid);
        value.put("is_deep_link", isDeepLink);
        liveData.postValue(value);
        return false;
    }

    /**
     * The stored tokens were updated (a login in the background has finished).
     */
    public void onTokenUpdateFinished() {
        if (listener != null) {
            listener.onLoginFinished();
        }
    }

    /**
     * Hands an analytics event (name and parameters) to the listener.
     */
    public void logEvent(String eventName, HashMap<String, String> params) {
        if (listener != null) {
            listener.onApiResponse(eventName, params);
        }
    }

    /**
     * A tap in an SDK screen: the group of links, the link and its position.
     */
    public void sendClickLog(String group, String action, String position) {
        if (listener != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("group", group);
            params.put("action", action);
            params.put("position", position);
            listener.onApiResponse("click", params);
        }
    }

    /**
     * An SDK screen was shown, with its page parameters and the link groups on it.
     */
    public void sendViewLog(HashMap<String, String> params, List<EventGroup> eventGroups) {
        if (listener != null) {
            listener.onAccountsLoaded(params, eventGroups);
        }
    }

    private void postEvent(String event, SSOLoginTypeDetail loginType) {
        Map<String, Object> value = new HashMap<>();
        value.put("event", event);
        value.put("login_type", loginType);
        // postValue, since login results arrive on worker threads as well as the main thread.
        liveData.postValue(value);
    }

    private void postLogoutEvent(String event, LogoutTypeDetail logoutType) {
        Map<String, Object> value = new HashMap<>();
        value.put("event", event);
        value.put("logout_type", logoutType);
        liveData.postValue(value);
    }
}
