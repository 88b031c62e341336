package scheduling;

import androidx.work.n_2;
import androidx.work.v_2;

import work.WorkInfoMapper;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {
    static final String TAG = n_2.i("DelayedWorkTracker");
    final WorkScheduler scheduler;
    private final v_2 handler;
    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(WorkScheduler scheduler, v_2 handler) {
        this.scheduler = scheduler;
        this.handler = handler;
        this.pendingRunnables = new HashMap();
    }

    /**
     * Any runnable already stored for this id is taken out of the map first, so the map keeps one
     * runnable per work id.
     */
    public void schedule(WorkInfoMapper workInfo) {
        Runnable remove = this.pendingRunnables.remove(workInfo.id);
        if (remove != null) {
            this.handler.b(remove);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                n_2.e().a(DelayedWorkTracker.TAG, "Scheduling work " + workInfo.id);
                scheduler.scheduleWork(workInfo);
            }
        };
        this.pendingRunnables.put(workInfo.id, runnable);
        // The delay is next run time minus now, e.g. 10000 - 9000 = 1000 ms; it goes negative once
        // that time has passed.
        this.handler.a(workInfo.getNextRunTime() - System.currentTimeMillis(), runnable);
    }

    /**
     * Ids with nothing pending are ignored.
     */
    public void cancel(String str) {
        Runnable remove = this.pendingRunnables.remove(str);
        if (remove != null) {
            this.handler.b(remove);
        }
    }
}
