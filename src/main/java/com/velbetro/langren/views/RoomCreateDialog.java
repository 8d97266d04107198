/*
 * Builds an input dialog that works in one of two modes. In create mode it needs a room name and
 * password; in join mode it hides the name field and needs only the password. Confirm checks the
 * input, calls the listener and then closes; cancel closes without calling it.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;

/**
 * Asks for the name and password of a new password room (create), or for the password of the
 * room being joined (join), and passes them to the listener.
 */
@SuppressLint("ValidFragment")
public class RoomCreateDialog extends BaseDialog {
    private boolean create;// true为创建房间，false为输入密码加入房间
    /**
     * May be null; a valid submit then only closes the dialog.
     */
    private RoomSubmitListener listener;
    private Context context;

    @SuppressLint("ValidFragment")
    public RoomCreateDialog(Context context, boolean create, RoomSubmitListener listener) {
        this.context = context;
        this.create = create;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with the context given to the constructor.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_room_create, null);
        TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
        title.setText(create ? "创建房间" : "请输入房间密码");
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.et_name);
        final EditText pwdInput = (EditText) dialogView.findViewById(R.id.et_pwd);
        // In join mode the name field is hidden.
        nameInput.setVisibility(create ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.ib_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without telling the listener.
                dismiss();
            }
        });
        dialogView.findViewById(R.id.ib_determine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                String pwd = pwdInput.getText().toString();
                // Create needs both fields filled; join needs only the password. On empty input a
                // toast is shown and the dialog stays open.
                if ((create && TextUtils.isEmpty(name)) || TextUtils.isEmpty(pwd)) {
                    Toast.makeText(getContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (null != listener) {
                    // isJoin is the opposite of create; the number argument gets the name field's
                    // text, even in join mode.
                    listener.onSubmit(!create, name, pwd);
                }
                // Closes only after the input passed the check.
                dismiss();
            }
        });
        // The custom view is set on the built dialog rather than on the builder.
        AlertDialog dialog = builder.create();
        dialog.setView(dialogView);
        return dialog;
    }

    public interface RoomSubmitListener {
        void onSubmit(boolean isJoin, String number, String password);
    }
}
