/*
 * Wraps one MediaRepository in a single process-wide object and forwards each interface call
 * straight to it, returning the delegate's result unchanged. The only state is the delegate
 * reference, which the first call to getInstance fixes. Every later call returns that same object
 * and ignores its argument, so the intended repository must be supplied by whichever caller asks
 * first.
 */
package app.media.index;

import java.util.List;

import app.model2.UnixtimePeriod;
import app.model2.MediaType.MediaCategory;
import v4.UploadSummary;

/**
 * Singleton facade that forwards every call to the repository it was first created with.
 */
public class DelegatingMediaRepository implements MediaRepository {
    /**
     * Created once by getInstance and never reset or replaced, so it outlives any later argument
     * passed to getInstance.
     */
    private static DelegatingMediaRepository instance;
    /**
     * Final, so the forwarding target cannot change after construction; all methods below read
     * only this field.
     */
    private final MediaRepository delegate;

    private DelegatingMediaRepository(MediaRepository delegate) {
        this.delegate = delegate;
    }

    /**
     * Only the first call's argument is used; for example, getInstance(a) followed by
     * getInstance(b) returns the wrapper around a both times.
     */
    public static DelegatingMediaRepository getInstance(MediaRepository delegate) {
        // A null delegate is accepted here and only fails with a NullPointerException on the first
        // forwarded call.
        if (instance == null) instance = new DelegatingMediaRepository(delegate);
        return instance;
    }

    @Override
    public MediaItem findFirstExisting(MediaCategory category, String digest) {
        // The delegate's placeholder from MediaItem.emptyItem() passes through as is, so callers
        // should test the placeholder flag rather than null.
        return delegate.findFirstExisting(category, digest);
    }

    @Override
    public List<MediaItem> listImages() {
        return delegate.listImages();
    }

    @Override
    public List<MediaItem> listVcfFiles() {
        return delegate.listVcfFiles();
    }

    @Override
    public void resetVideoStatuses() {
        delegate.resetVideoStatuses();
    }

    @Override
    public void clearImagesBefore(long time) {
        delegate.clearImagesBefore(time);
    }

    @Override
    public void clearVcfFiles() {
        delegate.clearVcfFiles();
    }

    @Override
    public void clearVideoFiles() {
        delegate.clearVideoFiles();
    }

    @Override
    public int countVisibleVideos() {
        return delegate.countVisibleVideos();
    }

    @Override
    public UploadSummary summarizeRange(UnixtimePeriod range) {
        // A null result from the delegate, returned when a table query yields no cursor, is passed
        // back without substitution.
        return delegate.summarizeRange(range);
    }

    @Override
    public void clearVideoCache() {
        delegate.clearVideoCache();
    }

    @Override
    public int countAllImages() {
        return delegate.countAllImages();
    }

    @Override
    public int countVisibleImages() {
        return delegate.countVisibleImages();
    }

    @Override
    public void clearImageCache() {
        delegate.clearImageCache();
    }

    @Override
    public long trashedVideoSize() {
        return delegate.trashedVideoSize();
    }

    @Override
    public int countVideosBefore(long time) {
        return delegate.countVideosBefore(time);
    }

    /**
     * The returned row count is the delegate's own figure, with no adjustment or caching here.
     */
    @Override
    public int deleteByStatus(int status) {
        return delegate.deleteByStatus(status);
    }

    @Override
    public int countVideosWithStatus(int status) {
        return delegate.countVideosWithStatus(status);
    }

    @Override
    public int updateImageStatus(long imageId, int status) {
        return delegate.updateImageStatus(imageId, status);
    }

    @Override
    public int countVisibleVcf() {
        return delegate.countVisibleVcf();
    }

    @Override
    public int countImagesWithStatus(int status) {
        return delegate.countImagesWithStatus(status);
    }

    @Override
    public void clearVcfCache() {
        delegate.clearVcfCache();
    }

    @Override
    public int countImagesBefore(long time) {
        return delegate.countImagesBefore(time);
    }

    @Override
    public void resetImageStatuses() {
        delegate.resetImageStatuses();
    }

    @Override
    public void refreshDatabases() {
        // No cached values are kept in this class, so resetting the databases through the delegate
        // leaves nothing here to invalidate.
        delegate.refreshDatabases();
    }

    @Override
    public void resetVcfStatuses() {
        delegate.resetVcfStatuses();
    }

    @Override
    public int updateVideoStatus(long videoId, int status) {
        return delegate.updateVideoStatus(videoId, status);
    }

    @Override
    public long trashedImageSize() {
        return delegate.trashedImageSize();
    }

    @Override
    public void clearVideosBefore(long time) {
        delegate.clearVideosBefore(time);
    }

    @Override
    public int updateVcfStatus(long vcfId, int status) {
        return delegate.updateVcfStatus(vcfId, status);
    }

    @Override
    public int countAllVideos() {
        return delegate.countAllVideos();
    }

    @Override
    public int countAllVcf() {
        return delegate.countAllVcf();
    }

    @Override
    public List<MediaItem> listVideos() {
        return delegate.listVideos();
    }

    @Override
    public void vacuumImages() {
        delegate.vacuumImages();
    }

    /**
     * Like every method above, this adds no logic, so behavior depends entirely on the delegate
     * chosen at first creation.
     */
    @Override
    public long trashedVcfSize() {
        return delegate.trashedVcfSize();
    }
}
