/*
 * Gives a ViewPager a single page, a MainFragment at position 0.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the current fragment reach the resumed state.
 */
package io.ixvabex.shield.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import io.ixvabex.shield.ui.MainFragment;

public class WhitePagerAdapter extends FragmentPagerAdapter {

    // 总页数
    private static final int NUM_PAGES = 1;

    public WhitePagerAdapter(FragmentManager fm) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // A new instance is made here; FragmentPagerAdapter asks for it only when no
                // fragment for this position is already attached.
                return new MainFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }
}
