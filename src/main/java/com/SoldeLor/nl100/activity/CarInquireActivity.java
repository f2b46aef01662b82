package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.SoldeLor.nl100.R;

import java.util.Calendar;

/**
 * VIN query: splits a 17-character VIN into maker code, vehicle description and serial part, and
 * reads the model year from its tenth character.
 */
public class CarInquireActivity extends BaseActivity {
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_query);
        mTitle.tvTitle.setText(R.string.vin_query);
        final EditText etVin = findViewById(R.id.et_query);
        etVin.setHint(R.string.store_vin_hint);
        final TextView tvResult = findViewById(R.id.tv_query_result);
        findViewById(R.id.btn_query).setOnClickListener(v -> {
            String vin = etVin.getText().toString().trim().toUpperCase();
            if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
                tvResult.setText(R.string.store_vin_invalid);
                return;
            }
            tvResult.setText(getString(R.string.store_vin_result, vin.substring(0, 3), vin.substring(3, 9),
                    vin.substring(9), modelYear(vin.charAt(9))));
        });
    }

    /**
     * The year code repeats every 30 years (A is 1980 and 2010); the latest year not after next
     * year is taken.
     */
    private static String modelYear(char code) {
        int index = YEAR_CODES.indexOf(code);
        if (index < 0) {
            return "?";
        }
        int year = 1980 + index;
        int latest = Calendar.getInstance().get(Calendar.YEAR) + 1;
        while (year + 30 <= latest) {
            year += 30;
        }
        return String.valueOf(year);
    }
}
