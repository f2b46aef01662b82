/*
 * Binds ReadDTC rows into the item_dtc layout. The status line and freeze-frame mark show only
 * when present.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.entity.ReadDTC;

import java.util.List;

/**
 * Trouble-code rows: code, description, status, and a freeze-frame mark.
 */
public class DTCAdapter extends CommonAdapter<ReadDTC> {

    public DTCAdapter(Context context, List<ReadDTC> datas) {
        super(context, R.layout.item_dtc, datas);
    }

    @Override
    public void convert(ViewHolder holder, ReadDTC item, int position) {
        ((TextView) holder.getView(R.id.tv_dtc_name)).setText(item.dtcName);
        ((TextView) holder.getView(R.id.tv_dtc_describe)).setText(item.dtcDescribe);
        TextView status = holder.getView(R.id.tv_dtc_status);
        status.setText(item.dtcStatus);
        // A null or empty status hides the line instead of leaving a blank gap.
        status.setVisibility(item.dtcStatus == null || item.dtcStatus.isEmpty() ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_dtc_freeze).setVisibility(item.bFlagFreezeDTC ? View.VISIBLE : View.GONE);
        // The layout has network and help views that this adapter never uses. They are hidden on
        // every bind, recycled rows included.
        holder.getView(R.id.tv_dtc_net).setVisibility(View.GONE);
        holder.getView(R.id.tv_dtc_help).setVisibility(View.GONE);
    }
}
