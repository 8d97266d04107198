/*
 * Fills the message-center list from NewsMessageBean entries, one row each with avatar, sender
 * name, time, a preview and an unread badge. getView builds a row through NewsViewHolder or takes
 * the holder from the recycled view's tag. setNews swaps the whole list and redraws. A null list
 * yields no rows.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.ChatTypeBean;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.utils.TimeFormatter;

import java.util.List;

/*
 * 消息中心适配器
 */
public class NewsMessageAdapter extends BaseAdapter {

    private List<NewsMessageBean> news;
    private Context context;

    public NewsMessageAdapter(List<NewsMessageBean> news, Context context) {
        this.news = news;
        this.context = context;
    }

    @Override
    public int getCount() {
        return news != null ? news.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return news.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsViewHolder holder;

        if (convertView == null){
            // A new row is inflated without a parent. The holder looks up the child views once, so
            // rebinding a recycled row skips those lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_news_message,null,false);
            holder = new NewsViewHolder(convertView);
        }else {
            holder = (NewsViewHolder) convertView.getTag();
        }


        holder.tvChatTime.setText(TimeFormatter.formatTime(news.get(position).getTime()));

        // textDes may hold a ChatTypeBean as JSON. Text wins over image and image over voice; when
        // none is set, the label is cleared.
        try {
            ChatTypeBean bean = JSON.parseObject(news.get(position).getTextDes(), ChatTypeBean.class);
            if (bean.getText() != null){
                holder.tvChatDes.setText(bean.getText());
            }else if (bean.getImage() != null){
                holder.tvChatDes.setText("[图片消息]");
            }else if (bean.getVoice() != null){
                holder.tvChatDes.setText("[语音消息]");
            }else {
                holder.tvChatDes.setText("");
            }
        }catch (Exception e){
            // Text that is not valid JSON falls back to showing textDes as is. So does a parse
            // that yields null, because bean.getText() then throws inside the try.
            holder.tvChatDes.setText(news.get(position).getTextDes());
        }

        holder.tvUserName.setText(news.get(position).getUserName());
        int notRead = news.get(position).getNotRead();
        // The badge adds "+" only at exactly 99. A count of 5 shows "5", 99 shows "99+", and a
        // larger count shows its plain number. A count of zero or below hides the badge.
        holder.tvNotRead.setText(notRead == 99 ? (notRead + "+") : (notRead + ""));
        holder.tvNotRead.setVisibility(notRead > 0 ? View.VISIBLE : View.GONE);
        holder.ivUserImg.setImageURI(news.get(position).getImgUrl());

        // Returns the holder's view, which is either the convertView passed in or the one just
        // inflated.
        return holder.itemView;

    }

    /**
     * Keeps the row's five child views, so rebinding a recycled row only sets their contents.
     */
    class NewsViewHolder extends ViewHolder {

        public SimpleDraweeView ivUserImg;
        public TextView tvUserName;
        public TextView tvChatDes;
        public TextView tvChatTime;
        public TextView tvNotRead;


        public NewsViewHolder(View itemView) {
            super(itemView);

            ivUserImg = (SimpleDraweeView) itemView.findViewById(R.id.iv_userImg);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_userName);
            tvChatDes = (TextView) itemView.findViewById(R.id.tv_chatDes);
            tvChatTime = (TextView) itemView.findViewById(R.id.tv_chatTime);
            tvNotRead = (TextView) itemView.findViewById(R.id.tv_notread);
        }
    }

    /**
     * Keeps the caller's list reference instead of a copy, so later changes to that list show up
     * at the next redraw.
     */
    public void setNews(List<NewsMessageBean> news) {
        this.news = news;
        this.notifyDataSetChanged();
    }
}
