/*
 * Zero-argument function that, when invoked, starts an InitSyncJob for the stored client and
 * context in GlobalScope and returns Unit at once without waiting for the job. Each invocation
 * starts a separate coroutine.
 */
package app.cookie;

import android.content.Context;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

public final class InitSyncLauncher extends Lambda implements Function0 {
    public final AcookieClient owner;
    public final Context context;

    public InitSyncLauncher(AcookieClient owner, Context context) {
        super(0);
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new InitSyncJob(this.owner, this.context, null));
        return Unit.INSTANCE;
    }
}
