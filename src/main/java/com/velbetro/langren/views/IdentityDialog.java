/*
 * Shows a grid of eight identity icons for one numbered player, reports the tapped choice to a
 * listener, and then closes. The constructor stores the player number that the title shows.
 * onCreateDialog builds the grid from the icon array through the inner adapter, and onStart turns
 * off window dimming once the dialog window exists. setListener must be called before an icon is
 * tapped, because the click handler calls the listener directly.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;

@SuppressLint("ValidFragment")
public class IdentityDialog extends BaseDialog {

    private int selection = 0;
    private int[] identityIcons;
    private OnIdentitySelectedListener listener;
    private int playerNumber;

    {
        // The grid shows these icons in array order, and the click handler reports positions from
        // this order, with 3 and 4 swapped.
        identityIcons = new int[]{
                R.drawable.sf_langrena,  // 狼
                R.drawable.sf_cunminga,  // 民
                R.drawable.sf_nvwua,  // 女
                R.drawable.sf_yuyanjiaa,
                R.drawable.sf_lierena,
                R.drawable.sf_yehaizia,
                R.drawable.sf_shushia,
                R.drawable.sfbj_aishen,
        };
    }

    @SuppressLint("ValidFragment")
    public IdentityDialog(int playerNumber, int playerCount){
        this.playerNumber = playerNumber;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_identity, null);
        TextView title = dialogView.findViewById(R.id.tv_title);
        title.setText("你 将 要 标 记 [" + playerNumber + "] 号 玩 家 的 身 份 为");
        GridView gridView = dialogView.findViewById(R.id.gv_info);
        gridView.setAdapter(new IdentityAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 3 and 4 differ from the grid order. Tapping the fourth icon
                // (sf_yuyanjiaa, position 3) reports 4, tapping the fifth (sf_lierena, position 4)
                // reports 3, and every other position passes through unchanged.
                if (position == 3) {
                    position = 4;
                } else if (position == 4) {
                    position = 3;
                }
                listener.onSelect(position);
                dismiss();
            }
        });
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // A dim amount of 0 leaves the screen behind the dialog at full brightness. It is set here
        // because getDialog() only returns the dialog after onCreateDialog has run.
        params.dimAmount = 0.0f;
        dialogWindow.setAttributes(params);
    }

    public void setListener(OnIdentitySelectedListener listener) {
        this.listener = listener;
    }
    public interface OnIdentitySelectedListener {
        void onSelect(int identity);
    }

    /**
     * The adapter reads identityIcons directly. Each cell is a bare ImageView, and a recycled view
     * passed back by the grid is reused.
     */
    class IdentityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return identityIcons.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the drawable resource id, boxed as an Integer.
            return identityIcons[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, which is also what the click handler receives.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView icon;
            if (null == convertView) {
                icon = new ImageView(getContext());
            } else {
                icon = (ImageView) convertView;
            }
            icon.setImageResource(identityIcons[position]);
            return icon;
        }
    }
}
