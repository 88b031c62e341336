package touch.gesture;

import android.widget.ImageView;

/**
 * Imageがリセットされた時に呼び出されるコールバックを提供します。
 */
public interface ImageResetListener {
    /**
     *
     * @param view リセットされたImageView.
     */
    void onImageReset(ImageView view);
}
