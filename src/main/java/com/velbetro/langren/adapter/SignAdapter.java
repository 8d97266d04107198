/*
 * Shows an eight-day sign-in table as a list, one row per entry in days. Each row's label and coin
 * text come straight from that table, while its background, gray mask and claimed mark are derived
 * from two values set through setSignState: a signed day index and whether today is signed.
 * setSignState stores both and redraws every row. Rows are recycled through a holder kept in the
 * view tag.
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

/**
 * 签到界面适配器
 */

public class SignAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Each entry is {day label, coin label}; the array length fixes the row count and the last
     * index gets the final-day background.
     */
    private String[][] days = {{"第一天", "x2"}, {"第二天", "x4"}, {"第三天", "x8"}, {"第四天", "x16"}
            , {"第五天", "x26"}, {"第六天", "x38"}, {"第七天", "x64"}, {"第八天", "128"}};
    /**
     * At -1 no row index equals it or lies below it, so no row is grayed or highlighted until
     * setSignState is called.
     */
    private int checkedPosition = -1;//之前签到情况
    private boolean todayChecked = false;//今天是否签到

    public SignAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * 设置签到状态
     *
     * @param checkedPosition 之前已签到的情况
     * @param todayChecked    今天是否签到
     */
    public void setSignState(int checkedPosition, boolean todayChecked) {
        // Both values are read on each getView, so notifying redraws all rows with the new state.
        this.checkedPosition = checkedPosition;
        this.todayChecked = todayChecked;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return getDayInfo(position);
    }

    /**
     * 获取天与金币数量
     */
    public String[] getDayInfo(int position) {
        // Positions outside 0 to 7 throw ArrayIndexOutOfBoundsException.
        return days[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignItemHolder holder = null;
        if (convertView == null) {
            holder = new SignItemHolder();
            // Inflating with a null parent means the layout's root layout_ attributes are not
            // applied.
            convertView = inflater.inflate(R.layout.dialog_sign_item, null, false);
            holder.coinText = (TextView) convertView.findViewById(R.id.tv_jinbi);
            holder.dayText = (TextView) convertView.findViewById(R.id.tv_day);
            holder.claimedImage = (ImageView) convertView.findViewById(R.id.img_lingqu);
            holder.backgroundImage = (ImageView) convertView.findViewById(R.id.img_item_bg);
            holder.maskView = (TextView) convertView.findViewById(R.id.tv_mask);
            convertView.setTag(holder);
        } else {
            holder = (SignItemHolder) convertView.getTag();
        }

        // Column 0 of the day entry is its label and column 1 its coin text.
        holder.dayText.setText(getDayInfo(position)[0]);
        holder.coinText.setText(getDayInfo(position)[1]);

        //设置背景
        if (checkedPosition == position) {
            //之前签到情况
            holder.backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_qiandaodangtian));
        } else if (position == getCount() - 1) {
            //8连签情况
            holder.backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_qianaozuihou));
        } else {
            //普通情况
            holder.backgroundImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bg_qiandaotan));
        }


        //设置灰色区域和"已签到"
        if (position < checkedPosition) {//之前签到情况
            // For checkedPosition 2: rows 0 and 1 are grayed and marked claimed, row 2 gets the
            // current-day background and is grayed only if todayChecked, rows 3 to 6 stay plain,
            // and row 7 keeps its final-day background unless it is the checked row, since the
            // checked test runs first.
            holder.maskView.setVisibility(View.VISIBLE);
            holder.claimedImage.setVisibility(View.VISIBLE);
        } else if (position == checkedPosition) {//还要判定“今天是否签到”
            if (todayChecked) {
                holder.maskView.setVisibility(View.VISIBLE);
                holder.claimedImage.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
                holder.claimedImage.setVisibility(View.GONE);
            }
        } else {
            holder.maskView.setVisibility(View.GONE);
            holder.claimedImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class SignItemHolder {
        private TextView coinText;
        private TextView dayText;
        private ImageView claimedImage;
        private ImageView backgroundImage;
        private TextView maskView;//用来遮蔽的textView
    }
}
