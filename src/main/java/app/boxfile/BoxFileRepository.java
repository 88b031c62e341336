package app.boxfile;

import app.backup.BackupRunningGuard;
import app.grouping.GroupId;
import app.grouping.GroupedDataList;
import app.media.MediaType;
import app.model.GroupedData;
import app.model.PositionedItem;
import app.model.ThumbData;
import app.model.TitleData;
import app.provider.ModelProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.SortOrder;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileDao;

/**
 * The backed-up files recorded in the local box media file table, newest shooting time first,
 * grouped by the local day they were shot on. Each group's header comes before its files in the
 * raw list, and every item's position is its index there.
 */
public class BoxFileRepository implements ModelProvider {

    private final BoxMediaFileDao mediaFiles;
    private final BackupRunningGuard backupRunningGuard;

    public BoxFileRepository(BoxMediaFileDao mediaFiles, BackupRunningGuard backupRunningGuard) {
        this.mediaFiles = mediaFiles;
        this.backupRunningGuard = backupRunningGuard;
    }

    @Override
    public GroupedDataList getGroupedDataList() {
        List<GroupedData<TitleData, ThumbData>> groups = new ArrayList<>();
        List<PositionedItem> rawItems = new ArrayList<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        GroupId currentId = null;
        List<ThumbData> currentItems = null;
        for (BoxMediaFile file : mediaFiles.getMediaFiles(SortOrder.SHOOTING_TIME_DESC)) {
            long date = file.getShootingTime();
            GroupId groupId = new GroupId(dayFormat.format(new Date(date)));
            if (!groupId.equals(currentId)) {
                TitleData title = new TitleData(groupId, date);
                title.setPosition(rawItems.size());
                rawItems.add(title);
                currentId = groupId;
                currentItems = new ArrayList<>();
                groups.add(new GroupedData<>(groupId, title, currentItems));
            }
            ThumbData thumb = new ThumbData(groupId, date, file.getUniqId(), file.getMd5(),
                    MediaType.fromBoxMediaFile(file), file.getFileName(), file.getSize());
            thumb.setPosition(rawItems.size());
            rawItems.add(thumb);
            currentItems.add(thumb);
        }
        return new GroupedDataList(groups, rawItems);
    }
}
