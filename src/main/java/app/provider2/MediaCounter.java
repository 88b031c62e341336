/*
 * Mutable tally of vcf, image and video items, changed either per kind or by a type string and
 * summed by getTotal. copy gives an independent snapshot, and the class is Serializable so a tally
 * can be stored or passed along.
 */
package app.provider2;

import java.io.Serializable;

public class MediaCounter implements Serializable {
    private int vcfCount;
    private int imageCount;
    private int videoCount;

    public MediaCounter() {
    }

    /**
     * The copy shares no state, so later changes to either counter leave the other alone.
     */
    public MediaCounter copy() {
        return new MediaCounter(this.vcfCount, this.imageCount, this.videoCount);
    }

    /**
     * Only the exact strings "vcf", "image" and "video" match; any other string, or null, changes
     * nothing. There is no floor, so decrementing a count of 0 gives -1.
     */
    public void decrementByType(String str) {
        if ("vcf".equals(str)) {
            decrementVcf();
        } else if ("image".equals(str)) {
            decrementImage();
        } else if ("video".equals(str)) {
            decrementVideo();
        }
    }

    public void decrementImage() {
        this.imageCount--;
    }

    public void decrementVcf() {
        this.vcfCount--;
    }

    public void decrementVideo() {
        this.videoCount--;
    }

    public void incrementByType(String str) {
        if ("vcf".equals(str)) {
            incrementVcf();
        } else if ("image".equals(str)) {
            incrementImage();
        } else if ("video".equals(str)) {
            incrementVideo();
        }
    }

    public void incrementImage() {
        this.imageCount++;
    }

    public void incrementVcf() {
        this.vcfCount++;
    }

    public void incrementVideo() {
        this.videoCount++;
    }

    public int getImageCount() {
        return this.imageCount;
    }

    /**
     * Sums the three counts, for example 2 vcf, 5 images and 1 video give 8.
     */
    public int getTotal() {
        return getVcfCount() + getImageCount() + getVideoCount();
    }

    public int getVcfCount() {
        return this.vcfCount;
    }

    public int getVideoCount() {
        return this.videoCount;
    }

    public void setImageCount(int i) {
        this.imageCount = i;
    }

    public void setVcfCount(int i) {
        this.vcfCount = i;
    }

    public void setVideoCount(int i) {
        this.videoCount = i;
    }

    /**
     * Arguments are in the order vcf, image, video, matching the call in copy.
     */
    private MediaCounter(int i, int i2, int i3) {
        this.vcfCount = i;
        this.imageCount = i2;
        this.videoCount = i3;
    }
}
