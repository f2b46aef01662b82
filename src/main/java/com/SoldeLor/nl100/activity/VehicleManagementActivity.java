/*
 * Hosts AppFragment in the screen's container under the vehicle-management title.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.fragment.AppFragment;

/**
 * Vehicle management: the installed vehicle software (AppFragment), to select and delete.
 */
public class VehicleManagementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_management);
        mTitle.tvTitle.setText(R.string.vehicle_management);
        // Adds the fragment only on first creation. After a recreation the fragment manager
        // restores the earlier AppFragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_vehicle_management, new AppFragment()).commit();
        }
    }
}
