/*
 * Asks the player whether to leave the room and posts the choice on the app EventBus as a
 * RoomMessageBean. The constructor's type picks the tip from tips and the layout mode. Type 1 is
 * an idle warning that counts down once per second on the shared application Handler; any other
 * type shows the leave controls. The countdown ends in an automatic leave event unless a button or
 * onDestroy removes the task first. Cancelling by back or by an outside touch is switched off.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.EventBus;

@SuppressLint("ValidFragment")
public class LeaveRoomDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Must be 0 to 3, because it indexes tips directly; 1 selects the countdown mode.
     */
    private int outType;
    private TextView desText;
    private String[] tips = new String[]{"", "若倒计时结束，还未进行任何操作将会被移除房间", "死亡状态退出不会进行任何惩罚", "存活状态退出将会增加逃跑率，且不会获得经验奖励"};
    private Runnable countdownTask;
    /**
     * Starts at 15 and is lowered by each countdown tick.
     */
    private long countdownSeconds = 15;

    @SuppressLint("ValidFragment")
    public LeaveRoomDialog(int type) {
        outType = type;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_out, null);

        builder.setView(dialogView);
        desText = dialogView.findViewById(R.id.tv_des);
        // Types other than 1 reveal tv_out and tv_outDes. Type 1 instead fills tv_des with the
        // idle text and starts the countdown.
        if (outType != 1) {
            dialogView.findViewById(R.id.tv_out).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.tv_outDes).setVisibility(View.VISIBLE);
        } else {
            String text = "你已有" + 180 + "s" + "未进行操作，请选择是否继续留在房间"+"   ( " + countdownSeconds + "s )";
            desText.setText(text);
            // The task is kept in a field so onClick and onDestroy can remove the same instance
            // with removeCallbacks.
            if (countdownTask == null) {
                countdownTask = new Runnable() {
                    @Override
                    public void run() {
                        // Each tick shows the current count and then lowers it. The first tick,
                        // one second after creation, still shows 15 and lowers it to 14. The tick
                        // that shows 0 lowers it to -1, fails the check, posts
                        // RoomMessageBean(true, 2) and dismisses, so the timeout fires about 16
                        // seconds after the dialog is built.
                        String s = "你已有" + 180 + "s" + "未进行操作，请选择是否继续留在房间"+"   ( " + countdownSeconds + "s )";
                        desText.setText(s);
                        countdownSeconds--;
                            if (countdownSeconds >= 0) {
                                BaseApplication.getHandler().postDelayed(this, 1000);
                            } else {
                                EventBus.getInstance().post(new RoomMessageBean(true, 2));
                                BaseApplication.getHandler().removeCallbacks(this);
                                dismiss();
                            }

                    }
                };
            }

            // The first tick waits one second, and the text set above fills that gap.
            BaseApplication.getHandler().postDelayed(countdownTask, 1000);
        }
        ((TextView) dialogView.findViewById(R.id.tv_outDes)).setText(tips[outType]);

        dialogView.findViewById(R.id.btn_out).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A dialog that goes other than by its buttons (its screen closes) stops counting too.
        BaseApplication.getHandler().removeCallbacks(countdownTask);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Only type 1 posts the task, so only type 1 removes it.
                if (outType == 1) {
                    BaseApplication.getHandler().removeCallbacks(countdownTask);
                }
                // Choosing to stay stores now in the shared lastActionTime.
                AppState.lastActionTime = System.currentTimeMillis();
                dismiss();
                break;
            case R.id.btn_out:
                if (outType == 1) {
                    BaseApplication.getHandler().removeCallbacks(countdownTask);
                }
                // Posts the one-argument leave event, unlike the two-argument one the countdown
                // posts on timeout.
                EventBus.getInstance().post(new RoomMessageBean(true));
                dismiss();
                break;
        }
    }
}
