package anim;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for callers that only override onAnimationEnd; every other callback does
 * nothing.
 */
public abstract class AnimatorEndAdapter extends AnimatorListenerAdapter {
}
