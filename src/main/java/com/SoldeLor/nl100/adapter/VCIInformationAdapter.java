package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.entity.VCIInformation;

import java.util.List;

/**
 * Rows of the system info page: name on the left, value on the right.
 */
public class VCIInformationAdapter extends CommonAdapter<VCIInformation> {

    public VCIInformationAdapter(Context context, int layoutId, List<VCIInformation> datas) {
        super(context, layoutId, datas);
    }

    @Override
    public void convert(ViewHolder holder, VCIInformation item, int position) {
        ((TextView) holder.getView(R.id.tv_vciinfo_name)).setText(item.leftName);
        ((TextView) holder.getView(R.id.tv_vciinfo_value)).setText(item.rightValue);
    }
}
