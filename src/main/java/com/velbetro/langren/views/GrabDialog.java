/*
 * Shows a dialog with a list of roles to grab. The role table depends on the shared roomType.
 * onCreateDialog inflates the layout and builds a GrabIdAdapter wired to the grab listener. It
 * fills a GrabDialogBean with the chosen table, a fixed price and three grab images, then gives
 * the bean to the adapter. selected and clearSelection then move the adapter's highlighted row,
 * and the close icon dismisses the dialog.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.GrabIdAdapter;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.GrabDialogBean;

/**
 * Dialog listing roles to grab; which role table it shows depends on the static roomType at the
 * time the dialog is built.
 */
@SuppressLint("ValidFragment")
public class GrabDialog extends BaseDialog implements View.OnClickListener {

    private ImageView img_close;
    private TextView tv_btm;

    /**
     * Static, so a setRoomType call on any instance changes the table that every GrabDialog builds
     * next.
     */
    private static int roomType;
    private Context context;
    private ListView lv_grab;
    private AlertDialog dialog;
    private GrabIdAdapter.OnGrabListener onGrabListener;
    /**
     * Each row holds a drawable resource at index 0 and a role name at index 1. The standard table
     * adds two rows to this one, and the advanced table adds one more.
     */
    private Object[][] studentRoles = {
            {R.drawable.icon_yuyanjiaa, "预言家"},
            {R.drawable.icon_lierena, "猎人"},
            {R.drawable.icon_nvwua, "女巫"},
            {R.drawable.icon_cunminga, "村民"},
            {R.drawable.icon_langrena, "狼人"}
    };
    private GrabIdAdapter grabIdAdapter;
    private Object[][] standardRoles = {
            {R.drawable.icon_yuyanjiaa, "预言家"},
            {R.drawable.icon_lierena, "猎人"},
            {R.drawable.icon_nvwua, "女巫"},
            {R.drawable.icon_cunminga, "村民"},
            {R.drawable.icon_langrena, "狼人"},
            {R.drawable.icon_shushia, "术士"},
            {R.drawable.icon_yehaizia, "野孩子"}
    };

    private Object[][] advancedRoles = {
            {R.drawable.icon_yuyanjiaa, "预言家"},
            {R.drawable.icon_lierena, "猎人"},
            {R.drawable.icon_nvwua, "女巫"},
            {R.drawable.icon_cunminga, "村民"},
            {R.drawable.icon_langrena, "狼人"},
            {R.drawable.icon_shushia, "术士"},
            {R.drawable.icon_yehaizia, "野孩子"},
            {R.drawable.icon_aishen, "爱神"}
    };
    /**
     * Three drawables passed to the adapter through the bean, next to the role table.
     */
    private int[] img_grab_id = {R.drawable.qiangshenfenyq, R.drawable.qiangshenfen, R.drawable.yiqiang};

    public GrabDialog() {
    }

    /**
     * The no-arg constructor leaves context and listener null, so onCreateDialog falls back to the
     * host activity.
     */
    public GrabDialog(Context context, GrabIdAdapter.OnGrabListener onGrabListener) {
        this.context = context;
        this.onGrabListener = onGrabListener;
    }

    public void setRoomType(int type) {
        roomType = type;
    }

    /**
     * Call only after onCreateDialog has run, since grabIdAdapter is created there.
     */
    public void selected(int selectionPosition) {
        grabIdAdapter.setSelectedPosition(selectionPosition);
    }

    /**
     * Position -1 marks no row as selected.
     */
    public void clearSelection(){
        grabIdAdapter.setSelectedPosition(-1);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(), R.layout.dialog_grab_id, null);


        lv_grab = (ListView) view.findViewById(R.id.ls_grab_id);
        img_close = (ImageView) view.findViewById(R.id.img_close);
        tv_btm = (TextView) view.findViewById(R.id.tv_btm);
        if (context == null) { //重建后由宿主提供上下文和监听
            context = getActivity();
            // The cast needs the host activity to implement OnGrabListener, or it throws
            // ClassCastException.
            onGrabListener = (GrabIdAdapter.OnGrabListener) getActivity();
        }
        grabIdAdapter = new GrabIdAdapter(context);
        grabIdAdapter.setOnGrabListener(onGrabListener);                    //给Adapter添加监听

        GrabDialogBean grabDialogBean = new GrabDialogBean();

        // Maps 0 to the student table, 1 to the standard table and 2 to the advanced table.
        switch (roomType) {
            case 0:
                grabDialogBean.setTitle_img(studentRoles);
                break;
            case 1:
                grabDialogBean.setTitle_img(standardRoles);
                break;
            case 2:
                grabDialogBean.setTitle_img(advancedRoles);
                break;
        }
        // The same price string is used for every room type.
        grabDialogBean.setPrice("25");
        grabDialogBean.setImg_grab(img_grab_id);

        grabIdAdapter.setBean(grabDialogBean);
        lv_grab.setAdapter(grabIdAdapter);


        builder.setView(view);
        img_close.setOnClickListener(this);
        // Kept in a field so that onClick can dismiss it.
        dialog = builder.create();
        return dialog;
    }

    /**
     * Only img_close registers this listener, so any call closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
