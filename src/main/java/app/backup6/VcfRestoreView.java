/*
 * States a restore screen can show: a list of backup summaries, an empty result, loading or an
 * error.
 */
package app.backup6;

import app.core.PresenterView;

import java.util.List;

import jp.co.weltalin.android.ybackup.restore.vcf.VcfLoader;

public interface VcfRestoreView extends PresenterView<VcfLoader> {
    void showVcfList(final List<BackupSummary> vcfList);
    void showEmpty();
    void showLoading();
    void showError();
}
