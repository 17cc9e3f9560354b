/*
 * Supplies a pager with fragments in the order they were added through addFragment, so each page
 * position equals its insertion index. setPrimaryItem stores the page currently shown in
 * currentFragment for other code to read.
 */
package com.elvalio.itelmobiledialer.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FragmentTabAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    public Fragment currentFragment;

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }


    /**
     * stores fragment to fragments list
     * @param fragment fragment to be added
     * */
    public final void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }


    @Override
    public final Fragment getItem(int position) {
        return fragments.get(position);
    }


    @Override
    public final int getCount() {
        return fragments.size();
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Reassigns only when the shown page changes. The call to super still runs every time, so
        // the base adapter keeps its own primary-item state.
        if (currentFragment != object) {
            currentFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }
}
