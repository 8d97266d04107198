/*
 * Shows gift records in one of two row styles chosen by mode: 0 for a detailed row with sender,
 * gift, popularity change and time, and 1 for an icon cell with name and count. Each style has a
 * holder that looks up its views once. getView reuses a recycled view's holder from its tag and
 * fills it from the record at that position.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.bean.GiftRecordBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.TimeFormatter;

import java.util.List;

public class GiftRecordAdapter extends BaseAdapter {
    private List<GiftRecordBean> records;
    private Context context;
    /**
     * 0 picks GiftRecordHolder rows and 1 picks GiftIconHolder cells.
     */
    private int mode;

    public GiftRecordAdapter(List<GiftRecordBean> records, Context context,int mode) {
        this.records = records;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return records!=null?records.size():0;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        switch (mode){
            // The popularity change is popularity times num. A positive total gets a + and one
            // color; zero or negative gets the other color and no sign. So 2 x 3 shows +6 and -1 x
            // 2 shows -2. tm is a string parsed as a long before TimeFormatter formats it.
            case 0:
                //礼物记录
                if (convertView!=null){
                    holder = (ViewHolder) convertView.getTag();
                }else {
                    holder = new GiftRecordHolder(View.inflate(context, R.layout.item_gift_info,null));
                }
                //礼物名称和数量
                ((GiftRecordHolder)holder).giftNameView.setText(records.get(position).getName()+" x "+records.get(position).getNum());
                //人气
                if ((records.get(position).getPopularity())*records.get(position).getNum()>0){
                    ((GiftRecordHolder)holder).giftNumberView.setTextColor(Color.parseColor("#e14545"));
                }else{
                    ((GiftRecordHolder)holder).giftNumberView.setTextColor(Color.parseColor("#4ba304"));
                }
                ((GiftRecordHolder)holder).giftNumberView.setText(new StringBuilder().append(records.get(position).getPopularity()*records.get(position).getNum()>0?"+":"")
                        .append((records.get(position).getPopularity()*records.get(position).getNum())).toString());
                //时间
                ((GiftRecordHolder)holder).timeView.setText(TimeFormatter.formatTime(Long.parseLong(records.get(position).getTm())));
                //图标
                ((GiftRecordHolder)holder).giftIcon.setImageResource(AppState.giftIconMap.get(records.get(position).getMark()));//填写礼品图标
                // Nicknames longer than 10 characters are cut to their first 9, so a 12-character
                // nick shows 9.
                String nickName = records.get(position).getNick();
                if (records.get(position).getNick().length()>10){
                    nickName = records.get(position).getNick().substring(0,9);
                }
                ((GiftRecordHolder)holder).senderName.setText(nickName+"  赠送了");//填写赠送人昵称
                ((GiftRecordHolder)holder).senderName.setTag(position);
                ((GiftRecordHolder)holder).senderName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row position kept in the tag picks the record, whose uid goes to
                        // HomepageActivity as a string extra.
                        Intent intent = new Intent(context,HomepageActivity.class);
                        intent.putExtra("uid",""+records.get((int) v.getTag()).getUid());
                        context.startActivity(intent);
                    }
                });
                break;
            case 1:
                //礼物图标
                if (convertView!=null){
                    holder = (ViewHolder) convertView.getTag();
                }else {
                    // Mode 1 reuses the gift cell layout and shows name x num in black. Its holder
                    // hides the price.
                    holder = new GiftIconHolder(View.inflate(context,R.layout.item_gift,null));
                }
                ((GiftIconHolder)holder).icon.setImageResource(AppState.giftIconMap.get(records.get(position).getMark()));
                ((GiftIconHolder)holder).attributeView.setText(records.get(position).getName()+" x "+records.get(position).getNum());
                ((GiftIconHolder)holder).attributeView.setTextColor(Color.BLACK);
                break;
        }

        return holder.itemView;
    }
    class GiftRecordHolder extends ViewHolder{
        public TextView senderName;//赠送人的昵称
        public ImageView giftIcon;//赠送礼物的图标
        public TextView timeView;//显示时间
        public TextView giftNameView;//礼物名字
        public TextView giftNumberView;//人气变化

        /**
         * Looks up the detailed row's views once, so getView only sets their content.
         */
        public GiftRecordHolder(View view) {
           super(view);
            senderName = (TextView) view.findViewById(R.id.tv_name);
            giftIcon = (ImageView) view.findViewById(R.id.iv_img);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            giftNameView = (TextView) view.findViewById(R.id.tv_gift_name);
            giftNumberView = (TextView) view.findViewById(R.id.tv_gift_number);
        }
    }
    class GiftIconHolder extends ViewHolder{
        public ImageView icon;
        public TextView attributeView;

        public GiftIconHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_img);
            attributeView = (TextView) view.findViewById(R.id.tv_attribute);
            // Hides the price field of the shared gift layout; these cells show only the icon and
            // name x count.
            view.findViewById(R.id.tv_price).setVisibility(View.GONE);
        }
    }
}
