/*
 * Coroutine body that works out what kind of A-Cookie request to send, queues it and then drains
 * the queue. The writer's priority and busy flag gate each new request. For each element it reads
 * the stored cookie, the pre-ID, the advertising ID, the opt-out flag and the login token, then
 * hands them to the client. The client reports back through a callback. The priority and busy flag
 * are set before each send and cleared after it, so an overlapping call either gets dropped or
 * leaves its element queued.
 */
package app.cookie;

import android.content.Context;
import android.util.Log;

import cookie.client.CookieClient;
import cookie.client.CookiePrefs;
import cookie.client.DeviceIdProvider;
import cookie.client.LoginTokenProvider;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

/**
 * A two-argument suspend lambda whose arguments are a CoroutineScope and a Continuation; the
 * writer and context it captures are handed to every copy that create makes.
 */
public final class CookieRequestJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AcookieWriter service;
    public final Context context;

    public CookieRequestJob(AcookieWriter writer, Context context, Continuation continuation) {
        super(2, continuation);
        this.service = writer;
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new CookieRequestJob(this.service, this.context, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Follows the usual suspend-lambda pattern: make a fresh instance bound to the given
        // continuation, then run it with Unit as the resume value.
        return ((CookieRequestJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The suspended marker is read but not returned, since nothing in this body ever suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // If the coroutine was resumed with a failure Result, its exception is rethrown here
        // before any work starts.
        ResultKt.throwOnFailure(obj);
        ((CookiePrefs) this.service.appPref).prepare(this.context);
        String loginAccessToken = ((LoginTokenProvider) this.service.loginAccessToken).getAccessToken(this.context);
        boolean isLoginAuthDisabled = ((LoginTokenProvider) this.service.loginAccessToken).isLoggedOut(this.context);
        // The type is 2 when there is no access token (null or empty), 1 when there is a token and
        // the user is not logged out, and 0 otherwise; for example a non-empty token while logged
        // out gives 0.
        RequestQueueElement newRequest = new RequestQueueElement(this.context, ((loginAccessToken == null || loginAccessToken.length() == 0) ? 1 : 0) != 0 ? 2 : !isLoginAuthDisabled ? 1 : 0, 1);
        AcookieWriter writer = this.service;
        Intrinsics.checkNotNullParameter(newRequest, "element");
        // When the in-flight request's priority is higher than the new one, the new request is
        // dropped; for example in-flight 2 against new 1 cancels it, while equal priorities go
        // through.
        if (writer.requestingPriority.errorCode > newRequest.priority) {
            String msg = "Canceled new request because of priority.";
            Intrinsics.checkNotNullParameter("Canceled new request because of priority.", "msg");
            if (YjaLog.isDebug) {
                Log.d("YJACookieLibrary", msg);
            }
        } else {
            Intrinsics.checkNotNullParameter(newRequest, "element");
            try {
                // The element is queued before the busy check, so if another drain loop is running
                // it stays in the queue until that loop reaches it.
                writer.reqQueue.queue.offer(newRequest);
            } catch (NullPointerException e) {
                // the queue rejects null elements
            }
            if (!writer.isRequesting.flag) {
                while (writer.reqQueue.queue.peek() != null) {
                    String loginToken = null;
                    RequestQueueElement request = (RequestQueueElement) writer.reqQueue.queue.poll();
                    if (request == null) {
                        break;
                    }
                    // The priority and busy flag are set before sending, so any call that overlaps
                    // this send sees the writer as busy.
                    writer.requestingPriority.errorCode = request.priority;
                    writer.isRequesting.flag = true;
                    send: {
                        try {
                            ((CookiePrefs) writer.appPref).putString(request.context, "EXPIRE", null);
                        } catch (Exception e) {
                            writer.clearCookies(request.context);
                            break send;
                        }
                        ((CookiePrefs) writer.appPref).prepare(request.context);
                        ((CookiePrefs) writer.preIdPref).prepare(request.context);
                        // A missing cookie value is read as an empty string, while a missing
                        // pre-ID stays null.
                        String cookieValue = ((CookiePrefs) writer.appPref).getString(request.context, "ACOOKIE_VALUE", "");
                        String preId = ((CookiePrefs) writer.preIdPref).getString(request.context, "ACOOKIE_PRE_ID", null);
                        String gaid = DeviceIdProvider.getAdvertisingId(request.context);
                        if (gaid == null) {
                            gaid = "";
                        }
                        // An unknown ad-tracking limit (null) counts as not opted out.
                        Boolean optOutValue = DeviceIdProvider.isLimitAdTrackingEnabled(request.context);
                        boolean optOut;
                        if (optOutValue != null) {
                            optOut = optOutValue;
                        } else {
                            optOut = false;
                        }
                        // The login token is sent only when the user is not logged out; otherwise
                        // it stays null for this element.
                        if (!((LoginTokenProvider) writer.loginAccessToken).isLoggedOut(request.context)) {
                            loginToken = ((LoginTokenProvider) writer.loginAccessToken).getAccessToken(request.context);
                        }
                        boolean debug = writer.isDebug.flag;
                        boolean isDisabledLoginAuthWhenDebug = writer.isDisabledLoginAuthWhenDebug.flag;
                        // The callback keeps the advertising ID and opt-out that were actually
                        // sent, so they can be stored once the client responds.
                        ACookieCallback callback = new ACookieCallback(writer, request, gaid, optOut);
                        ((CookieClient) writer.ackRequest).request(request.context, cookieValue, preId, gaid, optOut, loginToken, request.type, request.priority, debug, isDisabledLoginAuthWhenDebug, callback);
                    }
                    // Resetting to -1 after each element means the next request passes the
                    // priority check for any priority of -1 or above.
                    writer.requestingPriority.errorCode = -1;
                    writer.isRequesting.flag = false;
                }
            } else {
                String msg = "Canceled new request because another request exists.";
                Intrinsics.checkNotNullParameter("Canceled new request because another request exists.", "msg");
                if (YjaLog.isDebug) {
                    Log.d("YJACookieLibrary", msg);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
