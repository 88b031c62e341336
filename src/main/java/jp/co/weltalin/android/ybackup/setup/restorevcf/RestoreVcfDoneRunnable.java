/*
 * Calls finishRestore on the given activity; it is posted with a delay after the viewer returns.
 */
package jp.co.weltalin.android.ybackup.setup.restorevcf;

class RestoreVcfDoneRunnable implements Runnable {
    final RestoreVcfActivity activity;

    RestoreVcfDoneRunnable(RestoreVcfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finishRestore();
    }
}
