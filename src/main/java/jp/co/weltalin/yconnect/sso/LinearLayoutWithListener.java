package jp.co.weltalin.yconnect.sso;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener when its orientation (landscape or portrait) changes, as it
 * does when the device is rotated.
 */
public class LinearLayoutWithListener extends LinearLayout {

    public interface OnRotateListener {
        void onRotate(boolean isLandscape);
    }

    private OnRotateListener rotateListener;
    private Boolean landscape;

    public LinearLayoutWithListener(Context context) {
        super(context);
    }

    public LinearLayoutWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithListener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRotateListener(OnRotateListener listener) {
        this.rotateListener = listener;
    }

    public void clearRotateListener() {
        this.rotateListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean isLandscape = w > h;
        // The first layout only records the orientation; later changes of it are reported.
        if (landscape != null && landscape != isLandscape && rotateListener != null) {
            rotateListener.onRotate(isLandscape);
        }
        landscape = isLandscape;
    }
}
