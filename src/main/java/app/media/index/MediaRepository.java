package app.media.index;

import java.util.List;

import app.model2.UnixtimePeriod;
import app.model2.MediaType.MediaCategory;
import v4.UploadSummary;

/**
 * Repository abstraction for media indexing and upload tracking.
 */
public interface MediaRepository {
    /**
     * Finds the first existing item recorded for a digest.
     *
     * @param category Image categories are looked up in the image table, all others in the video table.
     * @param digest The digest used to look up locally indexed media files.
     * @return The first existing local media item, or {@link MediaItem#emptyItem()} when none exists.
     */
    MediaItem findFirstExisting(
            MediaCategory category,
            String digest);

    /**
     * Lists indexed image files.
     *
     * @return Items from the image table.
     */
    List<MediaItem> listImages();

    /**
     * Lists indexed VCF files.
     *
     * @return Items from the VCF table.
     */
    List<MediaItem> listVcfFiles();

    /**
     * Moves videos in statuses 23, 3, 1 and 52 to status 32,
     * and videos in statuses 12, 22 and 2 to status 33.
     */
    void resetVideoStatuses();

    /**
     * Clears image files before a timestamp.
     *
     * @param time The timestamp.
     */
    void clearImagesBefore(long time);

    /**
     * Clears VCF files.
     */
    void clearVcfFiles();

    /**
     * Clears video files.
     */
    void clearVideoFiles();

    /**
     * Counts visible videos.
     *
     * @return The visible video count.
     */
    int countVisibleVideos();

    /**
     * Counts and sums upload activity for a time range.
     *
     * @param range The upload time range.
     * @return Upload activity, or {@code null} when a table query returns no cursor.
     */
    UploadSummary summarizeRange(UnixtimePeriod range);

    /**
     * Clears the video cache.
     */
    void clearVideoCache();

    /**
     * Counts all images.
     *
     * @return The total image count.
     */
    int countAllImages();

    /**
     * Counts visible images.
     *
     * @return The visible image count.
     */
    int countVisibleImages();

    /**
     * Clears the image cache.
     */
    void clearImageCache();

    /**
     * Gets total video size for trashed videos.
     *
     * @return Total size.
     */
    long trashedVideoSize();

    /**
     * Counts videos before a time.
     *
     * @param time The timestamp.
     * @return The number of videos found.
     */
    int countVideosBefore(long time);

    /**
     * Deletes indexed images and videos with one status value.
     *
     * @param status The status value.
     * @return Number of deleted rows.
     */
    int deleteByStatus(int status);

    /**
     * Counts videos with one status value.
     *
     * @param status The status value.
     * @return The number of videos found.
     */
    int countVideosWithStatus(int status);

    /**
     * Updates image status.
     *
     * @param imageId Image id.
     * @param status Status value.
     */
    int updateImageStatus(long imageId, int status);

    /**
     * Counts visible VCF files.
     *
     * @return The visible VCF count.
     */
    int countVisibleVcf();

    /**
     * Counts indexed images with one status value.
     *
     * @param status Status value.
     * @return The number of images found.
     */
    int countImagesWithStatus(int status);

    /**
     * Clears the VCF cache.
     */
    void clearVcfCache();

    /**
     * Counts images before a time.
     *
     * @param time The timestamp.
     * @return The number of images found.
     */
    int countImagesBefore(long time);

    /**
     * Moves images in statuses 23, 3, 1 and 52 to status 32,
     * and images in statuses 12, 22 and 2 to status 33.
     */
    void resetImageStatuses();

    /**
     * Resets the backup info and media file databases.
     */
    void refreshDatabases();

    /**
     * Moves VCF files in statuses 23, 3, 1 and 52 to status 32,
     * and VCF files in statuses 12, 22 and 2 to status 33.
     */
    void resetVcfStatuses();

    /**
     * Updates video status.
     *
     * @param videoId The video id.
     * @param status The status.
     */
    int updateVideoStatus(long videoId, int status);

    /**
     * Gets total image size for trashed images.
     *
     * @return Total size.
     */
    long trashedImageSize();

    /**
     * Clears videos before a timestamp.
     *
     * @param time The timestamp.
     */
    void clearVideosBefore(long time);

    /**
     * Updates VCF status.
     *
     * @param vcfId VCF id.
     * @param status Status value.
     */
    int updateVcfStatus(long vcfId, int status);

    /**
     * Counts all videos.
     *
     * @return The total video count.
     */
    int countAllVideos();

    /**
     * Counts all VCF files.
     *
     * @return The total VCF count.
     */
    int countAllVcf();

    /**
     * Lists indexed videos.
     *
     * @return Items from the video table.
     */
    List<MediaItem> listVideos();

    /**
     * Vacuums image indexing database.
     */
    void vacuumImages();

    /**
     * Gets total size for trashed VCF files.
     *
     * @return Total size.
     */
    long trashedVcfSize();
}
