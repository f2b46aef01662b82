package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.utils.UpdateHelper;

public class UpdateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first; the button checks for a new version.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		findViewById(R.id.btn_check_update).setOnClickListener(v -> UpdateHelper.checkUpdate(this, true));
	}

}
