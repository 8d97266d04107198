/*
 * Builds the end-of-game result dialog from a result code and per-role record strings.
 * bindResultViews reads the code in records[1] to choose the title image and panel icons. It then
 * parses records[2] onward into ResultItem rows, sorted into wolf-side, other and marked lists,
 * and hands them to up to three ResultAdapter grids. The constructor fills the fields,
 * onSaveInstanceState writes them to the Bundle, and onCreateDialog reads them back when the
 * fragment is recreated through the no-argument constructor. Each grid row shows a seat number, a
 * status label, an avatar and a role icon.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.ViewHolder;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.utils.DensityUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint check is silenced because the fragment has a constructor with arguments; that is why
 * every field is also written to and read from the saved Bundle.
 */
@SuppressLint("ValidFragment")
public class GameOverDialog extends BaseDialog {

    /**
     * Kept so the two buttons can dismiss the dialog from their click listeners.
     */
    private AlertDialog dialog;
    private int roomId;
    /**
     * records[1] holds the numeric result code; each entry from index 2 holds the players of role
     * index (i - 2) as space-separated triples.
     */
    private String[] records;
    private int myRole;
    /**
     * The player's own seat number, compared with each row's seat for highlighting and looked up
     * as "#" + myPoi in markedIds.
     */
    private int myPoi;
    private List<UserBean> users;
    private boolean wolfCampJoined;
    /**
     * Indexed by role index 0..7, plus two extra entries at 8 and 9 that stand in for roles 5 and
     * 7 when wolfCampJoined is set.
     */
    private int[] iconResIds = new int[]{
            R.drawable.icon_cunming, R.drawable.icon_langren,
            R.drawable.icon_yuyanjia, R.drawable.icon_nvwu, R.drawable.icon_lieren,
            R.drawable.icon_yehaizi, R.drawable.icon_shushi,
            R.drawable.icon_aishenbq, R.drawable.icon_yehaizih, R.drawable.icon_aishenbianlang
    };
    /**
     * Holds entries of the form "#" + seat; a seat found here moves to the third panel when
     * hasLover is set, and decides the winners of result code 3.
     */
    private List<String> markedIds = new ArrayList<>();
    private boolean hasLover;

    /**
     * Used when the system recreates the fragment; records is then null, so onCreateDialog
     * restores every field from the Bundle.
     */
    public GameOverDialog() {
    }

    public GameOverDialog(boolean hasLover, List<String> markedIds, int roomId, String[] records, int myRole, List<UserBean> users, int myPoi, boolean wolfCampJoined) {
        this.roomId = roomId;
        this.records = records;
        this.myRole = myRole;
        this.myPoi = myPoi;
        this.users = users;
        this.wolfCampJoined = wolfCampJoined;
        // The caller's list is copied, so later changes to it do not reach this dialog.
        this.markedIds.clear();
        this.markedIds.addAll(markedIds);
        this.hasLover = hasLover;
    }

