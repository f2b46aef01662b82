/*
 * Takes the rows held by BasicDiagnosticUnitObd, turns their "Key_rows" JSON array into ImBean
 * items with Gson, and lists them through ImAdapter.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.ImAdapter;
import com.SoldeLor.nl100.bean.ImBean;
import com.SoldeLor.nl100.command.linklayer.BasicDiagnosticUnitObd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * I/M readiness (smog check) of the ECU chosen in SubsystemActivity, as the engine sent it.
 */
public class SmogCheckActivity extends BaseActivity implements DiagnoseInter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smog_check);
        mTitle.tvTitle.setText(R.string.smog_check);
        List<ImBean> list = new ArrayList<>();
        JSONObject rows = BasicDiagnosticUnitObd.GetInstance().getRows();
        // Without rows or a "Key_rows" array, the default title stays and the adapter gets an
        // empty list rather than null.
        if (rows != null && rows.optJSONArray("Key_rows") != null) {
            // When data is present, the engine's own title replaces the string resource set above.
            mTitle.tvTitle.setText(rows.optString("Key_strtitle"));
            list = new Gson().fromJson(rows.optJSONArray("Key_rows").toString(),
                    new TypeToken<List<ImBean>>() { }.getType());
        }
        ((ListView) findViewById(R.id.lv_smog_check)).setAdapter(new ImAdapter(this, list));
    }
}
