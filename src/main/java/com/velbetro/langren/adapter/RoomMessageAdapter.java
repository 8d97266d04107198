/*
 * Feeds room messages to a list view, choosing one of three row layouts from each bean's type:
 * system, chat (shared by left and right sides), and judge. Messages enter only through
 * addMessage, which appends and refreshes the list. getView either inflates a new row, whose
 * holder tags itself onto the view, or takes the holder back from a recycled row's tag, then fills
 * just the fields that type uses. A system row whose poi is above 0 is drawn as a gift notice with
 * an icon and a colored middle part. Long-pressing chat or judge text copies it to the clipboard.
 */
package com.velbetro.langren.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.weight.RatingBar;

import java.util.ArrayList;
import java.util.List;

public class RoomMessageAdapter extends BaseAdapter implements View.OnLongClickListener {

    /**
     * The four type values double as Android view-type indexes, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_CHAT_LEFT = 1;
    public static final int TYPE_CHAT_RIGHT = 2;
    public static final int TYPE_JUDGE = 3;

    /**
     * Filled only by addMessage, in arrival order; the row position is the index into this list.
     */
    private List<RoomMessageBean> messages;
    private Context context;

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public RoomMessageAdapter(Context context) {
        this.context = context;
        messages = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // The type is read first because both the layout choice and the binding below depend on
        // it; ListView only hands back a convertView of the same view type, which is why the casts
        // further down match.
        int type = getItemViewType(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (type) {
                case TYPE_SYSTEM:
                    // Inflating against the parent without attaching gives the row the parent's
                    // layout params, and the ViewHolder constructor stores the holder in the
                    // view's tag for later reuse.
                    viewHolder = new SystemHolder(inflater.inflate(R.layout.item_room_message_system,
                            parent, false));
                    break;
                case TYPE_CHAT_LEFT:
                case TYPE_CHAT_RIGHT:
                    viewHolder = new ChatHolder(inflater.inflate(R.layout.item_room_message_chat,
                            parent, false));
                    break;
                case TYPE_JUDGE:
                    viewHolder = new JudgeHolder(inflater.inflate(R.layout.item_room_message_judge,
                            parent, false));
                    break;
            }
        } else {
            // The tag was set by the ViewHolder constructor when this row was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
            case TYPE_SYSTEM:
                SystemHolder holder0 = (SystemHolder) viewHolder;
                // A system message with poi above 0 is shown as a gift row. Its userName must be a
                // key of giftIconMap, because the int unboxing below fails on a missing key.
                if (  messages.get(position).poi >0) {
                    holder0.giftLayout.setVisibility(View.VISIBLE);
                    holder0.message.setVisibility(View.GONE);
                    holder0.image.setImageResource(AppState.giftIconMap.get(messages.get(position).userName));
                    String before=messages.get(position).message;
                    // For "A\nB\nC" start is 1 and end is 3, so the color span covers "\nB". With
                    // no newline both are -1 and setSpan throws, which the catch below logs,
                    // leaving the text uncolored.
                    int start = before.indexOf('\n');//第一个出现的索引位置
                    int end = before.lastIndexOf('\n');
                    SpannableString spannableString = new SpannableString(before);
                    LogUtil.logWay("礼物内容："+spannableString.toString());
                    try{
                        spannableString.setSpan(new ForegroundColorSpan(0xffff9600),
                                start, end ,  Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    holder0.description.setText(spannableString);

                }else {

                    // Both branches set visibility on the gift and plain views, so a recycled
                    // system row never keeps the other branch's layout.
                    holder0.giftLayout.setVisibility(View.GONE);
                    holder0.message.setVisibility(View.VISIBLE);
                    holder0.message.setText(messages.get(position).message);
                }

                break;
            case TYPE_CHAT_LEFT:
                ChatHolder holder1 = (ChatHolder) viewHolder;
                // The chat layout holds both sides; a left row hides the right-side views and
                // fills the left ones.
                holder1.rightUser.setVisibility(View.GONE);
                holder1.rightMessage.setVisibility(View.GONE);
                holder1.rightPosition.setVisibility(View.GONE);
                holder1.leftMessage.setText(messages.get(position).message);
                holder1.leftUser.setText(messages.get(position).userName);
                // Appending an empty string turns the seat number into text before it is set.
                holder1.leftPosition.setText(messages.get(position).poi+"");
                break;
            case TYPE_CHAT_RIGHT:
                ChatHolder holder2 = (ChatHolder) viewHolder;
                holder2.leftUser.setVisibility(View.GONE);
                holder2.leftMessage.setVisibility(View.GONE);
                holder2.leftPosition.setVisibility(View.GONE);
                holder2.rightMessage.setText(messages.get(position).message);
                holder2.rightUser.setText(messages.get(position).userName);
                holder2.rightPosition.setText(messages.get(position).poi+"");
                break;
            case TYPE_JUDGE:
                JudgeHolder holder3 = (JudgeHolder) viewHolder;
                holder3.messageView.setText(messages.get(position).message);
                break;
        }
        // For a recycled row this is the same view that came in as convertView.
        return viewHolder.itemView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four TYPE constants; getItemViewType must return a value below this.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The bean's type is passed through as the view type, so it must be one of the TYPE
        // constants.
        return messages.get(position).type;
    }



    @Override
    public boolean onLongClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The cast holds because the adapter is registered only on TextViews in the holders below.
        clipboard.setText(((TextView) v).getText().toString());
        ToastUtils.show(context, "复制成功");
        // Returning false leaves the long press unconsumed, so the view's other long-click
        // handling can still run.
        return false;
    }

    class SystemHolder extends ViewHolder {

        public TextView message;
        public RelativeLayout giftLayout;
        public TextView description;
        public ImageView image;
        public SystemHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.tv_message);
            giftLayout=(RelativeLayout)itemView.findViewById(R.id.rl_gift);
            description=(TextView)itemView.findViewById(R.id.tv_des);
            image=(ImageView) itemView.findViewById(R.id.iv_img);
        }
    }

    class ChatHolder extends ViewHolder {

        public TextView leftUser;
        public TextView leftMessage;
        public TextView rightUser;
        public TextView rightMessage;
        public TextView leftPosition;
        public TextView rightPosition;
        private RatingBar ratingBar;
        public ChatHolder(View itemView) {
            super(itemView);
            leftUser = (TextView) itemView.findViewById(R.id.tv_left_user);
            leftMessage = (TextView) itemView.findViewById(R.id.tv_left_massage);
            // Registered once per inflated row, so recycled rows keep the copy-on-long-press
            // behavior without re-registering.
            leftMessage.setOnLongClickListener(RoomMessageAdapter.this);
            rightUser = (TextView) itemView.findViewById(R.id.tv_right_user);
            rightMessage = (TextView) itemView.findViewById(R.id.tv_right_massage);
            rightMessage.setOnLongClickListener(RoomMessageAdapter.this);
            leftPosition=(TextView)itemView.findViewById(R.id.tv_left_position);
            rightPosition=(TextView)itemView.findViewById(R.id.tv_right_position);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rat_user);
        }
    }

    class JudgeHolder extends ViewHolder {

        public TextView messageView;

        public JudgeHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.tv_judge_message);
            messageView.setOnLongClickListener(RoomMessageAdapter.this);
        }
    }

    /**
     * The new message becomes the last row; notifyDataSetChanged makes the list re-query getCount
     * and getView.
     */
    public void addMessage(RoomMessageBean bean){
        messages.add(bean);
        notifyDataSetChanged();
    }
}
