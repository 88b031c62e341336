/*
 * Builds view animations: fade-in and fade-out alpha animations with a duration chosen by the
 * caller, and a 700 ms animation of a LinearLayout child's layout weight. The weight animation
 * runs on the framework's Animation timing. On each frame, applyTransformation computes the weight
 * for the interpolated time and sets the layout params again, so the parent lays the view out
 * anew.
 */
package app.ui.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class AnimationHelper {
    public static AlphaAnimation createFadeInAnimation(long duration) {
        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
        anim.setDuration(duration);
        return anim;
    }

    public static AlphaAnimation createFadeOutAnimation(long duration) {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        anim.setDuration(duration);
        return anim;
    }

    public static void startWeightAnimation(View view, Interpolator interpolator, float from, float to) {
        AnimationHelper.WeightAnimation wAnim = new AnimationHelper.WeightAnimation(view, from, to);
        // The length is fixed, and the interpolator only reshapes progress within those 700 ms.
        wAnim.setDuration(700L);
        wAnim.setInterpolator(interpolator);
        view.startAnimation(wAnim);
    }

    public static class WeightAnimation extends Animation {
        private float startWeight;
        private float currentWeight;
        private final float endWeight;
        private final View view;

        public WeightAnimation(View v, float fromWeight, float toWeight) {
            this.startWeight = fromWeight;
            this.endWeight = toWeight;
            this.view = v;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The view's parent must be a LinearLayout, since any other kind of layout params
            // fails this cast.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.view.getLayoutParams();
            // a start weight of -1 means "start from the view's current weight"
            if (this.startWeight == -1.0F) {
                // The start weight is resolved on the first frame and then kept, so every later
                // frame uses the same start.
                this.startWeight = params.weight;
            }
            float basis = this.startWeight;
            this.currentWeight = this.endWeight - basis;
            // Example: animating from 1 to 3, an interpolated time of 0.5 gives 1 + 2 × 0.5 = 2.
            params.weight = basis + this.currentWeight * interpolatedTime;
            this.view.setLayoutParams(params);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that this animation changes layout and not only drawing.
            return true;
        }
    }
}