    /**
     * Fields must be in place before bindResultViews runs, so a restore from the Bundle comes
     * first, then inflation and binding, then creation of the AlertDialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The restore runs only on the no-argument path, where records was never set. Its keys
        // must match onSaveInstanceState: "resultMode" holds myRole, "myUid" holds myPoi and
        // "hasSpecialRole" holds wolfCampJoined.
        if (records == null && savedInstanceState != null) { //重建后取回结果
            hasLover = savedInstanceState.getBoolean("hasLover");
            markedIds.addAll(savedInstanceState.getStringArrayList("markedIds"));
            roomId = savedInstanceState.getInt("roomId");
            records = savedInstanceState.getStringArray("records");
            myRole = savedInstanceState.getInt("resultMode");
            users = savedInstanceState.getParcelableArrayList("users");
            myPoi = savedInstanceState.getInt("myUid");
            wolfCampJoined = savedInstanceState.getBoolean("hasSpecialRole");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View over = getActivity().getLayoutInflater().inflate(R.layout.dialog_gameover, null);
        builder.setView(over);
        bindResultViews(over);
        dialog = builder.create();
        // Only the buttons close the dialog; touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        Window w = dialog.getWindow();
        w.setGravity(Gravity.TOP);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here must match the one read in onCreateDialog. markedIds and users are copied
        // into new ArrayLists because the Bundle methods take ArrayList, and users must not be
        // null.
        outState.putBoolean("hasLover", hasLover);
        outState.putStringArrayList("markedIds", new ArrayList<>(markedIds));
        outState.putInt("roomId", roomId);
        outState.putStringArray("records", records);
        outState.putInt("resultMode", myRole);
        outState.putParcelableArrayList("users", new ArrayList<>(users));
        outState.putInt("myUid", myPoi);
        outState.putBoolean("hasSpecialRole", wolfCampJoined);
    }

    /**
     * All three panels come from the same item_over layout. The win panel starts with gold text
     * and 20 experience, while the lost and third panels use blue text and 10 experience. Case 3
     * later raises the win text to 40.
     */
    private void bindResultViews(View root) {
        final View win = View.inflate(getContext(), R.layout.item_over, null);
        final View lost = View.inflate(getContext(), R.layout.item_over, null);
        final View third = View.inflate(getContext(), R.layout.item_over, null);
        final TextView winTv = win.findViewById(R.id.tv_des);
        winTv.setText("增加20经验");
        winTv.setTextColor(0xFFffAE00);//ff AE 00
        final TextView lostTv = lost.findViewById(R.id.tv_des);
        lostTv.setText("增加10经验");
        lostTv.setTextColor(0xFF394680);
        final TextView thirdTv = third.findViewById(R.id.tv_des);
        thirdTv.setText("增加10经验");
        thirdTv.setTextColor(0xFF394680);
        win.findViewById(R.id.ll_bk).setBackgroundResource(R.drawable.item_victory_bk);
        lost.findViewById(R.id.ll_bk).setBackgroundResource(R.drawable.item_fail_bk);
        third.findViewById(R.id.ll_bk).setBackgroundResource(R.drawable.item_fail_bk);
        // records must hold at least two entries, and records[1] must be an integer, or parseInt
        // throws before anything is shown.
        int resultMark = Integer.parseInt(records[1]);
        // myRole is the player's own role: only a wild child (5) or cupid (7) that joined the
        // wolves counts as wolf side for the header.
        boolean joinedWolves = wolfCampJoined && (myRole == 5 || myRole == 7);
        LinearLayout resultLayout = root.findViewById(R.id.ll_result);
        // Every branch of the switch below assigns a real drawable, so the 0 never reaches
        // setImageResource.
        int backgroundID = 0;
        switch (resultMark) {
            case 0:
                //好人胜利
                ((ImageView) win.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_haorenshengli);
                ((ImageView) lost.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_langrenshibai);
                if (hasLover) {
                    ((ImageView) third.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_qinglvshibai);
                }
                // For a wolf (myRole 0) this result shows the failure header. Other roles show
                // victory only when the player did not join the wolves.
                if (myRole == 0) {
                    backgroundID = R.drawable.bg_youxishibai;
                } else {
                    if (joinedWolves) {
                        backgroundID = R.drawable.bg_youxishibai;
                    } else {
                        backgroundID = R.drawable.bg_youxishengli;
                    }
                }
                break;
            case 1:
                //狼人胜利
                ((ImageView) win.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_langrenshengli);
                ((ImageView) lost.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_haorenshibai);
                if (hasLover) {
                    ((ImageView) third.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_qinglvshibai);
                }
                // This is the mirror of case 0: a wolf sees the victory header. Other roles
                // show victory only when the player joined the wolves.
                if (myRole == 0) {
                    backgroundID = R.drawable.bg_youxishengli;
                } else {
                    if (joinedWolves) {
                        backgroundID = R.drawable.bg_youxishengli;
                    } else {
                        backgroundID = R.drawable.bg_youxishibai;
                    }
                }
                break;
            case 2:
                ((ImageView) win.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_langrenshengli);
                ((ImageView) lost.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_haorenshibai);
                if (myRole == 0) {
                    backgroundID = R.drawable.bg_youxishengli;
                } else {
                    if (joinedWolves) {
                        backgroundID = R.drawable.bg_youxishengli;
                    } else {
                        backgroundID = R.drawable.bg_youxishibai;
                    }
                }

                break;
            case 3:
                //第三方胜利
                ((ImageView) win.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_qinglvshengli);
                ((ImageView) lost.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_haorenshibai);
                ((ImageView) third.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_langrenshibai);
                // The victory header and 40 experience apply only when "#" + myPoi is among
                // markedIds. Everyone else sees the failure header.
                if (markedIds.contains("#" + myPoi)) {
                    backgroundID = R.drawable.bg_youxishengli;
                    winTv.setText("增加40经验");
                } else {
                    backgroundID = R.drawable.bg_youxishibai;
                }
                break;
            default:
                ((ImageView) win.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_qinglvshengli);
                ((ImageView) lost.findViewById(R.id.iv_victory)).setImageResource(R.drawable.icon_haorenshibai);
                // Any code other than 0 to 3 shows the failure header to everyone and leaves the
                // third panel's icon unset.
                backgroundID = R.drawable.bg_youxishibai;
                break;
        }
        ((ImageView) root.findViewById(R.id.iv_title)).setImageResource(backgroundID);
        // Rows are stored at index seat - 1, so seats must run from 1 to 12. The grids themselves
        // are filled from the three lists below, not from this array.
        ResultItem items[] = new ResultItem[12];
        List<ResultItem> wolf = new ArrayList<>();
        List<ResultItem> god = new ArrayList<>();
        List<ResultItem> lover = new ArrayList<>();
        // Example: records[3] = "1001 4 2" splits into one triple, giving uid "1001", seat "4" and
        // label resultNames[2], with role index 1. The row lands in items[3] and, unless "#4" is
        // marked while hasLover is set, in the wolf list, because isWolfSide(1) is true.
        for (int i = 2; i < records.length; i++) {
            if (!"".equals(items[i])) {
                String[] split = records[i].split(" ");
                // An entry with no space splits into a single token and is skipped, which covers
                // roles nobody holds. A longer entry must have a length that is a multiple of
                // three, or split[k + 2] runs past the end.
                if (split.length > 1) {
                    for (int k = 0; k < split.length; k = k + 3) {
                        ResultItem resultItem = new ResultItem();
                        String uid = split[k];
                        int result = Integer.parseInt(split[k + 2]);
                        String poi = split[k + 1];
                        resultItem.setType(resultNames[result]);
                        resultItem.setPoi(poi);
                        resultItem.setInfo(i - 2);
                        LogUtil.logWay("角色列表信息：" + resultItem.toString());
                        items[Integer.parseInt(poi) - 1] = resultItem;
                        LogUtil.logWay("角色UId：" + uid);
                        //添加到相关列表
                        if (markedIds.contains("#" + poi) && hasLover) {
                            lover.add(resultItem);
                        } else {
                            if (isWolfSide(i - 2)) {
                                wolf.add(resultItem);
                            } else {
                                god.add(resultItem);
                            }
                        }
                        // The avatar comes from the first user whose uid matches; if none matches,
                        // img stays null.
                        for (int l = 0; l < users.size(); l++) {
                            if (users.get(l).getUid() == Integer.parseInt(uid)) {
                                resultItem.setImg(users.get(l).getUserImg());
                                break;
                            }
                        }
                    }
                }
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in dp, converted to pixels: the win panel gets 3 at the sides, 40 on top and
        // 22 below.
        params.setMargins(DensityUtils.getInstance().dpToPx(3.0F), DensityUtils.getInstance().dpToPx(40.0F), DensityUtils.getInstance().dpToPx(3.0F), DensityUtils.getInstance().dpToPx(22.0F));
        win.setLayoutParams(params);
        // The lost panel gets no top margin and 40dp below; the third panel keeps the defaults
        // from its layout.
        LinearLayout.LayoutParams lostParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lostParams.setMargins(DensityUtils.getInstance().dpToPx(3.0F), 0, DensityUtils.getInstance().dpToPx(3.0F), DensityUtils.getInstance().dpToPx(40.0F));
        lost.setLayoutParams(lostParams);
        final MyGridView winView = (MyGridView) win.findViewById(R.id.gv_over);
        final MyGridView lostView = (MyGridView) lost.findViewById(R.id.gv_over);
        final MyGridView thirdView = (MyGridView) third.findViewById(R.id.gv_over);
        ResultAdapter winAdapter = new ResultAdapter();
        ResultAdapter lostAdapter = new ResultAdapter();
        ResultAdapter thirdAdapter = new ResultAdapter();
        LogUtil.logWay("游戏结果-----" + lover.size() + "   " + god.size() + "   " + lover + "   " + hasLover);
        // The panel lists follow the same result codes as the title switch above. Case 2 never
        // fills the third adapter, and case 3 puts the wolves in the third panel.
        switch (resultMark) {
            case 0:
                winAdapter.setItems(god);//神民胜利
                lostAdapter.setItems(wolf);
                if (hasLover) {
                    thirdAdapter.setItems(lover);
                }
                break;
            case 1:
                winAdapter.setItems(wolf);//狼民胜利
                lostAdapter.setItems(god);
                if (hasLover) {
                    thirdAdapter.setItems(lover);
                }
                break;
            case 2:
                winAdapter.setItems(wolf);//狼民胜利
                lostAdapter.setItems(god);
                break;
            case 3:
                //第三方胜利
                winAdapter.setItems(lover);
                lostAdapter.setItems(god);
                thirdAdapter.setItems(wolf);

                break;
        }
        winView.setAdapter(winAdapter);
        lostView.setAdapter(lostAdapter);
        thirdView.setAdapter(thirdAdapter);
        resultLayout.addView(win);
        resultLayout.addView(lost);
        // The third panel is added whenever marked rows exist, whatever the result code, and stays
        // under the other two because the views are added in order.
        if (lover.size() > 0) {
            resultLayout.addView(third);
        }
        root.findViewById(R.id.bt_are).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.findViewById(R.id.bt_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room id is passed to the share board as a string before the dialog closes.
                ShareUtil.getInstance().showShareBoard(getActivity(), "" + roomId);
                dialog.dismiss();
            }
        });
    }

