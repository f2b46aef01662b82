/*
 * Displays the activity_user_guide layout after BaseActivity's own onCreate setup, with no other
 * behavior.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import com.SoldeLor.nl100.R;

public class UserGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
	}

}
