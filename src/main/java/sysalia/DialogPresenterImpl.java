/*
 * start() only asks the host to send its page log, and isTargetType passes the key unchanged to
 * AutoBackupSettings.isTypeEnabled. Both collaborators are fixed at construction.
 */
package sysalia;

import app.backup.settings.AutoBackupSettings;

public class DialogPresenterImpl implements DialogPresenter {

    private final SysaLiaHost host;
    private final AutoBackupSettings targetChecker;

    public DialogPresenterImpl(SysaLiaHost host, AutoBackupSettings targetChecker) {
        this.host = host;
        this.targetChecker = targetChecker;
    }

    @Override
    public void start() {
        host.sendPageLog();
    }

    @Override
    public boolean isTargetType(String target) {
        return targetChecker.isTypeEnabled(target);
    }
}
