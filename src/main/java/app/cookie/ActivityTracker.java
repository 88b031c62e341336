/*
 * Listens to activity lifecycle events but acts only on resumes: each time an activity resumes it
 * tells the state holder's login observer, then starts a background coroutine running a cookie
 * enqueue job with the same holder and context. All other callbacks only reject a null activity.
 */
package app.cookie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cookie.client.LoginObserver;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final AcookieClient stateHolder;
    public final Context context;

    public ActivityTracker(AcookieClient stateHolder, Context context) {
        this.stateHolder = stateHolder;
        this.context = context;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    /**
     * Lifecycle callbacks arrive on the main thread, so the observer call finishes before the job
     * is launched.
     */
    @Override
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ((LoginObserver) this.stateHolder.loginObserver).onResume();

        // GlobalScope ties the job to the process, not to this activity, so it keeps running after
        // the activity pauses or is destroyed; the null completion is the usual argument for a
        // freshly built coroutine body.
        BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CookieEnqueueJob(this.stateHolder, this.context, null));
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(outState, "outState");
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }
}
