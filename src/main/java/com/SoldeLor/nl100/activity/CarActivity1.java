/*
 * Opens a sub-menu for one SoftwareBean. actStart puts the bean in the intent as a Serializable,
 * and onCreate reads it back, titles the screen with its name through LangUtils and shows a
 * BrandFragment built from the bean's jsonMenu in fl_car1.
 */
package com.SoldeLor.nl100.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.fragment.BrandFragment;
import com.SoldeLor.nl100.utils.LangUtils;

/**
 * Sub-menu of a vehicle entry that has its own menu file (jsonMenu): the installed vehicles of
 * that file, grouped in tabs as on the home pages.
 */
public class CarActivity1 extends BaseActivity {
    private static final String EXTRA_SOFTWARE = "software";

    public static void actStart(Activity activity, RootBean.MenuBean.SoftwareBean softwareBean) {
        Intent intent = new Intent(activity, CarActivity1.class);
        intent.putExtra(EXTRA_SOFTWARE, softwareBean);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car1);
        RootBean.MenuBean.SoftwareBean softwareBean =
                (RootBean.MenuBean.SoftwareBean) getIntent().getSerializableExtra(EXTRA_SOFTWARE);
        mTitle.tvTitle.setText(LangUtils.getlangUI(softwareBean.getName()));
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier BrandFragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_car1, BrandFragment.getInstance(0, softwareBean.getJsonMenu()))
                    .commit();
        }
    }
}
