/*
 * Forwards every BoxMediaFileDao call unchanged to a wrapped implementation, held in a single
 * process-wide instance. Callers reach the real storage only through the object passed on the
 * first getInstance call.
 */
package jp.co.weltalin.android.ybackup.data.boxmediafile;

import java.util.List;

import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFileContract.SortOrder;

public class BoxMediaFileDaoDelegate implements BoxMediaFileDao {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BoxMediaFileDaoDelegate instance = null;

    /**
     * Receives every call; this class adds no checks or behaviour of its own.
     */
    private final BoxMediaFileDao delegate;

    private BoxMediaFileDaoDelegate(BoxMediaFileDao delegate) {
        this.delegate = delegate;
    }

    /**
     * The argument is used only when no instance exists yet; later calls return the first instance
     * and ignore their argument, so a different DAO passed later never takes effect.
     */
    public static BoxMediaFileDaoDelegate getInstance(BoxMediaFileDao delegate) {
        if (instance == null) {
            instance = new BoxMediaFileDaoDelegate(delegate);
        }
        return instance;
    }

    @Override
    public void moveToTrash(String uniqId) throws BoxMediaFileException {
        delegate.moveToTrash(uniqId);
    }

    @Override
    public void deleteFlagged() {
        delegate.deleteFlagged();
    }

    @Override
    public void flagAllDeleted() {
        delegate.flagAllDeleted();
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public void restoreFromTrash(String uniqId) throws BoxMediaFileException {
        delegate.restoreFromTrash(uniqId);
    }

    @Override
    public void insert(BoxMediaFile media) {
        delegate.insert(media);
    }

    @Override
    public int updateThumbnailExistence(String uniqId, boolean hasThumbnail) {
        return delegate.updateThumbnailExistence(uniqId, hasThumbnail);
    }

    @Override
    public List<BoxMediaFile> getMediaFiles(SortOrder order) {
        return delegate.getMediaFiles(order);
    }

    @Override
    public BoxMediaFile findByUniqId(String uniqId) {
        return delegate.findByUniqId(uniqId);
    }

    @Override
    public void saveAll(List<BoxMediaFile> filesAll) {
        delegate.saveAll(filesAll);
    }

    @Override
    public List<BoxMediaFile> findByMd5(String md5) {
        return delegate.findByMd5(md5);
    }
}
