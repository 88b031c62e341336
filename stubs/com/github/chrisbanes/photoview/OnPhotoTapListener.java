// Stand-in for PhotoView's com.github.chrisbanes.photoview.OnPhotoTapListener (not served by any
// registry here). Called by touch.gesture.ImageZoomAttacher; implemented by BackupItemDetailFragment2.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Called when a tap lands on the displayed image.
 */
public interface OnPhotoTapListener {

    /**
     * @param view the view that was tapped
     * @param x where the tap fell across the image, from 0 (left edge) to 1 (right edge)
     * @param y where the tap fell down the image, from 0 (top edge) to 1 (bottom edge)
     */
    void onPhotoTap(ImageView view, float x, float y);
}
