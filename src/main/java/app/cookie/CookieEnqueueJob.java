package app.cookie;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The coroutine that ActivityTracker launches on each resume: it runs cookieEnqueueJob, which
 * queues an A-Cookie request only when the stored one is stale.
 */
public final class CookieEnqueueJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AcookieClient owner;
    public final Context context;
    private int label;

    public CookieEnqueueJob(AcookieClient owner, Context context, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                label = 1;
                if (CookieEnqueueJobKt.cookieEnqueueJob(owner, context, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new CookieEnqueueJob(this.owner, this.context, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((CookieEnqueueJob) this.create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }
}
