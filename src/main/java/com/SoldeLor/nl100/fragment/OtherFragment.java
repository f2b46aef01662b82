/*
 * Shows eight utility tiles, such as DTC lookup, dictionary, playback and feedback, in the same
 * grid layout the OBD screen uses, and opens the chosen one. The grid is found during
 * onCreateView. onActivityCreated then fills it through FragmentAdapter and installs a click
 * handler that first drops the VCI Wi-Fi link when needed and then branches on position. onPause
 * closes the progress dialog that handler may show. Tile order in the list and the switch cases
 * are matched by position.
 */
package com.SoldeLor.nl100.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.BaseActivity;
import com.SoldeLor.nl100.activity.CarInquireActivity;
import com.SoldeLor.nl100.activity.DTCQueryActivity;
import com.SoldeLor.nl100.activity.DataManageActivity;
import com.SoldeLor.nl100.activity.DictionaryNetActivity;
import com.SoldeLor.nl100.activity.FeedbackActivity;
import com.SoldeLor.nl100.activity.PlaybackHomeActivity;
import com.SoldeLor.nl100.activity.ReportActivity;
import com.SoldeLor.nl100.adapter.FragmentAdapter;
import com.SoldeLor.nl100.bean.CommonBean;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class OtherFragment extends Fragment {
    private GridView mGv;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the OBD fragment layout, so the grid id is gv_obd_fragment here as well.
        View view = inflater.inflate(R.layout.fragment_obd, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mGv = view.findViewById(R.id.gv_obd_fragment);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each list index equals the position handled in the switch below.
        List<CommonBean> mList = new ArrayList<>();
        mList.add(new CommonBean(getString(R.string.dtc_query), R.mipmap.oth_ico_dtc));
        mList.add(new CommonBean(getString(R.string.app_store), R.mipmap.oth_ico_app));
        mList.add(new CommonBean(getString(R.string.vin_query), R.mipmap.res_ico_gea_0000_res_ico_vehicle_query));
        mList.add(new CommonBean(getString(R.string.dictionary), R.mipmap.oth_ico_dic));
        mList.add(new CommonBean(getString(R.string.data_playback), R.mipmap.res_ico_gea_0008_res_ico_dataplayback));
        mList.add(new CommonBean(getString(R.string.data_manage), R.mipmap.res_ico_gea_0009_res_ico_data_manege));
        mList.add(new CommonBean(getString(R.string.feedback), R.mipmap.icon_feedback));
        mList.add(new CommonBean(getString(R.string.report_pdf_title), R.mipmap.icon_report));
        mGv.setAdapter(new FragmentAdapter(getActivity(),mList));
        mGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getActivity returns null once the fragment is detached; in that case the
                // disconnect block is skipped.
                BaseActivity activity = (BaseActivity) getActivity();
                // This runs for every tile before the switch. When LINK_TYPE is 1 and
                // isOnVciWifi() is true, it shows the progress dialog, drops Wi-Fi, clears the
                // Bluetooth flag and blocks the UI thread for 300 ms. onPause dismisses the
                // dialog.
                if (Config.LINK_TYPE == 1 && NetworkUtils.isOnVciWifi()){
                    if (activity!=null){
                        activity.showDialog();
                        activity.disConnectWifi();
                        RunEnvironmentSetting.bluetoothConnection = false;
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                switch (position){
                    case 0:{
                        startActivity(new Intent(getActivity(), DTCQueryActivity.class));
                        break;
                    }case 1:{
                        // The app store tile calls AppFileUtil.checkBaseData instead of starting
                        // an activity here.
                        AppFileUtil.checkBaseData(getActivity());
                        break;
                    }case 2:{
                        startActivity(new Intent(getActivity(), CarInquireActivity.class));
                        break;
                    }case 3:{
                        startActivity(new Intent(getActivity(), DictionaryNetActivity.class));
                        break;
                    }case 4:{
                        startActivity(new Intent(getActivity(), PlaybackHomeActivity.class));
                        break;
                    }case 5:{
                        startActivity(new Intent(getActivity(), DataManageActivity.class));
                        break;
                    }case 6: {
                        startActivity(new Intent(getActivity(), FeedbackActivity.class));
                        break;
                    }case 7: {
                        // Opens the same ReportActivity as the OBD screen's report review tile.
                        startActivity(new Intent(getActivity(), ReportActivity.class));
                        break;
                    }
                }
            }
        });
    }
    /**
     * Mirrors the LINK_TYPE check in the click handler, so the dialog is dismissed only in the
     * configuration that can show it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(Config.LINK_TYPE == 1){
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity!=null){
                activity.dismissDialog();
            }
        }
    }
}
