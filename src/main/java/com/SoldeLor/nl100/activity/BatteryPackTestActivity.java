/*
 * Shows the battery pack rows that the diagnosis engine left in BasicDiagnosticUnitObd. onCreate
 * takes the JSON object from getRows, turns its Key_rows array into BatteryPackBean items with
 * Gson and hands them to BatteryPackTestAdapter. Before that, findExtremes scans the list once for
 * the highest and lowest cell voltage and temperature, which the getters return; each pair stays 0
 * when no row of that kind parses.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.BatteryPackTestAdapter;
import com.SoldeLor.nl100.adapter.BatteryPackTestAdapter.BatteryPackBean;
import com.SoldeLor.nl100.command.linklayer.BasicDiagnosticUnitObd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Battery pack of the ECU chosen in SubsystemActivity: cell voltages (pid 1) and temperatures
 * (pid 2) under title rows (pid 3), as the engine sent them.
 */
public class BatteryPackTestActivity extends BaseActivity implements DiagnoseInter {
    /**
     * Extremes of the pid 1 (voltage) and pid 2 (temperature) rows; 0 until findExtremes meets a
     * parsable row of that kind.
     */
    private float maxVoltage, minVoltage, maxTemp, minTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_pack_test);
        mTitle.tvTitle.setText(R.string.battery_test);
        List<BatteryPackBean> list = new ArrayList<>();
        // Without rows or without a Key_rows array, the title keeps the battery_test text and the
        // list stays empty.
        JSONObject rows = BasicDiagnosticUnitObd.GetInstance().getRows();
        if (rows != null && rows.optJSONArray("Key_rows") != null) {
            mTitle.tvTitle.setText(rows.optString("Key_strtitle"));
            list = new Gson().fromJson(rows.optJSONArray("Key_rows").toString(),
                    new TypeToken<List<BatteryPackBean>>() { }.getType());
        }
        findExtremes(list);
        RecyclerView recyclerView = findViewById(R.id.rv_battery_pack_test);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BatteryPackTestAdapter(this, list));
    }

    /**
     * The two flags mark whether a kind has had its first value, so that value sets both max and
     * min instead of being compared with the starting 0. For example, voltages 3.2, 3.5 and 3.1
     * give max 3.5 and min 3.1, where comparing with 0 would leave min at 0.
     */
    private void findExtremes(List<BatteryPackBean> list) {
        boolean voltage = false, temp = false;
        for (BatteryPackBean bean : list) {
            float value;
            // A null or non-numeric value, such as on a title row, throws here and the row is
            // skipped, so it never moves the extremes.
            try {
                value = Float.parseFloat(bean.getValue());
            } catch (Exception e) {
                continue;
            }
            if (bean.getPid() == 1) {
                maxVoltage = voltage ? Math.max(maxVoltage, value) : value;
                minVoltage = voltage ? Math.min(minVoltage, value) : value;
                voltage = true;
            } else if (bean.getPid() == 2) {
                maxTemp = temp ? Math.max(maxTemp, value) : value;
                minTemp = temp ? Math.min(minTemp, value) : value;
                temp = true;
            }
        }
    }

    public float getMaxVoltage() {
        return maxVoltage;
    }

    public float getMinVoltage() {
        return minVoltage;
    }

    public float getMaxTemp() {
        return maxTemp;
    }

    public float getMinTemp() {
        return minTemp;
    }
}
