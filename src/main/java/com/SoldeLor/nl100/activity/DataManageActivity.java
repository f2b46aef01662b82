/*
 * Builds a two-page ViewPager holding an ImageFragment and a VideoFragment and links it to the
 * TabLayout, whose tab labels come from the titles given to the adapter.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.BaseFragmentPagerAdapter;
import com.SoldeLor.nl100.fragment.ImageFragment;
import com.SoldeLor.nl100.fragment.VideoFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data management: the saved pictures and the saved videos, one tab each.
 */
public class DataManageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_manage);
        mTitle.tvTitle.setText(R.string.data_manage);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new ImageFragment());
        fragments.add(new VideoFragment());
        BaseFragmentPagerAdapter adapter = new BaseFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        // The titles are given in the same order as the fragments, images first and videos second,
        // so reordering one list means reordering the other.
        adapter.setNotifyTile(Arrays.asList(getString(R.string.store_images), getString(R.string.store_videos)));
        ViewPager viewPager = findViewById(R.id.vp_data_manage);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tl_data_manage)).setupWithViewPager(viewPager);
    }
}
