/*
 * Supplies a list view with backed-up devices, one row per BackupItem. Each row shows the device
 * name, modification date, combined photo and video size, and the photo and video counts. The
 * current device's row gains a suffix string. The list starts empty until setItems replaces it.
 */
package app.storage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.backup.model.BackupItem;
import app.ui.anim.FileSizeFormatter;
import app.util2.DateFormatCache;
import jp.co.weltalin.android.ybackup.R;

public class RestoreMediaDeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<BackupItem> items;
    private LayoutInflater inflater;
    /**
     * Compared with each item's parent unique id to mark this device's own backup; a null value
     * turns the marking off.
     */
    private String thisDeviceId;

    public RestoreMediaDeviceListAdapter(Context context, String uniqueDeviceId) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<BackupItem>();
        thisDeviceId = uniqueDeviceId;
    }

    @Override
    public BackupItem getItem(int i) {
        // An out-of-range position gives null here instead of an exception, unlike getView, which
        // indexes the list directly.
        if (i < 0 || i > items.size()-1) {
            return null;
        }
        return items.get(i);
    }

    /**
     * Keeps the caller's list itself, and makes no notifyDataSetChanged call.
     */
    public void setItems(List<BackupItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is and only a missing one is inflated. Every text field
            // is rewritten below, so no stale values remain.
            convertView = inflater.inflate(R.layout.view_restore_media_device_list, null);
        }

        BackupItem item = items.get(position);
        TextView title = (TextView)convertView.findViewById(R.id.text_restore_media_device_list_title);
        TextView date = (TextView)convertView.findViewById(R.id.text_restore_media_device_list_item_date);
        TextView size = (TextView)convertView.findViewById(R.id.text_restore_media_device_list_item_size);
        TextView imageCount = (TextView)convertView.findViewById(R.id.text_restore_media_device_list_item_image_count);
        TextView videoCount = (TextView)convertView.findViewById(R.id.text_restore_media_device_list_item_video_count);
        final String dateFormatStr = "yyyy年MM月dd日 HH:mm";
        StringBuilder titleBuilder = new StringBuilder(item.getDeviceName());

        // When thisDeviceId is set, the item's parent unique id must be non-null, since equals is
        // called on it.
        if (thisDeviceId != null && item.getParentUniqueId().equals(thisDeviceId)) {
            titleBuilder.append(context.getString(R.string.backup_data_this_device));
        }
        title.setText(titleBuilder);
        date.setText(DateFormatCache.getFormatter(dateFormatStr).format(item.getModifyTime()));
        // The size shown is photo plus video, so sizes 3000 and 7000 are formatted as 10000.
        size.setText(FileSizeFormatter.formatSize(item.getPhotoSize()+item.getVideoSize()));
        imageCount.setText(context.getString(R.string.message_result_image_count_format, item.getPhotoCount()));
        videoCount.setText(context.getString(R.string.message_result_video_count_format, item.getVideoCount()));

        return convertView;
    }
}
