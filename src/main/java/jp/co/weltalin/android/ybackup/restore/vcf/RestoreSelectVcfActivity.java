/*
 * Screen that lists contacts backups. VcfRestorePresenter loads them through the backup status use
 * case and calls back the show methods, which switch between the list, loading, empty and error
 * panels. initContent must set the presenter before it calls start, and both retry buttons restart
 * the same load. Tapping a row logs the click and opens RestoreActivity with a bundle that names
 * only the vcf data type and the chosen backup's folder, object id and size. The presenter drives
 * part of the page logging through the onSelect, onCancel, onFinish and sendPageLog callbacks.
 */
package jp.co.weltalin.android.ybackup.restore.vcf;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.analytics.AnalyticsLogger;
import app.backup.BackupManager;
import app.backup6.BackupSummary;
import app.backup6.RestoreLogs;
import app.backup6.RestoreView;
import app.backup6.VcfListAdapter;
import app.backup6.VcfRestoreView;
import app.core.BaseActivity;
import app.core.ComponentFactory;

import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;

/**
 * Lists the contacts backups of every device. Choosing one starts a contacts-only restore on
 * RestoreActivity.
 */
public class RestoreSelectVcfActivity extends BaseActivity
        implements VcfRestoreView, RestoreView, AdapterView.OnItemClickListener {

    private VcfLoader presenter;
    private AnalyticsLogger pageLogger;
    private VcfListAdapter adapter;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restore_select_vcf);
        // pageLogger is created before any click handler or presenter call that uses it.
        pageLogger = new AnalyticsLogger(this, AnalyticsLogger.PageData.RESTORE_SELECT_VCF);

        Toolbar toolBar = findViewById(R.id.Toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow);
        getSupportActionBar().setTitle("");
        TextView title = toolBar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.restore_select_vcf_title));

        ListView listView = findViewById(R.id.listview_restore_vcf);
        adapter = new VcfListAdapter(this, BackupManager.getDeviceFolderId(this));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.btn_no_data_error_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageLogger.logClick("rld", "btn");
                presenter.start();
            }
        });
        findViewById(R.id.btn_loaderror_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageLogger.logClick("retry", "btn");
                presenter.start();
            }
        });

        // setPresenter stores the presenter through the view interface. It must run before
        // presenter.start, or start would be called on a null field.
        setPresenter(new VcfRestorePresenter(this, this,
                ComponentFactory.createBackupStatusUseCase(this)));
        // start also sends the page log.
        presenter.start();
    }

    @Override
    public void setPresenter(VcfLoader presenter) {
        this.presenter = presenter;
    }

    /**
     * Leaves exactly one of the list, loading, empty and error panels visible.
     */
    private void showPanel(int visibleId) {
        // Every panel except the named one is hidden, so an id that is not in this array hides all
        // four.
        int[] ids = {R.id.listview_restore_vcf, R.id.view_loading,
                R.id.view_no_data_error, R.id.view_dataload_error};
        for (int id : ids) {
            findViewById(id).setVisibility(id == visibleId ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showVcfList(List<BackupSummary> vcfList) {
        // The adapter gets the new rows before showPanel makes the list visible.
        adapter.setItems(vcfList);
        adapter.notifyDataSetChanged();
        showPanel(R.id.listview_restore_vcf);
    }

    @Override
    public void showEmpty() {
        showPanel(R.id.view_no_data_error);
    }

    @Override
    public void showLoading() {
        showPanel(R.id.view_loading);
    }

    @Override
    public void showError() {
        showPanel(R.id.view_dataload_error);
    }

    /**
     * The presenter passes the number of listed backups; the list log carries one link per row,
     * numbered from 1.
     */
    @Override
    public void onSelect(int position) {
        pageLogger.logView(RestoreLogs.restoreListLog(position));
    }

    @Override
    public void onCancel() {
        // onCancel logs the reload module and onFinish logs the retry module, matching the rld and
        // retry click names of the two buttons.
        pageLogger.logViewModule(RestoreLogs.rldLog());
    }

    @Override
    public void onFinish() {
        pageLogger.logViewModule(RestoreLogs.retryLog());
    }

    @Override
    public void sendPageLog() {
        // The EI cookie request is started before the page view is logged with its status.
        pageLogger.generateEICookie();
        pageLogger.logViewWithStatus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BackupSummary item = adapter.getItem(position);
        // A row without a summary is ignored, with no log and no navigation.
        if (item == null) {
            return;
        }
        // The logged position is one-based, so tapping the first row (position 0) sends 1.
        pageLogger.logClickWithPos("rstrlst", "lnk", String.valueOf(position + 1));
        Bundle data = new Bundle();
        // Only the vcf type is listed and vcf_count is 1, because exactly one contacts file is
        // chosen here.
        data.putStringArray("data_types", new String[]{"vcf"});
        data.putString("parent_uniq_id", item.getDeviceFolderUniqId());
        data.putString("vcf_uniq_id", item.getVcfFileObject().objectId());
        data.putInt("vcf_count", 1);
        data.putLong("vcf_size", item.getVcfFileObject().sizeBytes());
        Intent intent = new Intent(this, RestoreActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow logs a back click and then finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            pageLogger.logClick("nav", "back");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
