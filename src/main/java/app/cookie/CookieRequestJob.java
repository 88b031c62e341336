package app.cookie;

import android.content.Context;
import android.util.Log;

import cookie.client.CookieClient;
import cookie.client.CookiePrefs;
import cookie.client.DeviceIdProvider;
import cookie.client.LoginTokenProvider;
import d9.q_2;

/**
 * Builds one request, queues it, then drains the writer's queue unless a request is already
 * running.
 */
public final class CookieRequestJob extends w8.l_2 implements c9.p_2 {
    public final AcookieWriter service;
    public final Context context;

    public CookieRequestJob(AcookieWriter writer, Context context, u8.d_2 continuation) {
        super(2, continuation);
        this.service = writer;
        this.context = context;
    }

    @Override
    public final u8.d_2 a(Object obj, u8.d_2 continuation) {
        return new CookieRequestJob(this.service, this.context, continuation);
    }

    @Override
    public final Object p(Object obj, Object obj2) {
        return ((CookieRequestJob) a((vb.d0_2) obj, (u8.d_2) obj2)).s(q8.u_2.a);
    }

    @Override
    public final Object s(Object obj) {
        v8.b_2.c();
        q8.o_2.b(obj);
        ((CookiePrefs) this.service.appPref).clear(this.context);
        String loginAccessToken = ((LoginTokenProvider) this.service.loginAccessToken).getLoginAccessToken(this.context);
        boolean isLoginAuthDisabled = ((LoginTokenProvider) this.service.loginAccessToken).isLoginAuthDisabled(this.context);
        // With no login token (null or empty) the type is 2. Otherwise it is 1, or 0 when login
        // auth is disabled. The priority is always 1.
        RequestQueueElement newRequest = new RequestQueueElement(this.context, ((loginAccessToken == null || loginAccessToken.length() == 0) ? 1 : 0) != 0 ? 2 : !isLoginAuthDisabled ? 1 : 0, 1);
        AcookieWriter writer = this.service;
        q_2.e(newRequest, "element");
        // A running request with a higher priority rejects the new one. When idle,
        // requestingPriority is -1, so any priority passes.
        if (writer.requestingPriority.value > newRequest.priority) {
            String msg = "Canceled new request because of priority.";
            q_2.e("Canceled new request because of priority.", "msg");
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", msg);
            }
        } else {
            q_2.e(newRequest, "element");
            try {
                writer.reqQueue.queue.offer(newRequest);
            } catch (NullPointerException e) {
                // the queue rejects null elements
            }
            // The new element is already queued, so a request that is busy here leaves it for the
            // next drain.
            if (!writer.isRequesting.value) {
                while (writer.reqQueue.queue.peek() != null) {
                    String loginToken = null;
                    RequestQueueElement request = (RequestQueueElement) writer.reqQueue.queue.poll();
                    if (request == null) {
                        break;
                    }
                    // The request is marked as running before sending, so calls made meanwhile
                    // only enqueue.
                    writer.requestingPriority.value = request.priority;
                    writer.isRequesting.value = true;
                    send: {
                        // If this write throws, cookies are cleared and the send is skipped, but
                        // the flags are still reset below.
                        try {
                            ((CookiePrefs) writer.appPref).put(request.context, "EXPIRE", null);
                        } catch (Exception e) {
                            writer.clearCookies(request.context);
                            break send;
                        }
                        ((CookiePrefs) writer.appPref).clear(request.context);
                        ((CookiePrefs) writer.preIdPref).clear(request.context);
                        String cookieValue = ((CookiePrefs) writer.appPref).get(request.context, "ACOOKIE_VALUE", "");
                        String preId = ((CookiePrefs) writer.preIdPref).get(request.context, "ACOOKIE_PRE_ID", null);
                        String gaid = DeviceIdProvider.getGaid(request.context);
                        // A missing GAID is sent as an empty string, and a missing opt-out flag as
                        // false.
                        if (gaid == null) {
                            gaid = "";
                        }
                        Boolean optOutValue = DeviceIdProvider.isOptOut(request.context);
                        boolean optOut;
                        if (optOutValue != null) {
                            optOut = optOutValue;
                        } else {
                            optOut = false;
                        }
                        // The login token is sent only when login auth is enabled; otherwise it
                        // stays null.
                        if (!((LoginTokenProvider) writer.loginAccessToken).isLoginAuthDisabled(request.context)) {
                            loginToken = ((LoginTokenProvider) writer.loginAccessToken).getLoginAccessToken(request.context);
                        }
                        boolean debug = writer.isDebug.value;
                        boolean isDisabledLoginAuthWhenDebug = writer.isDisabledLoginAuthWhenDebug.value;
                        ACookieCallback callback = new ACookieCallback(writer, request, gaid, optOut);
                        ((CookieClient) writer.ackRequest).requestCookie(request.context, cookieValue, preId, gaid, optOut, loginToken, request.type, request.priority, debug, isDisabledLoginAuthWhenDebug, callback);
                    }
                    // Reset after every request, whether sent or skipped, so the priority check
                    // accepts the next one.
                    writer.requestingPriority.value = -1;
                    writer.isRequesting.value = false;
                }
            } else {
                String msg = "Canceled new request because another request exists.";
                q_2.e("Canceled new request because another request exists.", "msg");
                if (YjaLog.isDebug) {
                    Log.d("YJACookieLibrary", msg);
                }
            }
        }
        return q8.u_2.a;
    }
}
