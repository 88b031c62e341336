package app.login;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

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
     * Hands an analytics event (name and parameters) to the listener.
     */
    public void logEvent(String eventName, HashMap<String, String> params) {
        if (listener != null) {
            listener.onApiResponse(eventName, params);
        }
    }

    private void postEvent(String event, SSOLoginTypeDetail loginType) {
        Map<String, Object> value = new HashMap<>();
        value.put("event", event);
        value.put("login_type", loginType);
        // postValue, since login results arrive on worker threads as well as the main thread.
        liveData.postValue(value);
    }
}