    /**
     * Binds one grid row's views once. It forces the role icon visible and hides the v_bk view for
     * every row in this dialog.
     */
    class ResultViewHolder extends ViewHolder {
        public TextView resultText, haoText;
        public SimpleDraweeView avatar;
        public ImageView icon;

        public ResultViewHolder(View itemView) {
            super(itemView);
            resultText = (TextView) itemView.findViewById(R.id.tv_result);
            this.icon = itemView.findViewById(R.id.iv_icon);
            this.icon.setVisibility(View.VISIBLE);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_img);
            haoText = itemView.findViewById(R.id.tv_hao);
            itemView.findViewById(R.id.v_bk).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps its own copy of the list handed in, so setItems replaces the rows and refreshes the
     * grid.
     */
    class ResultAdapter extends BaseAdapter {

        private List<ResultItem> items = new ArrayList<>();

        public void setItems(List<ResultItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used instead.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultViewHolder holder;
            // A new row view is inflated only when the grid offers none to reuse; otherwise the
            // holder is taken back from the recycled view's tag.
            if (convertView == null) {
                View inflate = View.inflate(getContext(), R.layout.dialog_over_userinfo, null);
                holder = new ResultViewHolder(inflate);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            // poi must be numeric, or parseInt throws. The row is highlighted when poi equals
            // myPoi.
            if (Integer.parseInt(items.get(position).poi) == myPoi) {
                holder.haoText.setBackgroundResource(R.drawable.bg_mehao);
            } else {
                holder.haoText.setBackgroundResource(R.drawable.icon_hao);
            }
            holder.haoText.setText(items.get(position).poi);
            holder.resultText.setText(items.get(position).type);
            holder.avatar.setImageURI(items.get(position).img);
            // With wolfCampJoined, role 5 maps to icon 8 and role 7 to icon 9, the last two
            // entries. Every other role uses its own index, which must stay within 0..9.
            int index = 10;
            if (items.get(position).info == 5 && wolfCampJoined) {
                index = iconResIds.length - 2;
            } else if (items.get(position).info == 7 && wolfCampJoined) {
                index = iconResIds.length - 1;
            } else {
                index = items.get(position).info;
            }
            holder.icon.setImageResource(iconResIds[index]);
            return holder.itemView;
        }

    }

