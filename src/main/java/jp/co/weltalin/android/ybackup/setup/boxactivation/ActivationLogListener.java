/*
 * Logging hooks the presenter fires on page start, on dialog display and on each dialog tap;
 * BoxActivationActivity implements them.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import app.core.BaseListener;

interface ActivationLogListener extends BaseListener {

    void logRegisterTapped();

    void logOtherIdTapped();

    void logCancelTapped();

    void sendActivationLogs();

    void logGuidelineTapped();
}
