/*
 * Shows one checked player's avatar, seat, name and side, all fixed when the dialog is
 * constructed.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;

/**
 * The card a seer sees after checking a player: the player's avatar, seat and name, and the side
 * the server's role code puts them on (0 wolf, 5 wild child, 7 cupid, anything else good).
 */
@SuppressLint("ValidFragment")
public class PlayerCardDialog extends BaseDialog {
    private String userImg;
    /**
     * Server role code; only 0, 5 and 7 get their own label.
     */
    private int role;
    private String userName;
    /**
     * Seat number, shown as "[3]号 name" for seat 3.
     */
    private int poi;

    public PlayerCardDialog(String userImg, int role, String userName, int poi) {
        this.userImg = userImg;
        this.role = role;
        this.userName = userName;
        this.poi = poi;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The views are filled once here, from the constructor values; any role code other than 0,
        // 5 or 7, such as 2, shows 好人.
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_player_card, null);
        ((SimpleDraweeView) root.findViewById(R.id.iv_card_img)).setImageURI(userImg);
        ((TextView) root.findViewById(R.id.tv_card_name)).setText("[" + poi + "]号 " + userName);
        ((TextView) root.findViewById(R.id.tv_card_role)).setText(role == 0 ? "狼人" : role == 5 ? "野孩子" : role == 7 ? "爱神" : "好人");
        // Uses the same style as the gift animation dialog, with no title bar.
        Dialog dialog = new Dialog(getActivity(), R.style.style_giftDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }
}
