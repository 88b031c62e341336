/*
 * Lets a tutorial page react when the ViewPager brings it on screen.
 */
package app.tutorial;

import androidx.viewpager.widget.ViewPager;

public interface ScreenShownListener {
    void onScreenShown(ViewPager viewPager);
}
