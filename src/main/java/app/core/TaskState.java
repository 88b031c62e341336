/*
 * Synchronized start and finish flags for a task: it can start at most once, and never after it
 * has finished. tryStart and tryFinish compete under the same lock, and their return values tell
 * the caller whether it won.
 */
package app.core;

import jp.co.weltalin.android.ybackup.exceptions.TaskException;

public class TaskState {
    private boolean finished;
    private boolean started;

    public synchronized boolean tryStart() {
        if (this.started || this.finished) {
            return false;
        }
        this.started = true;
        return true;
    }

    /**
     * Returns true only when finishing a task that never started; a started task is still marked
     * finished but false is returned.
     */
    public synchronized boolean tryFinish() {
        if (this.finished) {
            return false;
        }
        if (this.started) {
            this.finished = true;
            return false;
        }
        this.finished = true;
        return true;
    }

    /**
     * Throws TaskException 101 if finished, else 102 if started; sneakyThrow rethrows it without a
     * throws clause.
     */
    protected void ensureNotRunning() {
        try {
            if (isFinished()) {
                throw new TaskException(101);
            }
            if (isStarted()) {
                throw new TaskException(102);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public synchronized boolean isStarted() {
        return this.started;
    }

    public synchronized boolean isFinished() {
        return this.finished;
    }

    // Rethrows any throwable without it having to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
