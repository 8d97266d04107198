/*
 * Shows the result of a payment, choosing between two panels of one layout by the flag passed to
 * the constructor. Only the failure panel gets button handlers. On that panel, cancel also closes
 * the recharge dialog through AppUtils, while the other button only closes this dialog.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.utils.AppUtils;

@SuppressLint("ValidFragment")
public class PaymentResultDialog extends BaseDialog implements View.OnClickListener {
    private boolean success;

    @SuppressLint("ValidFragment")
    public PaymentResultDialog(boolean result) {
        super();
        success = result;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.dialog_payment, null);
        // On success the rl_zfcg panel is shown and no click handler is attached by this class.
        if (success) {
            view.findViewById(R.id.rl_zfcg).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.rl_zfsb).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_cancel).setOnClickListener(this);
            view.findViewById(R.id.btn_and).setOnClickListener(this);
        }

        // Builds with the platform AlertDialog, not the support one used by the other dialogs
        // here.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancelling after a failed payment closes the recharge dialog before this one closes.
                AppUtils.dismissRechargeDialog();
                // falls through to dismiss
            case R.id.btn_and:
                dismiss();
                break;
        }
    }
}
