/*
 * Feeds a fixed list of BaseFragment instances to a ViewPager through FragmentPagerAdapter,
 * returning the stored instance for each page instead of creating new ones.
 */
package com.lornerel.app.simpledlna.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lornerel.app.simpledlna.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<String> pageTitles;
    private ArrayList<BaseFragment> fragments;

    public FragmentAdapter(@NonNull FragmentManager fm, ArrayList<BaseFragment> fragmentList) {
        super(fm);
        this.fragments = fragmentList;
        // A null list becomes an empty one, so getCount returns 0 and no page is built.
        if (null == this.fragments) {
            this.fragments = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are used only when there is exactly one per fragment; with 3 fragments and 2
        // titles the superclass default is returned.
        if (null != pageTitles && pageTitles.size() == fragments.size()) {
            return pageTitles.get(position);
        }
        return super.getPageTitle(position);
    }


}
