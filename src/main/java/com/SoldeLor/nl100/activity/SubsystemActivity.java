/*
 * Lists the subsystem ids handed in by the caller and, when one is tapped, selects that ECU on a
 * background thread and then opens the activity ActivityUtil returns for the requested action.
 * actStart packs the ids under "data" and the action type under "action"; onCreate and the click
 * handler read them back, with action defaulting to 1. When the screen is finishing, onDestroy
 * sends an item to the diagnosis side through sendDataToDiagnose.
 */
package com.SoldeLor.nl100.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.SubSystemAdapter;
import com.SoldeLor.nl100.command.linklayer.BasicDiagnosticUnitObd;
import com.SoldeLor.nl100.utils.ActivityUtil;
import com.SoldeLor.nl100.utils.LogUtil;

import java.util.ArrayList;

public class SubsystemActivity extends BaseActivity {
    private static String TAG = "SubsystemActivity";
    private ListView mLv;
    private ArrayList<Integer> subsystemIds = new ArrayList<>();
    private SubSystemAdapter adapter;

    /**
     * Only what == 2 is handled, and then only by logging the protocolId from the message data.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Bundle data = msg.getData();
                    int protocolId = data.getInt("protocolId");
                    data.getInt("status");
                    LogUtil.dt(TAG, "protocolId:" + protocolId);
                    break;
                default:
                    break;
            }
        }
    };

    public static void actStart(Context context, int type, ArrayList<Integer> data) {
        Intent intent = new Intent(context, SubsystemActivity.class);
        intent.putIntegerArrayListExtra("data", data);
        intent.putExtra("action",type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the language-list layout; its ListView shows the subsystems here.
        setContentView(R.layout.activity_language);
        mTitle.tvTitle.setText(R.string.system_selection);

        mLv = findViewById(R.id.lv_language_activity);

        // The intent must carry "data" as actStart sets it; without it addAll gets null and
        // throws.
        ArrayList<Integer> data = getIntent().getIntegerArrayListExtra("data");
        subsystemIds.addAll(data);
        adapter = new SubSystemAdapter(this, subsystemIds);
        mLv.setAdapter(adapter);

        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                //通信命令，选择其中某个子系统
                new Thread() {
                    @Override
                    public void run() {
                        // Runs off the main thread; the next activity is started only after the
                        // selection call returns, and it receives the id and the total count.
                        BasicDiagnosticUnitObd.GetInstance().Select_ECU_ID(subsystemIds.get(position), subsystemIds.size());
                        Intent intent = new Intent(SubsystemActivity.this, ActivityUtil.getActivity(getIntent().getIntExtra("action", 1)));
                        startActivity(intent);
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the list ends the OBD-II session ('c' closes it, see OriginalState where 50).
        if (isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putByte("ITEM", (byte) 'c');
            sendDataToDiagnose(50, bundle);
        }
    }
}
