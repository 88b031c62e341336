/*
 * Lists backed-up devices in a list view with name, date, total size, whether contacts were backed
 * up, and photo and video counts. setItems drops the first item named "データバックアップ" from the
 * supplied list before showing it. The current device's row gets a suffix.
 */
package app.storage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.backup.model.BackupItem;
import app.ui.anim.FileSizeFormatter;
import app.util2.DateFormatCache;
import jp.co.weltalin.android.ybackup.R;

/**
 * ListViewのアダプタクラスです。
 * バックアップ済みの端末のリストを表示します。
 */
public class StorageListAdapter extends BaseAdapter {
    private Context context;
    private List<BackupItem> items;
    private LayoutInflater inflater;
    private String thisDeviceId;

    public StorageListAdapter(Context context, List<BackupItem> items, String uniqueDeviceId) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        thisDeviceId = uniqueDeviceId;
    }

    @Override
    public BackupItem getItem(int position) {
        // There is no bounds check, so an invalid position throws from the list.
        return items.get(position);
    }

    public void setItems(List<BackupItem> items) {
        // The removal inside the for-each is followed at once by break, so the iterator never
        // advances past the change. Only the first matching item is removed, and it is removed
        // from the caller's own list.
        for (BackupItem item : items) {
            if ("データバックアップ".equals(item.getDeviceName())) {
                items.remove(item);
                break;
            }
        }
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
            // A recycled row is reused and every field below is rewritten, so no stale text
            // remains.
            convertView = inflater.inflate(R.layout.view_storage_list_item, null);
        }

        BackupItem item = items.get(position);
        TextView title = (TextView)convertView.findViewById(R.id.TextStorageListItemTitle);
        TextView date = (TextView)convertView.findViewById(R.id.TextStorageListItemDate);
        TextView size = (TextView)convertView.findViewById(R.id.TextStorageListItemSize);
        TextView phoneCount = (TextView)convertView.findViewById(R.id.TextStorageListItemPhoneCount);
        TextView imageCount = (TextView)convertView.findViewById(R.id.TextStorageListItemImageCount);
        TextView videoCount = (TextView)convertView.findViewById(R.id.TextStorageListItemVideoCount);
        final String dateFormatStr = "yyyy年MM月dd日 HH:mm";
        StringBuilder titleBuilder = new StringBuilder(item.getDeviceName());

        // When thisDeviceId is set, the item's parent unique id must be non-null, since equals is
        // called on it.
        if (thisDeviceId != null && item.getParentUniqueId().equals(thisDeviceId)) {
            titleBuilder.append(context.getString(R.string.backup_data_this_device));
        }
        title.setText(titleBuilder);
        date.setText(DateFormatCache.getFormatter(dateFormatStr).format(item.getModifyTime()));
        // Uses the item's total size instead of adding photo and video sizes.
        size.setText(FileSizeFormatter.formatSize(item.getTotalSize()));

        // Any positive legacy address count shows the contacts category with the "exist" string;
        // zero or a negative count shows it with "none".
        if (item.getAddressCountLegacy() > 0) {
            // バックアップ済み
            phoneCount.setText(context.getString(R.string.category_vcf) + context.getString(R.string.exist));
        } else {
            phoneCount.setText(context.getString(R.string.category_vcf) + context.getString(R.string.none));
        }
        imageCount.setText(context.getString(R.string.message_result_image_count_format, item.getPhotoCount()));
        videoCount.setText(context.getString(R.string.message_result_video_count_format, item.getVideoCount()));

        return convertView;
    }
}
