/*
 * Shows a grid of sign-in states from SignAdapter, with a sign button and a close icon. The
 * adapter is built in the constructor, so setSigned can change a cell whether or not the dialog
 * has been shown. The sign button only calls the listener and leaves the dialog open; the close
 * icon dismisses it.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.SignAdapter;
import com.velbetro.langren.base.BaseDialog;

@SuppressLint("ValidFragment")
public class SignDialog extends BaseDialog implements View.OnClickListener {
    private GridView signGrid;
    private SignAdapter adapter;
    private OnSignListener listener;
    private ImageView signButton;
    private ImageView closeButton;
    /**
     * Kept so onClick can dismiss the same AlertDialog that onCreateDialog returned.
     */
    private AlertDialog dialog;
    private Context context;
    @SuppressLint("ValidFragment")
    public SignDialog(Context context, OnSignListener listener) {
        this.adapter = new SignAdapter(context);
        this.listener = listener;
        this.context = context;
    }

    public void setSigned(int position, boolean signed) {
        // Forwards to the adapter, which backs the sign grid.
        adapter.setSignState(position, signed);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = View.inflate(getContext(), R.layout.dialog_sign, null);
        signGrid = (GridView) dialogView.findViewById(R.id.gv_sign);
        signGrid.setAdapter(adapter);
        dialogView.findViewById(R.id.img_close).setOnClickListener(this);
        signButton = (ImageView) dialogView.findViewById(R.id.img_sign);
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after signing, so the listener can update cells through
                // setSigned.
                listener.onSign();
            }
        });
        builder.setView(dialogView);
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only img_close is wired to this handler, so any call here closes the dialog.
        dialog.dismiss();
    }

    public interface OnSignListener {
        void onSign();
    }
}
