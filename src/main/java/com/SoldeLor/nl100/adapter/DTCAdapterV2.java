/*
 * Binds ReadDTCV2 rows into the shared item_dtc layout. Besides the old-format fields, it shows a
 * network button that opens DTCNetWorkActivity for the code and the current vehicle, and a help
 * label that changes to the note when tapped.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.DTCNetWorkActivity;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.ReadDTCV2;

import java.util.List;

/**
 * Trouble-code rows of the new format: as DTCAdapter, plus an online look-up of the code
 * (bNet) and a help text shown on tap (bHelp).
 */
public class DTCAdapterV2 extends CommonAdapter<ReadDTCV2> {

    public DTCAdapterV2(Context context, List<ReadDTCV2> datas) {
        super(context, R.layout.item_dtc, datas);
    }

    @Override
    public void convert(ViewHolder holder, final ReadDTCV2 item, int position) {
        ((TextView) holder.getView(R.id.tv_dtc_name)).setText(item.dtcName);
        ((TextView) holder.getView(R.id.tv_dtc_describe)).setText(item.dtcDescribe);
        TextView status = holder.getView(R.id.tv_dtc_status);
        status.setText(item.dtcStatus);
        status.setVisibility(item.dtcStatus == null || item.dtcStatus.isEmpty() ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_dtc_freeze).setVisibility(item.bFlagFreezeDTC ? View.VISIBLE : View.GONE);
        View net = holder.getView(R.id.tv_dtc_net);
        net.setVisibility(item.bNet ? View.VISIBLE : View.GONE);
        // The listener is set on every bind, so a recycled row's button always refers to its
        // current item.
        net.setOnClickListener(v -> {
            Intent intent = new Intent(ctx, DTCNetWorkActivity.class);
            intent.putExtra(DTCNetWorkActivity.UI_TYPE, DTCNetWorkActivity.TYPE_DTC);
            intent.putExtra(DTCNetWorkActivity.DTC_HTML_ID, item.dtcName);
            // The vehicle name is read when the button is tapped, not when the row is bound.
            intent.putExtra(DTCNetWorkActivity.DTC_HTML_VEHICLE, RunEnvironmentSetting.vehicleNameReality);
            ctx.startActivity(intent);
        });
        final TextView help = holder.getView(R.id.tv_dtc_help);
        help.setVisibility(item.bHelp ? View.VISIBLE : View.GONE);
        // The label is reset on every bind, because a recycled row may still show an earlier
        // item's note.
        help.setText(R.string.dtc_help);
        // A tap only replaces the text. The label returns only when the row is bound again.
        help.setOnClickListener(v -> help.setText(item.strHelpNote));
    }
}
