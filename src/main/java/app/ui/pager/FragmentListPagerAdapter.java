/*
 * Pager adapter over a fixed fragment list, where the page count and each page come straight from
 * the list by position.
 */
package app.ui.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 固定のFragmentリストをページとして表示するアダプタ
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public Fragment getFragmentAt(ViewPager viewPager, int position) {
        // instantiateItem returns the fragment the FragmentManager already holds for that position
        // when one exists, so this reaches the live page rather than the list entry.
        return (Fragment) instantiateItem(viewPager, position);
    }
}
