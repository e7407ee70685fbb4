/*
 * Supplies a ViewPager2 with fragments hosted by a parent fragment, returning the prebuilt
 * instance at each position from the list passed in.
 */
package com.lornerel.app.simpledlna.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lornerel.app.simpledlna.base.BaseFragment;

import java.util.ArrayList;

public class FragmentAdapter2 extends FragmentStateAdapter {

    private ArrayList<BaseFragment> fragments;

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    /**
     * The list must not be null, since getItemCount reads its size directly.
     */
    protected FragmentAdapter2(@NonNull Fragment fragment, ArrayList<BaseFragment> fragments) {
        super(fragment);
        this.fragments = fragments;
    }

}