    /**
     * A plain holder for one grid row. type is the status label, info is the role index (i - 2),
     * poi is the seat number as text, and img is the avatar URL. toString is used only for
     * logging.
     */
    class ResultItem {
        private String type;
        private int info;
        private String poi;
        private String img;
        private boolean alive;

        public boolean isAlive() {
            return alive;
        }

        public void setAlive(boolean alive) {
            this.alive = alive;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setInfo(int info) {
            this.info = info;
        }

        public void setPoi(String poi) {
            this.poi = poi;
        }

        public void setImg(String img) {
            this.img = img;
        }


        @Override
        public String toString() {
            return "Date{" +
                    "type='" + type + '\'' +
                    ", info=" + info +
                    ", poi='" + poi + '\'' +
                    ", img='" + img + '\'' +
                    '}';
        }
    }

    /**
     * Indexed by the third number of each triple, so that number must lie in 0..5 or the lookup
     * throws.
     */
    String[] resultNames = new String[]{"存活", "狼杀", "毒死", "枪杀", "票死", "逃跑"};

    /**
     * Role 1 is always on the wolf side. Roles 5 and 7 join it only when wolfCampJoined is set.
     */
    public boolean isWolfSide(int index) {
        // && binds tighter than ||, so each role test is paired with wolfCampJoined; role 1 needs
        // no flag.
        if (index == 1 || (index == 5 && wolfCampJoined || (index == 7 && wolfCampJoined))) {
            return true;
        }
        return false;
    }
}
