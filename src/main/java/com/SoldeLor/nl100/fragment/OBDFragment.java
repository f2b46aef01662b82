/*
 * Shows twelve OBD function tiles in a grid and starts the chosen function. onCreateView inflates
 * the layout and finds the grid; onActivityCreated then builds the label-and-icon list, attaches
 * it through FragmentAdapter and installs the click handler, so the grid must exist before the
 * list is built. The handler maps the tile position to an action. Positions 0 to 10 first pass
 * CheckRequestLocation and then call ProtocolUtil.checkProtocol with a function code, while
 * position 11 opens ReportActivity directly. The list order and the switch cases are matched by
 * position, so inserting or moving a tile means renumbering both.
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
import com.SoldeLor.nl100.activity.ReportActivity;
import com.SoldeLor.nl100.adapter.FragmentAdapter;
import com.SoldeLor.nl100.bean.CommonBean;
import com.SoldeLor.nl100.utils.CheckRequestLocation;
import com.SoldeLor.nl100.utils.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

public class OBDFragment extends Fragment {
    /**
     * Assigned in initView during onCreateView and filled in onActivityCreated.
     */
    private GridView mGv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
        // A fresh list is built each time onActivityCreated runs. An item's index here is the
        // position that onItemClick receives.
        List<CommonBean> mList = new ArrayList<>();
        mList.add(new CommonBean(getString(R.string.read_dtc), R.mipmap.res_ico_obd));
        mList.add(new CommonBean(getString(R.string.clear_code), R.mipmap.icon_clear));
        mList.add(new CommonBean(getString(R.string.live_data), R.mipmap.icon_live));
        mList.add(new CommonBean(getString(R.string.freeze_frame), R.mipmap.res_ico_gea_0006_res_ico_freeze_frame));
        mList.add(new CommonBean(getString(R.string.smog_check), R.mipmap.res_ico_gea_0001_res_ico_smog_check));
        mList.add(new CommonBean(getString(R.string.o2_sensor), R.mipmap.res_ico_gea_0002_res_ico_o2_seson));
        mList.add(new CommonBean(getString(R.string.mode_6), R.mipmap.res_ico_gea_0003_res_ico_mode6));
        mList.add(new CommonBean(getString(R.string.mil_status), R.mipmap.res_ico_gea_0004_res_ico_mil));
        mList.add(new CommonBean(getString(R.string.vehicle_info), R.mipmap.res_ico_gea_0000_res_ico_vehicle_info));
        mList.add(new CommonBean(getString(R.string.battery_test), R.mipmap.res_ico_gea_0010_res_ico_battery_test));
        mList.add(new CommonBean(getString(R.string.quick_scan), R.mipmap.icon_report_center));
        mList.add(new CommonBean(getString(R.string.report_review), R.mipmap.icon_report));
        mGv.setAdapter(new FragmentAdapter(getActivity(), mList));
        mGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The second argument of checkProtocol selects the diagnostic function
                switch (position) {
                    // The codes do not follow tile order. Position 1, clear code, passes 11 and
                    // position 4, smog check, passes 2, so any change must keep each label paired
                    // with its code.
                    case 0: {
                        // When the location check returns false, the tap does nothing more here.
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 1);
                        }
                        break;
                    }
                    case 1: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 11);
                        }
                        break;
                    }
                    case 2: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 3);
                        }
                        break;
                    }
                    case 3: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 5);
                        }
                        break;
                    }
                    case 4: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 2);
                        }
                        break;
                    }
                    case 5: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 7);
                        }
                        break;
                    }
                    case 6: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 4);
                        }
                        break;
                    }
                    case 7: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 8);
                        }
                        break;
                    }
                    case 8: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 9);
                        }
                        break;
                    }
                    case 9: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 6);
                        }
                        break;
                    }
                    case 10: {
                        if (CheckRequestLocation.checkRequestLocation(getActivity())) {
                            ProtocolUtil.checkProtocol(getActivity(), 10);
                        }
                        break;
                    }
                    // Report review needs neither the location check nor a protocol check.
                    case 11: {
                        startActivity(new Intent(getActivity(), ReportActivity.class));
                        break;
                    }
                }
            }
        });
    }
}
