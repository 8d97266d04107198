/*
 * Builds a dialog that shows the current user's gold balance above a grid of recharge options. The
 * options, and what a tap on one does, come from RechargeAdapter, which is given this dialog's
 * fragment manager.
 */
package com.velbetro.langren.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.RechargeAdapter;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.constart.AppState;

public class RechargeDialog extends BaseDialog {


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = View.inflate(getContext(), R.layout.dialog_recharge, null);
        TextView tvBalance = (TextView) dialogView.findViewById(R.id.tv_gold);
        // AppState.currentUser must be set before this dialog is shown, or this line throws.
        tvBalance.setText("我的金币："+ AppState.currentUser.getBalance());
        GridView recharge = (GridView) dialogView.findViewById(R.id.gv_recharge);
        // getFragmentManager() is the manager this fragment was added to, not a child manager of
        // it.
        recharge.setAdapter(new RechargeAdapter(getContext(), getFragmentManager()));
        builder.setView(dialogView);
        return builder.create();
    }
}
