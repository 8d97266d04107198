/*
 * Builds the in-game skill dialog for one action code. It inflates one shared layout and shows or
 * hides the layout's sections to fit that action. It then fills the three caption lines and hands
 * the view to the hosting room activity, which wires up the seats and buttons. The action and
 * target are set once in the constructor and read only in onCreateDialog. Touching outside or
 * pressing back does not close the dialog, so closing it is left to the views the activity binds.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.UserBean;

/**
 * 职业专属的按钮对话框
 */
@SuppressLint("ValidFragment")
public class RoleActionDialog extends BaseDialog {
    /**
     * Action code chosen by the caller. It picks the switch branch below and is passed on
     * unchanged to the activity's binding method.
     */
    private int action;
    /**
     * Player the action is about. It is read only for action 25, where it must be non-null because
     * its seat number, image and uid are used without a check.
     */
    private UserBean target;

    /**
     * Both values are kept in plain fields rather than in the fragment's arguments Bundle, which
     * is why the ValidFragment lint check is suppressed on the class.
     */
    public RoleActionDialog(int action, UserBean target) {
        this.action = action;
        this.target = target;
    }

    /**
     * Builds the dialog in three steps. First a switch configures the shared dialog_vote layout
     * for the action. Then the captions are written. Finally the view goes to the room activity
     * for binding before the AlertDialog is created and locked against casual dismissal.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_vote, null);
        // des is the headline, des1 the instruction and des2 the rule for an empty choice. All
        // three start empty, so an action code with no matching case shows blank captions and
        // leaves every section as the layout defines it.
        String des1 = "", des2 = "", des = "";

        // Each case shows the sections its action needs and hides the other sections it names. The
        // seat grid gv_userimg is shown in every case except 25, which shows one player's portrait
        // in rl_img instead.
        switch (action) {
            case 22: // wolves choose whom to attack
                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_check).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                des = "请选择你们要袭击的玩家";
                des1 = "选择要袭击的玩家头像";
                // Unlike the other actions, the wolf caption says the window closes once every
                // wolf picks the same player, not that an empty choice means giving up.
                des2 = "所有狼人选择一致时窗口关闭";
                break;
            case 23: // hunter shoots
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.VISIBLE);

                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_check).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                des = "请选择你要枪杀的玩家";
                des1 = "选择要枪杀的玩家头像";
                des2 = "不选择视为放弃";
                break;
            case 25: // witch decides whether to save the killed player
                // Shows the single killed player instead of the grid. The seat number from getPoi
                // goes into both the question and tv_hao, and the portrait loads from getUserImg.
                des = "被杀的是[" + target.getPoi() + "]号玩家，你要救吗？";
                des1 = "解药和毒药，一晚上只能用一枚";
                des2 = "不选择视为放弃";
                SimpleDraweeView src = (SimpleDraweeView) dialogView.findViewById(R.id.iv_img);
                src.setImageURI(target.getUserImg());
                TextView tvCode = (TextView) dialogView.findViewById(R.id.tv_hao);
                tvCode.setText("" + target.getPoi());

                // Both rescue-row buttons carry the target's uid as their tag, so whatever handles
                // their clicks can read which player is meant straight from the view.
                dialogView.findViewById(R.id.btn_jr).setTag(target.getUid());
                dialogView.findViewById(R.id.btn_bj).setTag(target.getUid());

                dialogView.findViewById(R.id.btn_check).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                break;
            case 24: // witch uses poison
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.VISIBLE);

                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_check).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                des = "请选择你要使用毒药的玩家";
                des1 = "选择要毒杀的玩家头像";
                des2 = "不选择视为放弃";
                break;
            case 32: // seer checks a player
                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_check).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                des = "请选择你要查验的玩家";
                des1 = "选择要查验的玩家头像";
                des2 = "不选择视为放弃";
                break;
            case 33: // daytime vote
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.VISIBLE);

                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_check).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                des = "请选择你要投的玩家";
                des1 = "选择你要处决的玩家";
                des2 = "不选择视为放弃";
                break;
            // The two codes share one layout, the binding button plus the seat grid. Only the
            // captions differ, chosen by the test below; for 34, des2 says the system assigns a
            // master if none is picked.
            case 34: // choose a master
            case 35: // bind the soul stone
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.GONE);
                if (35 == action) {
                    des1 = "选择要绑定灵魂石的玩家头像";
                    des2 = "不选择视为放弃";
                    des = "请选择你要绑定灵魂石的玩家";
                } else {
                    des1 = "选择你的主人";
                    des2 = "不选择系统将自动分配";
                    des = "请选择你要绑定的主人";
                }
                break;
            case 36: // bind two players as lovers
                // Reuses the two-button row that case 23 shows, but replaces the backgrounds of
                // btn_cancels and btn_kill with btn_suiji and btn_bangding rather than adding new
                // buttons.
                dialogView.findViewById(R.id.btn_cancels).setBackground
                        (ContextCompat.getDrawable(getActivity(), R.drawable.btn_suiji));
                dialogView.findViewById(R.id.btn_kill).setBackground
                        (ContextCompat.getDrawable(getActivity(), R.drawable.btn_bangding));
                dialogView.findViewById(R.id.ll_hunter_vote).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.btn_binding).setVisibility(View.GONE);
                dialogView.findViewById(R.id.gv_userimg).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.rl_img).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_rescue).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_poison).setVisibility(View.GONE);
                dialogView.findViewById(R.id.ll_day_vote).setVisibility(View.GONE);
                des = "请选择你要绑定为情侣的玩家";
                // The caption asks for two players, unlike the single choice in the other grid
                // cases.
                des1 = "选择要绑定为情侣的二名玩家头像";
                des2 = "不选择系统将随机分配";
                break;
        }

        // Captions are written once after the switch, so each case only has to set the three
        // strings.
        TextView tvDes = (TextView) dialogView.findViewById(R.id.tv_des);
        tvDes.setText(des);

        TextView tvDes1 = (TextView) dialogView.findViewById(R.id.tv_des1);
        tvDes1.setText(des1);

        TextView tvDes2 = (TextView) dialogView.findViewById(R.id.tv_des2);
        tvDes2.setText(des2);

        builder.setView(dialogView);
        // Two activity types can host this dialog. The gameroom RoomActivity wires it through
        // bindSkillView, and any other host is cast to the other RoomActivity and wired through
        // bindSeatList, so the host must be one of these two.
        if (getActivity() instanceof RoomActivity) {
            ((RoomActivity) getActivity()).bindSkillView(dialogView, action);
        } else {
            ((com.velbetro.langren.activity.RoomActivity) getActivity()).bindSeatList(dialogView, action);
        }
        AlertDialog dialog = builder.create();
        // Together with the key listener below, this stops the player from leaving a pending
        // action by tapping outside.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                // Back key events with repeat count 0 are consumed by returning true, so a back
                // press does not close the dialog; every other key falls through to the default
                // handling by returning false.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return dialog;
    }
}
