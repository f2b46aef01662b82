/*
 * Replaces each store tab's default view with a centred TextView holding the tab's own title. It
 * switches that view between a 14sp plain style and a 16sp bold style. setCustomViews must run
 * before changeTabSelect or changeTabNormal has any effect, because both act only on a TextView
 * custom view. The caller is expected to call them from its tab-selection listener.
 */
package com.SoldeLor.nl100.utils;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.SoldeLor.nl100.net.response.SoftResponse;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Store tabs: each tab shows its category title in a text view, the selected one larger and bold,
 * with the indicator as wide as the title.
 */
public class TabLayoutAnimUtils {
    private static final float TEXT_NORMAL = 14f;
    private static final float TEXT_SELECTED = 16f;
    private final Activity mActivity;
    private final TabLayout mTabLayout;
    private final List<SoftResponse.DataBean> mData;

    public TabLayoutAnimUtils(Activity activity, TabLayout tabLayout, List<SoftResponse.DataBean> data) {
        mActivity = activity;
        mTabLayout = tabLayout;
        mData = data;
    }

    /**
     * This acts on the layout passed in, not the stored one. false sizes the indicator to the
     * tab's content instead of the full tab width.
     */
    public void changeTabIndicatorWidth(TabLayout tabLayout) {
        tabLayout.setTabIndicatorFullWidth(false);
    }

    public void setCustomViews() {
        // The loop runs to the smaller of tab count and data size. With 5 tabs and 3 items, tabs 0
        // to 2 are restyled and tabs 3 and 4 keep their default view.
        for (int i = 0; i < mTabLayout.getTabCount() && i < mData.size(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            TextView tv = new TextView(mActivity);
            tv.setGravity(Gravity.CENTER);
            // The text comes from the tab itself; the data list only bounds the loop.
            tv.setText(tab.getText());
            tab.setCustomView(tv);
            if (tab.isSelected()) {
                changeTabSelect(tab);
            } else {
                changeTabNormal(tab);
            }
        }
    }

    public void changeTabSelect(TabLayout.Tab tab) {
        // A tab without a TextView custom view, as before setCustomViews, is left unchanged.
        if (tab.getCustomView() instanceof TextView) {
            TextView tv = (TextView) tab.getCustomView();
            tv.setTextSize(TEXT_SELECTED);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public void changeTabNormal(TabLayout.Tab tab) {
        if (tab.getCustomView() instanceof TextView) {
            TextView tv = (TextView) tab.getCustomView();
            tv.setTextSize(TEXT_NORMAL);
            tv.setTypeface(Typeface.DEFAULT);
        }
    }
}
