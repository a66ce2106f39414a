/*
 * Supplies ViewPager2 with a fixed count of three pages. Each page is a PageFragment built from
 * its position.
 */
package io.ixvabex.shield.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import io.ixvabex.shield.fragment.PageFragment;

public class PageAdapter extends FragmentStateAdapter {
    public PageAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position, 0 to 2 given the count below, is passed unchanged to the fragment factory.
        return PageFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // 共三个页面
        return 3;
    }
}
