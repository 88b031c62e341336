/*
 * Holds WorkSpecs back from a Scheduler until their next run time, keeping one pending Runnable
 * per work id in a map. schedule replaces any earlier pending runnable for the same id, and cancel
 * removes and cancels it. The RunnableScheduler runs the delayed task, which then passes the spec
 * to the scheduler.
 */
package scheduling;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    final Scheduler scheduler;
    private final RunnableScheduler handler;
    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(Scheduler scheduler, RunnableScheduler handler) {
        this.scheduler = scheduler;
        this.handler = handler;
        this.pendingRunnables = new HashMap();
    }

    /**
     * The delay is the next run time minus the current time in milliseconds; for example, a next
     * run time 5000 ms from now gives a 5000 ms delay.
     */
    public void schedule(WorkSpec workInfo) {
        Runnable remove = this.pendingRunnables.remove(workInfo.id);
        if (remove != null) {
            this.handler.cancel(remove);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(DelayedWorkTracker.TAG, "Scheduling work " + workInfo.id);
                scheduler.schedule(workInfo);
            }
        };
        this.pendingRunnables.put(workInfo.id, runnable);
        this.handler.scheduleWithDelay(workInfo.calculateNextRunTime() - System.currentTimeMillis(), runnable);
    }

    public void cancel(String str) {
        Runnable remove = this.pendingRunnables.remove(str);
        if (remove != null) {
            this.handler.cancel(remove);
        }
    }
}
