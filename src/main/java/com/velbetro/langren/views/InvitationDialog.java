/*
 * Shows the friends who can be invited to the room whose id was given. onCreateDialog builds a
 * dialog that stays open on outside touches. It then asks the RequestManager instance for page 1
 * of up to 250 friends. On success it fills the list with a FriendsAdapter that gets the room id
 * and request type. On failure it shows a toast, and the close button dismisses the dialog.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.FriendsAdapter;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.engine.handler.RequestManager;

@SuppressLint("ValidFragment")
public class InvitationDialog extends BaseDialog implements View.OnClickListener {
    private int roomId;

    /**
     * roomId is passed to the FriendsAdapter so each row can act on this room.
     */
    public InvitationDialog(int roomId) {
        this.roomId = roomId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_invitation, null);

        //给dialog设置自定义的view
        builder.setView(view);
        // The dialog is returned before the friends reply is handled, so the list only gets its
        // adapter when onSuccess runs.
        AlertDialog dialog = builder.create();
        //点击外部时不取消
        dialog.setCanceledOnTouchOutside(false);

        ListView lv_friends = (ListView) view.findViewById(R.id.lv_friends);
        view.findViewById(R.id.ib_close).setOnClickListener(this);              //给close按钮添加监听

        //请求好友列表数据
        RequestManager request = RequestManager.getInstance();
        // The callback is set on the instance from getInstance in the same chain that sends the
        // request. The 33 passed there is the request type, and onSuccess forwards the requestType
        // it receives to the adapter.
        request.setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onSuccess(Object json, int requestType) {
                FriendsBean bean = (FriendsBean) json;
                // An empty list leaves the ListView without an adapter; an error (also a bad
                // reply, which fails here) shows a notice in onFailure.
                if (bean.getValue().getDataList().size() > 0) {
                    FriendsAdapter adapter = new FriendsAdapter(getContext(), bean.getValue().getDataList(), requestType, roomId);
                    lv_friends.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Throwable ex, int requestType) {
                // Uses the inflated view's context for the toast.
                Toast.makeText(view.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
            }
        }).request("wolf.friends", "[{\"pageSize\":250,\"pageNo\":1}]", 33);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_close:
                dismiss();
            default:
                break;
        }
    }
}
