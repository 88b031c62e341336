/*
 * Holds the state of one restore run, which is handed to progress listeners and can travel as a
 * Parcelable: status and step codes, item counts, screen texts, an error and three per-type
 * failure counters. writeToParcel and the Parcel constructor must keep the same field order,
 * because the values are read back by position. snapshot gives listeners a detached copy with
 * copied counters, while the Throwable and the strings are shared references.
 */
package jp.co.weltalin.android.ybackup.restore.status.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.provider2.MediaCounter;

/**
 * 復元の進捗.
 *
 * current is the status (1 item/count, 2 error, 3 pause, 4 result, 7 cleared, 12 start) and
 * total the step of the run. The three counters hold the failures per type: contact = no file
 * on the server, photo = file lost, file = other.
 */
public class Progress implements Parcelable {

    private int current;

    private int total;

    /**
     * Set through setTarget. completed grows by one with each incrementCompleted, and nothing here
     * bounds it by target.
     */
    private int target;

    private int completed;

    private int code;

    private String message;

    private String hint;

    private String title;

    private String detail;

    private Throwable error;

    /**
     * Each counter starts empty, so the advance methods never meet null. The Parcel constructor
     * replaces them with the deserialized ones.
     */
    private MediaCounter contactCounter = new MediaCounter();

    private MediaCounter photoCounter = new MediaCounter();

    private MediaCounter fileCounter = new MediaCounter();

    public Progress() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field must go at
     * the same position in both.
     */
    protected Progress(Parcel in) {
        current = in.readInt();
        total = in.readInt();
        target = in.readInt();
        completed = in.readInt();
        code = in.readInt();
        message = in.readString();
        hint = in.readString();
        title = in.readString();
        detail = in.readString();
        // These four values are read with readSerializable, so they come back as new objects
        // rather than the instances that were written.
        error = (Throwable) in.readSerializable();
        contactCounter = (MediaCounter) in.readSerializable();
        photoCounter = (MediaCounter) in.readSerializable();
        fileCounter = (MediaCounter) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(current);
        dest.writeInt(total);
        dest.writeInt(target);
        dest.writeInt(completed);
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(hint);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeSerializable(error);
        dest.writeSerializable(contactCounter);
        dest.writeSerializable(photoCounter);
        dest.writeSerializable(fileCounter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel in) {
            return new Progress(in);
        }

        @Override
        public Progress[] newArray(int size) {
            return new Progress[size];
        }
    };

    /**
     * A copy for listeners; later changes to this object do not reach it.
     */
    public Progress snapshot() {
        Progress copy = new Progress();
        copy.current = current;
        copy.total = total;
        copy.target = target;
        copy.completed = completed;
        copy.code = code;
        copy.message = message;
        copy.hint = hint;
        copy.title = title;
        copy.detail = detail;
        copy.error = error;
        // The counters are copied, so advance calls made on this object after the snapshot leave
        // the listener's copy unchanged. The strings are immutable and can be shared.
        copy.contactCounter = contactCounter.copy();
        copy.photoCounter = photoCounter.copy();
        copy.fileCounter = fileCounter.copy();
        return copy;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * setStatus writes current and setStep writes total. getCurrent therefore reads back the
     * status, and getTotal reads back the step.
     */
    public void setStatus(int status) {
        this.current = status;
    }

    public int getTotal() {
        return total;
    }

    public void setStep(int step) {
        this.total = step;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    /**
     * There is no upper bound here, so completed can pass target if this is called more often than
     * there are items.
     */
    public void incrementCompleted() {
        completed++;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The combined setters change only the two texts they name. The other texts keep their earlier
     * values, so a title or detail from an earlier update can remain.
     */
    public void setMessageAndHint(String message, String hint) {
        this.message = message;
        this.hint = hint;
    }

    public void setMessageAndDetail(String message, String detail) {
        this.message = message;
        this.detail = detail;
    }

    public void setTitleAndDetail(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    /**
     * A file missing on the server, counted for the type (vcf, image, video).
     */
    public void advanceContact(String type) {
        contactCounter.incrementByType(type);
    }

    /**
     * A file lost on the way, counted for the type.
     */
    public void advanceFailed(String type) {
        photoCounter.incrementByType(type);
    }

    /**
     * Any other failure, counted for the type.
     */
    public void advanceFile(String type) {
        fileCounter.incrementByType(type);
    }

    public void setContactCounts(int vcf, int image, int video) {
        setCounts(contactCounter, vcf, image, video);
    }

    public void setPhotoCounts(int vcf, int image, int video) {
        setCounts(photoCounter, vcf, image, video);
    }

    public void setFileCounts(int vcf, int image, int video) {
        setCounts(fileCounter, vcf, image, video);
    }

    /**
     * Overwrites all three per-type counts at once, and nothing checks that they are not negative.
     */
    private static void setCounts(MediaCounter counter, int vcf, int image, int video) {
        counter.setVcfCount(vcf);
        counter.setImageCount(image);
        counter.setVideoCount(video);
    }

    /**
     * These return the live counters, not copies, so changes made through them alter this
     * Progress. snapshot is the way to get detached counters.
     */
    public MediaCounter getContactCounter() {
        return contactCounter;
    }

    public MediaCounter getPhotoCounter() {
        return photoCounter;
    }

    public MediaCounter getFileCounter() {
        return fileCounter;
    }

    public int getContactProgress() {
        return contactCounter.getTotal();
    }

    public int getPhotoProgress() {
        return photoCounter.getTotal();
    }

    public int getFileProgress() {
        return fileCounter.getTotal();
    }
}
