/*
 * Lists the storage operations on media records: trash and restore by unique id, flagging and
 * sweeping, clearing, inserting, bulk saving, thumbnail updates and lookups.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.SortOrder;

/**
 * DAO for box_media_files.
 */
public interface BoxMediaFileDao {
    /**
     * Throws BoxMediaFileException when no row has the id or the storage step fails.
     */
    void moveToTrash(String uniqId) throws BoxMediaFileException;

    void deleteFlagged();

    void flagAllDeleted();

    void clear();

    void restoreFromTrash(String uniqId) throws BoxMediaFileException;

    void insert(BoxMediaFile media);

    int updateThumbnailExistence(String uniqId, boolean hasThumbnail);

    List<BoxMediaFile> getMediaFiles(SortOrder order);

    BoxMediaFile findByUniqId(String uniqId);

    /**
     * Updates rows matched by unique id and inserts the rest.
     */
    void saveAll(List<BoxMediaFile> filesAll);

    List<BoxMediaFile> findByMd5(String md5);
}
