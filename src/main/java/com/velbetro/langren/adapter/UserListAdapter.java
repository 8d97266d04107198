/*
 * Lists the surviving players of a game as seat rows with avatar, seat number and an optional
 * identity icon. The constructor copies only survivors into the adapter's own list and, in mode
 * 34, also drops the player's own seat, so later changes to the caller's list do not reach this
 * adapter. getView reuses rows through a holder stored in the root view's tag and derives the
 * number background, identity icon and selection overlay from the mode, myPoi and the two identity
 * flags fixed at construction.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 玩家列表适配器
 */
public class UserListAdapter extends BaseAdapter {

    private Context context;
    private int mode;//当前模式
    private int myPoi;//自己的座位号
    private List<UserBean> users;//存活用户
    private boolean showIdentity;//是否显示身份
    private boolean wolfCampJoined;//身份为5时是否显示身份图标

    /**
     *
     * @param users 用户列表
     * @param context 上下文
     * @param mode  模式
     * @param myPoi 自己的座位号
     * @param showIdentity 是否显示身份
     * @param wolfCampJoined 身份为5时是否显示身份图标
     */
    public UserListAdapter(List<UserBean> users, Context context, int mode, int myPoi, boolean showIdentity, boolean wolfCampJoined) {
        // Example: seats 1 to 5 with seat 3 dead and myPoi 2 give 1, 2, 4, 5; in mode 34 the list
        // becomes 1, 4, 5.
        this.users = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) { //把状态是活人的玩家加入users集合
            if (users.get(i).isSurvival()) {
                this.users.add(users.get(i));
            }
        }
        // In mode 34 the player's own seat is also dropped. Only the first match is removed, and the
        // break ends the loop before the shifted indexes are read.
        if (mode == 34) {  //模式34时
            for (int i = 0; i < this.users.size(); i++) { //更新 users集合：去掉选中者
                if (this.users.get(i).getPoi() == myPoi) {
                    this.users.remove(i);
                    break;
                }
            }
        }
        this.context = context;
        this.mode = mode;
        this.myPoi = myPoi;
        this.wolfCampJoined = wolfCampJoined;
        this.showIdentity = showIdentity;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The uid serves as the row id, and getView also sets it as the root view's id, so a
        // clicked row's view id gives the player's uid.
        return users.get(position).getUid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //复用创建ViewHolder
        UserViewHolder holder;
        if (convertView == null) {
            // A new holder inflates the row and tags itself onto it, so the else branch can
            // recover it from a recycled view.
            holder = new UserViewHolder(context, R.layout.dialog_userimg);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        //初始化HeadView里面的控件
        holder.avatar.setImageURI(users.get(position).getUserImg());  //设置图标
        // The seat number is kept as the tag so a tapped number view yields its seat.
        holder.numberText.setTag(users.get(position).getPoi());
        holder.numberText.setText(users.get(position).getPoi() + ""); //设置编号
        // The player's own seat gets a distinct number background; both branches set one, so
        // recycled rows don't keep the wrong one.
        if (users.get(position).getPoi() == myPoi) { //选中状态下
            holder.numberText.setBackgroundResource(R.drawable.bg_mehao);  //设置编号
        } else {
            holder.numberText.setBackgroundResource(R.drawable.icon_hao);
        }
        holder.rootView.setId(users.get(position).getUid());

        LogUtil.logWay("sssss--------"+users.get(position).getPoi() + "   " + users.get(position).getInfo() + "   " + wolfCampJoined+"    "+mode+"   "+showIdentity);
        //不显示身份（复用的行先隐藏图标）
        holder.identityIcon.setVisibility(View.GONE);
        // Identity icon rules: info 1 shows its icon in every mode; info 0, or 5 while
        // wolfCampJoined is true, shows an icon only when showIdentity is set and mode is not 36,
        // with 0 and 5 mapped to different drawables; -1 and any other value stay hidden because
        // the icon was reset just above.
        if (users.get(position).getInfo() == -1) {
            holder.identityIcon.setVisibility(View.GONE);
            //显示狼人、夜孩子
        } else if (users.get(position).getInfo() == 0 || (users.get(position).getInfo() == 5 && wolfCampJoined)) {
            if (mode == 36) {
                //模式36下不显示身份
            } else {
                if (showIdentity) {
                    holder.identityIcon.setVisibility(View.VISIBLE);
                    holder.identityIcon.setImageResource(users.get(position).getInfo() == 0 ? R.drawable.icon_langren : R.drawable.icon_yehaizih);
                }
            }
        } else if (users.get(position).getInfo() == 1) {
            holder.identityIcon.setVisibility(View.VISIBLE);
            holder.identityIcon.setImageResource(R.drawable.icon_cunming);
        }

        //考虑选择
        if (mode == 22) {
            // Only mode 22 shows the rl_xuanze overlay; setting it in both branches also resets
            // recycled rows.
            holder.rootView.findViewById(R.id.rl_xuanze).setVisibility(View.VISIBLE);
        } else {
            holder.rootView.findViewById(R.id.rl_xuanze).setVisibility(View.GONE);

        }
        return holder.rootView;
    }

    static class UserViewHolder {
        public View rootView;
        public ImageView identityIcon;
        public SimpleDraweeView avatar;
        public TextView numberText;

        public UserViewHolder(Context context, int resourceID) {
            // Inflated without a parent, so the root's layout_ attributes are ignored; the holder
            // tags itself for reuse.
            rootView = View.inflate(context, resourceID, null);
            rootView.setTag(this);

            //设置控件
            identityIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
            avatar = (SimpleDraweeView) rootView.findViewById(R.id.iv_img);
            numberText = (TextView) rootView.findViewById(R.id.tv_hao);
        }
    }

}
