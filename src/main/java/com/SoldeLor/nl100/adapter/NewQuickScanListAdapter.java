/*
 * Shows quick-scan results in a RecyclerView, one row per NewQuickScan with a system name and its
 * value. Rows are inflated once per holder and refilled in bindData, which trims the stored name
 * down to its first non-empty "@@" piece. A click listener, if set, receives the row's current
 * layout position. setDatas swaps the backing list and redraws every row.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.entity.NewQuickScan;
import com.SoldeLor.nl100.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NewQuickScanListAdapter extends RecyclerView.Adapter<NewQuickScanListAdapter.MyViewHolder> {

    /* UI上下文 */
    private Context mContext;
    /* 数据适配器 */
    private List<NewQuickScan> mDatas;

    private LayoutInflater inflater;

    /**
     * 构造
     *
     * @param ctx UI上下文
     */
    public NewQuickScanListAdapter(Context ctx, List<NewQuickScan> list) {
        this.mContext = ctx;
        this.mDatas = list;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /* Item视图 */
        View view = inflater.inflate(R.layout.item_new_quick_scan, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        /* 填充数据填充 */
        bindData(holder, position);
    }

    @Override
    public int getItemCount() {
        /* 返回数据长度 */
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * 填充数据
     *
     * @param holder   控件holder
     * @param position 获取数据源的下标
     */
    private void bindData(final MyViewHolder holder, int position) {
        /* 获取item数据 */
        NewQuickScan item = mDatas.get(position);
        /* 数据赋值 */
        String[] data = item.sysName.split("@@");
        // Splitting "@@Engine@@ECM" gives an empty first piece, so empty pieces are dropped and
        // the row shows "Engine"; a name with no non-empty piece leaves this list empty, and
        // get(0) below throws.
        List<String> strings = new ArrayList<>();
        for (String s : data) {
            if (!StringUtils.isEmpty(s)){
                strings.add(s);
            }
        }
        holder.mName.setText(strings.get(0));
        holder.mValue.setText(item.value);

        // The listener is attached only if one was set before this row was bound, so calling
        // setOnItemClickListener later affects only rows bound afterwards.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it stays right after rows move
                    // without a rebind.
                    mOnItemClickListener.onItemClick(view, holder.getLayoutPosition());
                }
            });
        }
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mName = null;
        TextView mValue = null;

        MyViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.tv_diagnosis_new_quick_scan_name);
            // Left alignment is forced in code for the name, overriding whatever gravity the
            // layout gives it.
            mName.setGravity(Gravity.LEFT);

            mValue = view.findViewById(R.id.tv_diagnosis_new_quick_scan_value);
        }
    }


    /**
     * 监听 interface
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private NewQuickScanListAdapter.OnItemClickListener mOnItemClickListener;

    /**
     * 监听赋值
     *
     * @param listener 实例
     */
    public void setOnItemClickListener(NewQuickScanListAdapter.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * 重新匹配数据
     *
     * @param list 需要填入的数据源
     */
    public void setDatas(List<NewQuickScan> list) {
        // A null list becomes an empty one, so getItemCount and bindData work on a real list after
        // this call.
        this.mDatas = list == null ? new ArrayList<NewQuickScan>() : list;
        notifyDataSetChanged();
    }
}
