// Stand-in for PhotoView's com.github.chrisbanes.photoview.OnOutsidePhotoTapListener (not served
// by any registry here). Called by touch.gesture.ImageZoomAttacher; implemented by
// BackupItemDetailFragment2.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Called when a tap lands inside the view but outside the displayed image.
 */
public interface OnOutsidePhotoTapListener {

    /**
     * @param view the view that was tapped
     */
    void onOutsidePhotoTap(ImageView view);
}
