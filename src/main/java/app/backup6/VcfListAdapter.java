/*
 * Feeds a list view of backup summaries. getView fills one row per summary with its device folder
 * name, the file's modification time and its formatted size, and marks the row whose device id
 * matches the one given at construction. setItems replaces the list wholesale, and getCount and
 * getItem read whichever list was set last.
 */
package app.backup6;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;

import app.ui.anim.FileSizeFormatter;
import app.util2.DateFormatCache;

public class VcfListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<BackupSummary> items;
    /**
     * When this is null, getView never adds the this-device marker.
     */
    private String currentDeviceId;

    public VcfListAdapter(Context context, String deviceId) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<BackupSummary>();
        this.currentDeviceId = deviceId;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public BackupSummary getItem(int position) {

        // Out-of-range positions, including any position on an empty list, return null instead of
        // throwing.
        if (position < 0 || position > this.items.size()-1) return  null;

        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.view_restore_select_vcf_item, null);
        }

        // Unlike getItem, this indexes the list directly, so the position must be below getCount.
        BackupSummary item = this.items.get(position);

        TextView vcfTitle = (TextView) convertView.findViewById(R.id.text_restore_vcf_title);
        TextView vcfDate = (TextView) convertView.findViewById(R.id.text_restore_vcf_date);
        TextView vcfSize = (TextView) convertView.findViewById(R.id.text_restore_vcf_size);

        StringBuilder title = new StringBuilder(item.getDeviceFolderName());

        // Mark the backup that was made from this device
        if (this.currentDeviceId == null) ;
        else if (item.getDeviceFolderUniqId().equals(this.currentDeviceId)
                ) {
            title.append(this.context.getString(R.string.backup_data_this_device));
        }

        vcfTitle.setText(title);
        vcfDate.setText(DateFormatCache.getFormatter("yyyy年MM月dd日 HH:mm").format(Long.valueOf(item.getVcfFileObject().lastModified())));
        vcfSize.setText(FileSizeFormatter.formatSize(item.getVcfFileObject().sizeBytes()));

        return convertView;
    }

    public void setItems(List<BackupSummary> items) {
        // Keeps the given list itself, not a copy, and does not call notifyDataSetChanged, so the
        // shown rows update only when that is called.
        this.items = items;
    }
}
