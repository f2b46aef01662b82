/*
 * Shows the activity_contact layout inside BaseActivity and adds no behaviour of its own.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import com.SoldeLor.nl100.R;

public class ContactActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
    }
}
