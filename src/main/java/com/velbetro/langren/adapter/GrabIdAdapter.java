/*
 * Backs a dialog list in which each row shows an icon, a name and a price from one shared
 * GrabDialogBean, plus a grab button whose image reflects a single selection. The rows come from
 * the bean's title_img table, and every row reads the same bean whatever its position. A tap on a
 * grab button reaches the registered OnGrabListener only while no row is selected.
 * setSelectedPosition records a choice and redraws every row so the button images update together.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.bean.GrabDialogBean;

/*
 * 抢身份弹框适配器
 */
public class GrabIdAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private GrabDialogBean bean = new GrabDialogBean();
    /**
     * Static, so every instance shares one selection and it outlives any single adapter. A value
     * of -1 means no row is selected yet.
     */
    private static int selectedPosition = -1;//记录选择的视图item

    public GrabIdAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Redraws only when the value changes, so setting the current selection again triggers no
     * rebind.
     */
    public void setSelectedPosition(int position){

        if (selectedPosition != position){
            selectedPosition = position;
            this.notifyDataSetChanged();
        }
    }

    public interface OnGrabListener {
        public void onGrab(GrabDialogBean bean, int position);
    }

    private OnGrabListener listener;

    public void setOnGrabListener(OnGrabListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One row per outer entry of title_img. Each entry holds a drawable id at [0] and a name
        // string at [1].
        return bean.getTitle_img().length;
    }

    @Override
    public Object getItem(int position) {
        return getBean(position);
    }

    /**
     * Ignores position and returns the single bean. Per-row data comes from indexing its arrays by
     * position.
     */
    public GrabDialogBean getBean(int position) {
        return bean;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setBean(GrabDialogBean bean) {
        this.bean = bean;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        GrabViewHolder holder;
        if (convertView == null) {

            holder = new GrabViewHolder();
            convertView = inflater.inflate(R.layout.dialog_grad_id_item, null, false);

            holder.ivGrabBtn = (ImageView) convertView.findViewById(R.id.img_grad_btn);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.img_id);
            holder.tvId = (TextView) convertView.findViewById(R.id.tv_id);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);

            convertView.setTag(holder);

        } else {
            holder = (GrabViewHolder) convertView.getTag();
        }


        holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, (Integer)getBean(position).getTitle_img()[position][0]));
        holder.tvId.setText((String) getBean(position).getTitle_img()[position][1]);
        holder.tvPrice.setText(getBean(position).getPrice());


        // Picks one of three button images from img_grab: index 2 for the selected row, 1 for
        // every row while none is selected, and 0 for the other rows once one is chosen. With the
        // selection at 1, row 1 shows [2] and rows 0 and 2 show [0].
        if (selectedPosition == position) {
            holder.ivGrabBtn.setImageDrawable(ContextCompat.getDrawable(context, getBean(position).getImg_grab()[2]));
        } else if (selectedPosition == -1){
            holder.ivGrabBtn.setImageDrawable(ContextCompat.getDrawable(context, getBean(position).getImg_grab()[1]));
        }else{
            holder.ivGrabBtn.setImageDrawable(ContextCompat.getDrawable(context, getBean(position).getImg_grab()[0]));
        }


        holder.ivGrabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grabbing works only before any selection exists. The listener is called without
                // a null check, so setOnGrabListener must have been called before a tap.
                if (selectedPosition == -1){
                    listener.onGrab(getBean(position),position);
                }
            }
        });

        return convertView;
    }

    private class GrabViewHolder {
        ImageView ivIcon;
        ImageView ivGrabBtn;//抢阵营图标和样式
        TextView tvId;//阵营名
        TextView tvPrice;//花费金币
    }
}
