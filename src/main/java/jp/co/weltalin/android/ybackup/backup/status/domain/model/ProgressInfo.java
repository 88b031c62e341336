/*
 * Holds a snapshot of a running task's progress and passes it between Android components as a
 * Parcelable. Four MediaCounter objects keep total, done, failed and pending counts per media type
 * (vcf, image, video). Callers either overwrite all three counts with a set*Stats method or bump
 * one type with an add*Entry method, and read them back through the getters. A status code, result
 * Uri, message, current item, finished flag, TaskException and Throwable sit alongside.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package jp.co.weltalin.android.ybackup.backup.status.domain.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.weltalin.android.ybackup.exceptions.TaskException;

import app.provider2.MediaCounter;

public class ProgressInfo implements Parcelable {
    private int status;
    private Uri resultUri;
    private String message;
    /**
     * Created in the public constructor and reassigned only by the Parcel constructor, so the
     * setters and add methods write into them without null checks.
     */
    private MediaCounter totalStats;
    private MediaCounter doneStats;
    private MediaCounter failedStats;
    private MediaCounter pendingStats;
    private TaskException taskError;
    private boolean finished;
    private Throwable throwable;
    private String currentItem;

    public ProgressInfo() {
        totalStats = new MediaCounter();
        doneStats = new MediaCounter();
        failedStats = new MediaCounter();
        pendingStats = new MediaCounter();
    }

    public void setCurrentItem(String item) {
        this.currentItem = item;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setFailedStats(int failedVcf, int failedImages, int failedVideos) {
        failedStats.setVcfCount(failedVcf);
        failedStats.setImageCount(failedImages);
        failedStats.setVideoCount(failedVideos);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPendingStats(int pendingVcf, int pendingImages, int pendingVideos) {
        pendingStats.setVcfCount(pendingVcf);
        pendingStats.setImageCount(pendingImages);
        pendingStats.setVideoCount(pendingVideos);
    }

    public void setTaskError(TaskException error) {
        this.taskError = error;
    }

    /**
     * Increments only the slot that matches type; which strings are recognised is decided by
     * MediaCounter.incrementByType.
     */
    public void addTotalEntry(String type) {
        totalStats.incrementByType(type);
    }

    public void addFailedEntry(String type) {
        failedStats.incrementByType(type);
    }

    public void addDoneEntry(String type) {
        doneStats.incrementByType(type);
    }

    public int getTotalCount() {
        return totalStats.getTotal();
    }

    /**
     * Returns the done counter's vcf count; getDoneMin, getDoneMax and getDoneStep below read its
     * total, image and video counts.
     */
    public int getDoneValue() {
        return doneStats.getVcfCount();
    }

    public int getDoneMin() {
        return doneStats.getTotal();
    }

    public int getDoneMax() {
        return doneStats.getImageCount();
    }

    public int getDoneStep() {
        return doneStats.getVideoCount();
    }

    public Uri getResultUri() {
        return resultUri;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getCurrentItem() {
        return currentItem;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the failed counter's vcf count; getFailedMin, getFailedMax and getFailedStep read
     * its image, total and video counts.
     */
    public int getFailedValue() {
        return failedStats.getVcfCount();
    }

    public int getFailedMin() {
        return failedStats.getImageCount();
    }

    public int getFailedMax() {
        return failedStats.getTotal();
    }

    public int getFailedStep() {
        return failedStats.getVideoCount();
    }

    public int getStatus() {
        return status;
    }

    /**
     * The pending getters read the vcf, image and video counts in that order.
     */
    public int getPendingValue() {
        return pendingStats.getVcfCount();
    }

    public int getPendingMin() {
        return pendingStats.getImageCount();
    }

    public int getPendingMax() {
        return pendingStats.getVideoCount();
    }

    public TaskException getTaskError() {
        return taskError;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Overwrites the three counts in place, replacing anything accumulated through addTotalEntry.
     */
    public void setTotalStats(int totalVcf, int totalImages, int totalVideos) {
        totalStats.setVcfCount(totalVcf);
        totalStats.setImageCount(totalImages);
        totalStats.setVideoCount(totalVideos);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor; changing one side
        // alone misreads every later field.
        dest.writeInt(this.status);
        dest.writeParcelable(this.resultUri, flags);
        dest.writeString(this.message);
        // The counters, TaskException and Throwable travel through Java serialization, so their
        // classes must stay Serializable.
        dest.writeSerializable(this.totalStats);
        dest.writeSerializable(this.doneStats);
        dest.writeSerializable(this.failedStats);
        dest.writeSerializable(this.pendingStats);
        dest.writeSerializable(this.taskError);
        // The boolean is stored as one byte, 1 for true and 0 for false, and decoded by the != 0
        // test on read.
        dest.writeByte(this.finished ? (byte) 1 : (byte) 0);
        dest.writeSerializable(this.throwable);
        dest.writeString(this.currentItem);
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel; CREATOR calls it.
     */
    protected ProgressInfo(Parcel in) {
        this.status = in.readInt();
        // Uri's class loader lets the Parcel resolve the concrete Uri subclass that was written.
        this.resultUri = in.readParcelable(Uri.class.getClassLoader());
        this.message = in.readString();
        this.totalStats = (MediaCounter)in.readSerializable();
        this.doneStats = (MediaCounter)in.readSerializable();
        this.failedStats = (MediaCounter)in.readSerializable();
        this.pendingStats = (MediaCounter)in.readSerializable();
        this.taskError = (TaskException)in.readSerializable();
        this.finished = in.readByte() != 0;
        this.throwable = (Throwable)in.readSerializable();
        this.currentItem = in.readString();
    }

    /**
     * Required by Parcelable: Android calls createFromParcel to unparcel one instance and newArray
     * to create typed arrays.
     */
    public static final Creator<ProgressInfo> CREATOR = new Creator<ProgressInfo>() {
        @Override
        public ProgressInfo createFromParcel(Parcel source) {
            return new ProgressInfo(source);
        }

        @Override
        public ProgressInfo[] newArray(int size) {
            return new ProgressInfo[size];
        }
    };

    public void setDoneStats(int doneVcf, int doneImages, int doneVideos) {
        doneStats.setVcfCount(doneVcf);
        doneStats.setImageCount(doneImages);
        doneStats.setVideoCount(doneVideos);
    }

    public void setResultUri(Uri resultUri) {
        this.resultUri = resultUri;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

}
