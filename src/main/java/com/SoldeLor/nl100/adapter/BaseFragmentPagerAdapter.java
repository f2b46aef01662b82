/*
 * Pager adapter over a list of fragments and a separate list of titles. Callers replace the pages
 * by clearing and re-adding fragments, and the titles with setNotifyTile. Each change calls
 * notifyDataSetChanged.
 */
package com.SoldeLor.nl100.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages with titles whose fragments can be replaced as a whole (a search rebuilds them). Pages
 * are not reused by position, so replaced fragments are created again.
 */
public class BaseFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public BaseFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        // With this behavior only the current page reaches the resumed state; the other attached
        // pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragments.addAll(fragments);
    }

    public void setNotifyTile(List<String> titles) {
        mTitles.clear();
        mTitles.addAll(titles);
        notifyDataSetChanged();
    }

    public void removeAllFragment() {
        mFragments.clear();
        notifyDataSetChanged();
    }

    public void addFragments(ArrayList<Fragment> fragments) {
        mFragments.addAll(fragments);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop every page on each notifyDataSetChanged and call
        // getItem again, so fragments from the new list appear.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There may be fewer titles than fragments. Pages past the end get an empty title; for
        // example, 3 fragments with 2 titles leave page 2 untitled.
        return position < mTitles.size() ? mTitles.get(position) : "";
    }
}
