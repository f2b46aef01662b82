/*
 * Turns the list of NewQuickScan passed under STATE_DATA into name and value rows. The name is the
 * system name with each "@@" replaced by a space. The value is the system's value followed by one
 * line per trouble code, giving its id and description.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.CommonAdapter;
import com.SoldeLor.nl100.entity.DtcCode;
import com.SoldeLor.nl100.entity.NewQuickScan;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-scan result: each system with its value and trouble codes. Back just closes it.
 */
public class QuickTestLookActivity extends BaseActivity {
    /**
     * Intent extra key; the sender passes a Serializable List of NewQuickScan under it.
     */
    public static String STATE_DATA = "state_data";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_list);
        mTitle.tvTitle.setText(R.string.dia_toolbar_quick_scan);
        // The title's back arrow only finishes this screen; nothing is sent to the diagnosis
        // engine.
        mTitle.ivBack.setOnClickListener(v -> finish());
        List<NewQuickScan> systems = (List<NewQuickScan>) getIntent().getSerializableExtra(STATE_DATA);
        List<String[]> rows = new ArrayList<>();
        if (systems != null) {
            for (NewQuickScan system : systems) {
                StringBuilder value = new StringBuilder(system.value == null ? "" : system.value);
                if (system.dtcs != null) {
                    for (DtcCode dtc : system.dtcs) {
                        // For the value "Fault" and one code P0300 described as "Misfire", the
                        // value cell reads "Fault" and then "P0300 Misfire" on the next line; a
                        // null value starts the cell empty.
                        value.append('\n').append(dtc.Key_dtcid).append(' ').append(dtc.Key_dtcdesc);
                    }
                }
                rows.add(new String[]{system.sysName.replace("@@", " "), value.toString()});
            }
        }
        ((ListView) findViewById(R.id.lv_list)).setAdapter(
                new CommonAdapter<String[]>(this, R.layout.item_name_value, rows) {
                    @Override
                    public void convert(ViewHolder holder, String[] item, int position) {
                        ((TextView) holder.getView(R.id.tv_item_name)).setText(item[0]);
                        ((TextView) holder.getView(R.id.tv_item_value)).setText(item[1]);
                    }
                });
    }
}
