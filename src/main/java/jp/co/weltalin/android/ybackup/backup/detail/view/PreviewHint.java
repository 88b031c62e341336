/*
 * Compound view with a hint line (text plus icon) and a balloon (text plus background image).
 * Tapping the hint toggles the balloon with fade animations, while tapping the balloon only
 * forwards the click. Each show and hide first checks the text view's current visibility, so
 * repeated calls do nothing and do not restart an animation. The owner sets both messages through
 * setHintMessage and may register two click listeners, each called after the view's own handling.
 */
package jp.co.weltalin.android.ybackup.backup.detail.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import jp.co.weltalin.android.ybackup.R;

import app.ui.anim.AnimationHelper;

public class PreviewHint extends FrameLayout implements View.OnClickListener {

    private TextView hintText;
    private ImageView hintIcon;
    private TextView balloonText;
    private ImageView balloonBackground;

    /**
     * Fade-in (first, duration 100) and fade-out (second, duration 200) are created once and
     * shared by the balloon text and its background.
     */
    private Pair<AlphaAnimation, AlphaAnimation> animations;

    private View.OnClickListener hintClickListener;
    private View.OnClickListener balloonClickListener;

    public PreviewHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        animations = Pair.create(
                AnimationHelper.createFadeInAnimation(100L),
                AnimationHelper.createFadeOutAnimation(200L));

        // Inflates into this FrameLayout itself, so the findViewById calls below only work after
        // this line.
        LayoutInflater.from(context).inflate(R.layout.layout_preview_hint, this);
        hintText = findViewById(R.id.text_msg_preview_hint);
        hintIcon = findViewById(R.id.ic_preview_hint_info);
        balloonText = findViewById(R.id.text_balloon_message);
        balloonBackground = findViewById(R.id.bg_balloon_under_triangle);
        hintText.setOnClickListener(this);
        balloonText.setOnClickListener(this);
    }

    private void hideBalloon(boolean animation) {
        // Only the text's visibility is tested, because the text and the background are always set
        // together in both balloon methods.
        if (balloonText.getVisibility() == View.INVISIBLE) {
            return;
        }
        // INVISIBLE keeps the views' layout space, and the fade-out still plays on the
        // now-invisible views.
        balloonText.setVisibility(View.INVISIBLE);
        balloonBackground.setVisibility(View.INVISIBLE);
        if (animation) {
            balloonText.startAnimation(animations.second);
            balloonBackground.startAnimation(animations.second);
        }
    }

    private void showBalloon(boolean animation) {
        if (balloonText.getVisibility() == View.VISIBLE) {
            return;
        }
        balloonText.setVisibility(View.VISIBLE);
        balloonBackground.setVisibility(View.VISIBLE);
        if (animation) {
            balloonText.startAnimation(animations.first);
            balloonBackground.startAnimation(animations.first);
        }
    }

    private void hideHint() {
        if (hintText.getVisibility() == View.INVISIBLE) {
            return;
        }
        hintText.setVisibility(View.INVISIBLE);
        hintIcon.setVisibility(View.INVISIBLE);
    }

    private void showHint() {
        if (hintText.getVisibility() == View.VISIBLE) {
            return;
        }
        hintText.setVisibility(View.VISIBLE);
        hintIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the hint at once with no animation, but fades out the balloon.
     */
    public void hideAll() {
        hideHint();
        hideBalloon(true);
    }

    /**
     * Leaves the balloon as it is, so a visible balloon stays visible.
     */
    public void showHintOnly() {
        showHint();
    }

    public boolean isBalloonVisible() {
        return balloonText.getVisibility() == View.VISIBLE;
    }

    /**
     * Both arguments are string resource IDs. The balloon text is parsed as HTML, so markup in
     * that resource is rendered, while the hint is set as plain text.
     */
    public void setHintMessage(int message, final int balloonMessage) {
        hintText.setText(message);
        balloonText.setText(Html.fromHtml(getContext().getString(balloonMessage)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_msg_preview_hint:
                // The balloon is toggled before the external listener runs, so a listener that
                // calls isBalloonVisible sees the new state.
                if (isBalloonVisible()) {
                    hideBalloon(true);
                } else {
                    showBalloon(true);
                }
                if (hintClickListener != null) {
                    hintClickListener.onClick(v);
                }
                break;
            // Balloon taps do not hide the balloon; any dismissal is left to the registered
            // listener.
            case R.id.text_balloon_message:
                if (balloonClickListener != null) {
                    balloonClickListener.onClick(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passing null removes the listener, because onClick checks for null before calling it.
     */
    public void setOnHintMessageClickListener(View.OnClickListener hintClickListener) {
        this.hintClickListener = hintClickListener;
    }

    public void setOnBalloonClickListener(View.OnClickListener balloonClickListener) {
        this.balloonClickListener = balloonClickListener;
    }
}
