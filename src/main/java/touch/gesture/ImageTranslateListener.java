package touch.gesture;

import android.widget.ImageView;

/**
 * Imageが移動されたタイミングで呼ばれるコールバックを提供します。
 */
public interface ImageTranslateListener {
    /**
     * 画面移動時に呼び出されます。
     *
     * @param view 移動された View
     * @param dx x 方向の移動量
     * @param dy y 方向の移動量
     */
    public void onImageTranslated(ImageView view, float dx, float dy);
}
