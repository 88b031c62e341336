/*
 * Coroutine body that picks a cookie request type from the login state and queues it on the
 * client. The access token and logged-out flag both come from the client's login token provider;
 * the chosen type is wrapped with the context in one queue element passed to processQueue, and the
 * body never suspends.
 */
package app.cookie;

import android.content.Context;

import cookie.client.LoginTokenProvider;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class RetrySyncJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AcookieClient owner;
    public final Context context;

    public RetrySyncJob(AcookieClient owner, Context context, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Rethrows if the coroutine was resumed with a failure, before the login state is read.
        ResultKt.throwOnFailure(result);
        CharSequence accessToken = ((LoginTokenProvider) owner.loginAccessToken).getAccessToken(context);
        boolean loginDisabled = ((LoginTokenProvider) owner.loginAccessToken).isLoggedOut(context);
        // Request type: 2 without an access token, 1 when isLoginDisabled is false, otherwise 0
        int type = 0;
        // Example: token "abc" with isLoggedOut false gives type 1; an empty token gives 2
        // regardless of the flag.
        if (accessToken == null || accessToken.length() == 0) {
            type = 2;
        } else if (!loginDisabled) {
            type = 1;
        }
        owner.processQueue(new RequestQueueElement(context, type, 1));
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RetrySyncJob(this.owner, this.context, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((RetrySyncJob) this.create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }
}
