/*
 * Collects one ID from the user and passes it to a listener as the "id" entry of a map, together
 * with the search type. A searchType of 6 sets the room-number title and hint; any other value
 * sets the user-search ones. Empty input shows a toast and keeps the dialog open. Otherwise the
 * listener is called if it is set, and the dialog closes.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;

import java.util.HashMap;

@SuppressLint("ValidFragment")
public class SearchDialog extends BaseDialog {
    private int searchType;// 6为搜索房间，其他为搜索用户
    private OnSearchListener listener;
    private View dialogView;
    /**
     * The layout is inflated from this passed-in context rather than from the activity.
     */
    private Context context;
    @SuppressLint("ValidFragment")
    public SearchDialog(int searchType, OnSearchListener listener, Context context) {
        this.searchType = searchType;
        this.listener = listener;
        this.context = context;
    }

    /**
     * One map per dialog instance: each confirm overwrites its "id" key and passes the same map
     * object to the listener.
     */
    private HashMap<Object, Object> params = new HashMap<>();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_search, null);
        dialogView.findViewById(R.id.ib_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        final EditText idInput = (EditText) dialogView.findViewById(R.id.et_roomId);
        TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
        title.setText(searchType == 6 ? "搜索房间号" : "搜索用户");
        idInput.setHint(searchType == 6 ? "请输入房间号" : "请输入用户ID");
        dialogView.findViewById(R.id.ib_determine).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                String idStr = idInput.getText().toString();
                // TextUtils.isEmpty only rejects null or zero-length text, so input made only of
                // spaces is passed on.
                if (TextUtils.isEmpty(idStr)) {
                    Toast.makeText(getContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                params.put("id", idStr);
                if (null != listener) {
                    listener.onSearch(params, searchType);
                }
                dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // setView on the created AlertDialog takes the place of builder.setView.
        dialog.setView(dialogView);
        return dialog;
    }


    public interface OnSearchListener {
        void onSearch(HashMap<Object, Object> params, int type);
    }
}
