/*
 * Shows video files as rows of thumbnails, each with a check box, for opening or bulk selection.
 * The checked state is kept by position in the static isSelected map, so it is shared by every
 * instance and reset whenever a new adapter is built. The static VideoFragment.isLongPressed flag
 * decides whether rows are in selection mode. A long press switches that flag on and shows the
 * bottom bar; after that, taps and check boxes toggle entries, and each change reports the checked
 * count through the listener. Outside that mode a tap opens the player at the tapped position.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.VideoSurfaceActivity;
import com.SoldeLor.nl100.fragment.VideoFragment;
import com.SoldeLor.nl100.utils.LogUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoManageAdapter extends CommonAdapter {
    private List<String> datas;
    private static HashMap<Integer, Boolean> isSelected ;
    /**
     * Holds the last check box bound at each position, which the show and hide methods walk by
     * index.
     */
    private Map<Integer, CheckBox> checkBoxs = null;
    private ViewGroup bottomTable;
    private Context mContext;

    private OnCheckedNumChangeListener mListener;
    public void setOnCheckedNumChangeListener(OnCheckedNumChangeListener listener){
        mListener = listener;
    }

    /**
     * 构造器
     *
     * @param context 上下文
     * @param layoutRes 布局
     * @param datas 数据
     * @param bottomTable 删除
     */
    public VideoManageAdapter(Context context, int layoutRes, List<String> datas, ViewGroup bottomTable) {
        super(context, layoutRes, datas);
        this.datas = datas;
        this.bottomTable = bottomTable;
        this.mContext = context;
        initData();

    }

    /**
     * 初始化数据
     */

    private void initData() {
        // The map is created once and afterwards only cleared, so callers holding it from
        // getIsSelected keep seeing the same object.
        if (isSelected == null) {
            isSelected = new HashMap<Integer, Boolean>();
        }else{
            isSelected.clear();
        }

        if (checkBoxs == null) {
            checkBoxs = new HashMap<Integer, CheckBox>();
        }else{
            checkBoxs.clear();
        }

        for (int i = 0; i < datas.size(); i++) {
            isSelected.put(i, false);
        }
    }

    @Override
    public void convert(CommonAdapter.ViewHolder holder, Object item, int position) {
        ImageView imageView = holder.getView(R.id.image_video_manage);
        CheckBox checkBox = holder.getView(R.id.chb_select_video);
        TextView textView = holder.getView(R.id.tv_show_video_duration);
        checkBox.setTag(position);
        // Registered by position so dataManagementShowAllView can reach boxes already on screen
        // without a redraw.
        checkBoxs.put((Integer) checkBox.getTag(), checkBox);

        LogUtil.d("item==" + item);

        // Any failure while preparing the file is only logged, so the thumbnail below still loads.
        // The player is released either way.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(item.toString());
            player.prepare();
        }catch (Exception e){
            e.printStackTrace();

        } finally {
            player.release();
        }
        // Glide loads the thumbnail straight from the file path.
        Glide.with(mContext).load(item.toString()).into(imageView);
        if (VideoFragment.isLongPressed) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        // Restored before the listener is reattached; the shared listener left on a reused box
        // fires here with the new position tag and writes back the value just read.
        checkBox.setChecked( isSelected.get( position ) );

        //注意，要给checkBox加上点击监听事件
        checkBox.setOnCheckedChangeListener(checkBoxChange);

        imageView.setOnLongClickListener( imageLongClick );

        imageView.setOnClickListener(new ImageClick(position));
    }


    //图片点击监听事件
    class ImageClick implements View.OnClickListener {
        private int pos;

        public ImageClick(int position) {
            pos = position;
        }

        @Override
        public void onClick(View v) {
            if (!VideoFragment.isLongPressed) {
                Intent intent = new Intent();
                intent.setClass( mContext, VideoSurfaceActivity.class );
                intent.putExtra( VideoSurfaceActivity.VideoPathKey_POI, pos );
                // The cast needs the list given to the constructor to be an ArrayList, since the
                // player receives the whole list plus the tapped index.
                intent.putStringArrayListExtra( VideoSurfaceActivity.VideoPathKey_DATA, (ArrayList<String>) datas );
                mContext.startActivity( intent );
            } else {
                if (!isSelected.containsKey(pos)){
                    return;
                }
                // Flips the flag: a stored false yields true and a stored true yields false;
                // positions missing from the map were skipped above.
                isSelected.put(pos, Boolean.FALSE.equals(isSelected.get(pos)));
                setCheckedNum();
                notifyDataSetChanged();
            }
        }
    }

    //复选框的监听事件
    private CompoundButton.OnCheckedChangeListener checkBoxChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag was set in convert, so this is the position the box shows now.
            int pos = (int) buttonView.getTag();
            LogUtil.d("pos==" + pos);
            isSelected.put( pos, isChecked );
            setCheckedNum();
        }
    };

    public interface OnCheckedNumChangeListener {
        void onCheckedNumChange(int num);
    }

    /**
     * 长按监听
     */
    private View.OnLongClickListener imageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            VideoFragment.isLongPressed = true;
            dataManagementShowAllView();
            bottomTable.setVisibility(View.VISIBLE);
            // Returning false leaves the long press unconsumed, so the framework may still deliver
            // a click, which by then runs in selection mode and toggles that item.
            return false;
        }
    };

    /**
     * 显示所有复选框
     */
    public void dataManagementShowAllView() {
        // Only boxes already bound are shown here; rows bound later get their visibility from
        // isLongPressed in convert.
        for (int i = 0; i < checkBoxs.size(); i++) {
            checkBoxs.get(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏所有复选框
     */
    public void dataManagementGONEAllView() {
        for (int i = 0; i < checkBoxs.size(); i++) {
            checkBoxs.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * 全选
     */
    public void allSelectCheckItem() {

        // Only the map and the count change; visible check boxes keep their drawn state until rows
        // are bound again.
        for (int i = 0; i < isSelected.size(); i++) {
            isSelected.put( i, true );
        }
        setCheckedNum();
    }

    /**
     * 全不选
     */
    public void allUnSelectCheckItem() {

        for (int i = 0; i < isSelected.size(); i++) {
            isSelected.put( i, false );
        }
        setCheckedNum();
    }

    /**
     * 选中数量改变
     */
    private void setCheckedNum() {
        if (mListener == null) {
            return;
        }
        int num = 0;
        int size = isSelected.size();
        for (int i = 0; i < size; i++) {
            // Counts true values over positions 0..size-1, which initData filled for every item;
            // with three of five true, the listener receives 3.
            if (isSelected.get(i)) {
                num++;
            }
        }
        mListener.onCheckedNumChange(num);
    }

    /**
     * Returns the shared static map itself, so callers see later changes made through any
     * instance.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }
}
