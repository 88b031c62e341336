/*
 * Drives the A-Cookie cycle. initialize hooks the client into the application's activity lifecycle
 * and the login observer, processQueue sends requests one at a time by priority, and saveCookies
 * and clearCookies keep the stored cookie data and the WebView cookie jar in step. Queue,
 * in-flight flag and current priority live in holder objects passed in, not in fields of this
 * class. processQueue reads the stored cookie value and pre-id and passes them, with the
 * advertising id and login token, to the request client along with a handler built from the
 * element. initialize sets the debug flags that processQueue later reads.
 */
package app.cookie;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import cookie.client.CookieClient;
import cookie.client.CookiePrefs;
import cookie.client.CookieRemover;
import cookie.client.ContextHolder;
import cookie.client.DeviceIdProvider;
import cookie.client.ErrorCodeHolder;
import cookie.client.FlagHolderOne;
import cookie.client.FlagHolderThree;
import cookie.client.FlagHolderTwo;
import cookie.client.LoginObserver;
import cookie.client.LoginTokenProvider;
import cookie.client.QueueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AcookieClient {

    public final ContextHolder appContext;
    public final AckRequestSender ackRequest;
    public final CookieStore appPref;
    public final CookieStore preIdPref;
    public final CookieRemover wvCookie;
    public final QueueHolder reqQueue;
    public final DeviceIdProvider gaidInfo;
    /**
     * True while an element is being sent; elements arriving then are queued but not sent by that
     * call.
     */
    public final FlagHolderThree isRequesting;
    /**
     * Priority of the element being sent, reset to -1 after each send.
     */
    public final ErrorCodeHolder requestingPriority;
    public final LoginTokenSource loginAccessToken;
    public final LoginObserverSource loginObserver;
    public final FlagHolderOne isDebug;
    public final FlagHolderTwo isDisabledLoginAuthWhenDebug;

    public AcookieClient(
            ContextHolder appContext,
            CookieClient ackRequest,
            CookiePrefs appPref,
            CookiePrefs preIdPref,
            CookieRemover wvCookie,
            QueueHolder reqQueue,
            DeviceIdProvider gaidInfo,
            FlagHolderThree isRequesting,
            ErrorCodeHolder requestingPriority,
            LoginTokenProvider loginAccessToken,
            LoginObserver loginObserver,
            FlagHolderOne isDebug,
            FlagHolderTwo isDisabledLoginAuthWhenDebug
    ) {
        this.appContext = appContext;
        this.ackRequest = ackRequest;
        this.appPref = appPref;
        this.preIdPref = preIdPref;
        this.wvCookie = wvCookie;
        this.reqQueue = reqQueue;
        this.gaidInfo = gaidInfo;
        this.isRequesting = isRequesting;
        this.requestingPriority = requestingPriority;
        this.loginAccessToken = loginAccessToken;
        this.loginObserver = loginObserver;
        this.isDebug = isDebug;
        this.isDisabledLoginAuthWhenDebug = isDisabledLoginAuthWhenDebug;
    }

    /**
     * Debug flags and context are stored before the Application check, so they take effect even
     * when initialization then stops early.
     */
    public final void initialize(InitInput input) {
        YjaLog.isDebug = input.isDebug;

        this.appContext.context = input.applicationContext;
        this.isDebug.flag = input.isDebug;
        this.isDisabledLoginAuthWhenDebug.flag = input.isDisabledLoginAuthWhenDebug;

        final Context context = input.applicationContext;
        // Lifecycle callbacks can only be registered on an Application; any other context logs an
        // error and leaves both the lifecycle tracker and the login observer unregistered.
        if (!(context instanceof Application)) {
            // not Application
            String msg = "Failed to init YJACookieLibrary because context is not Application.";
            Log.e("YJACookieLibrary", msg);
            return;
        }

        final Application application = ((Application) context);
        // The activity tracker and the three login-observer launchers each receive this client and
        // the context.
        application.registerActivityLifecycleCallbacks(new ActivityTracker(this, context));

        ((LoginObserver) this.loginObserver).observe(new InitSyncLauncher(this, context), new RetrySyncLauncher(this, context), new ResumeSyncLauncher(this, context));

        String msg = "Initialized. isDebug=" + input.isDebug;
        if (YjaLog.isDebug) {
            Log.d("YJACookieLibrary", msg);
        }
    }

    /**
     * Queues the element and, when nothing is in flight, sends queued elements one by one until
     * the queue is empty.
     */
    public final void processQueue(RequestQueueElement element) {
        final int priority = this.requestingPriority.errorCode;
        // A strictly higher current priority wins: with 2 in flight, a new 1 is dropped while a
        // new 2 or 3 is queued; when idle the value is -1, so any priority of -1 or more gets
        // through.
        if (priority > element.priority) {
            // cancel because existing request priority is higher.
            String msg = "Canceled new request because of priority.";
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", msg);
            }
            return;
        }

        try {
            // A NullPointerException from offer is swallowed and the element is not queued, but
            // the loop below still drains older entries.
            this.reqQueue.queue.offer(element);
        } catch (NullPointerException e) {
            // the element is not queued
        }

        // The element stays queued for the loop that set the flag, which re-checks the queue after
        // each send.
        if (this.isRequesting.flag) {
            // cancel because another A-Cookie request exists.
            String msg = "Canceled new request because another request exists.";
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", msg);
            }
            return;
        }

        while (this.reqQueue.queue.peek() != null) {
            final RequestQueueElement latest = (RequestQueueElement) this.reqQueue.queue.poll();
            if (latest == null) {
                return;
            }

            // The element is marked in flight before any work, so other calls see the busy state
            // and its priority.
            this.requestingPriority.errorCode = latest.priority;
            this.isRequesting.flag = true;

            request:
            {
                // EXPIRE is cleared first; if that write fails, the stored cookies are cleared and
                // this element is skipped without a request.
                try {
                    ((CookiePrefs) this.appPref).putString(latest.context, "EXPIRE", null);
                } catch (Exception e) {
                    // clear stored cookies because they cannot be refreshed.
                    this.clearCookies(latest.context);
                    break request;
                }

                ((CookiePrefs) this.appPref).prepare(latest.context);
                ((CookiePrefs) this.preIdPref).prepare(latest.context);

                // A missing stored cookie value is sent as an empty string, while a missing pre-id
                // stays null.
                final String aCookieValue = ((CookiePrefs) this.appPref).getString(latest.context, "ACOOKIE_VALUE", "");
                final String preId = ((CookiePrefs) this.preIdPref).getString(latest.context, "ACOOKIE_PRE_ID", null);
                final String advertisingId = DeviceIdProvider.getAdvertisingId(latest.context);
                // A missing advertising id is sent as an empty string and an unknown ad-tracking
                // setting as false; the handler gets these same values, so they are what gets
                // stored.
                final String gaid = advertisingId != null ? advertisingId : "";
                final Boolean limitAdTrackingFlag = DeviceIdProvider.isLimitAdTrackingEnabled(latest.context);
                final boolean limitAdTracking = limitAdTrackingFlag != null ? limitAdTrackingFlag : false;

                final boolean isDebug = this.isDebug.flag;
                final boolean isDisabledLoginAuthWhenDebug = this.isDisabledLoginAuthWhenDebug.flag;

                String loginToken = null;
                // A token is sent only while the user is not logged out; otherwise null goes out.
                if (!((LoginTokenProvider) this.loginAccessToken).isLoggedOut(latest.context)) {
                    loginToken = ((LoginTokenProvider) this.loginAccessToken).getAccessToken(latest.context);
                }

                // the result is passed to the response handler
                ((CookieClient) this.ackRequest).request(latest.context, aCookieValue, preId, gaid, limitAdTracking, loginToken, latest.type, latest.priority, isDebug, isDisabledLoginAuthWhenDebug, new CookieResponseHandler(this, latest, gaid, limitAdTracking));
            }

            // Reset once the request call returns or the block is left early, then the loop takes
            // the next element.
            this.requestingPriority.errorCode = -1;
            this.isRequesting.flag = false;
        }
    }

    /**
     * The checks run between writes: when an empty value throws, a valid name is already stored,
     * and when an empty cookie list throws, both name and value are stored.
     */
    public final void saveCookies(Context context, String aCookieName, String aCookieValue, List<String> webviewCookies) {
        if (aCookieName == null || aCookieName.length() == 0) {
            throw new NullPointerException();
        }
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_NAME", aCookieName);

        if (aCookieValue == null || aCookieValue.length() == 0) {
            throw new NullPointerException();
        }
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_VALUE", aCookieValue);

        if (webviewCookies == null || webviewCookies.isEmpty()) {
            throw new NullPointerException();
        }

        // Each cookie is set on the WebView cookie manager for one fixed site URL; a failure is
        // logged and the rest are still set and stored.
        for (final String webviewCookie : webviewCookies) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie("https://www.portal.example/", webviewCookie);
            } catch (Exception e) {
                Log.e("YJACookieLibrary", "Failed to set Cookie.");
            }
        }

        // Merges into the JSON list under COOKIES; for example, stored [x, y] with new [y2, z],
        // where indexOfCookie matches y2 to y, gives [x, y2, z].
        final ArrayList<String> storeWebviewCookies = CookieUtil.parseCookieList(((CookiePrefs) this.appPref).getString(context, "COOKIES", null));

        // replace a stored cookie of the same kind or append a new one
        for (final String webviewCookie : webviewCookies) {
            final int i = CookieUtil.indexOfCookie(storeWebviewCookies, webviewCookie);
            if (i == -1) {
                storeWebviewCookies.add(webviewCookie);
            } else {
                storeWebviewCookies.set(i, webviewCookie);
            }
        }

        final String json = CookieUtil.toJsonString(storeWebviewCookies);

        // A null or empty JSON result leaves the previous COOKIES value untouched.
        if (json != null && json.length() != 0) {
            ((CookiePrefs) this.appPref).putString(context, "COOKIES", json);
        }
    }

    /**
     * Removes the name and value, then deletes each stored WebView cookie by name, domain and path
     * before dropping the COOKIES list itself.
     */
    public final void clearCookies(Context context) {
        // A-Cookie
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_NAME", null);
        ((CookiePrefs) this.appPref).putString(context, "ACOOKIE_VALUE", null);

        final ArrayList<String> storedWebviewCookies = CookieUtil.parseCookieList(((CookiePrefs) this.appPref).getString(context, "COOKIES", null));
        for (final String storedWebviewCookie : storedWebviewCookies) {

            final Map<String, String> cookie = CookieUtil.parseCookie(storedWebviewCookie);

            final String name = cookie.get("name");
            final String domain = cookie.get("domain");
            final String path = cookie.get("path");

            // Missing attributes become empty strings; a failed removal is logged and the loop
            // goes on.
            try {
                // remove WebviewCookie
                CookieRemover.removeCookie(name != null ? name : "", domain != null ? domain : "", path != null ? path : "");
            } catch (Exception ex) {
                final String msg = "Failed to save cookies.";
                Log.w("YJACookieLibrary", msg);
            }
        }

        // COOKIES store
        ((CookiePrefs) this.appPref).putString(context, "COOKIES", null);
    }
}
