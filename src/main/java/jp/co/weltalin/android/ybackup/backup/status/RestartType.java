/*
 * Single restart kind; getName returns "MOBILE_LIMIT_RESTART".
 */
package jp.co.weltalin.android.ybackup.backup.status;

enum RestartType {
    MOBILE_LIMIT_RESTART;

    public String getName() {
        return this.name();
    }

}
