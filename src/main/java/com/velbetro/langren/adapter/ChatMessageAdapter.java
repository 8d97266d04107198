/*
 * Binds a list of chat messages to list rows, picking one of two row layouts from each message's
 * invitation flag: ordinary messages or room invitations. An ordinary message's text is parsed as
 * JSON into a ChatTypeBean, and the first of its text, voice or image fields that is set decides
 * which of three containers is shown; any exception falls back to showing the raw text. Voice rows
 * share one MediaPlayer and the playingIndex field, so tapping the row that is playing stops it,
 * and tapping another row restarts the player on that row's source. Invitation rows read and write
 * the global AppState to decide whether a tap joins a room, then close the hosting ChatActivity
 * and post to the EventBus.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.ZoomActivity;
import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.ChatTypeBean;
import com.velbetro.langren.bean.MessageEMBean;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.utils.BitmapUtil;
import com.velbetro.langren.utils.DensityUtils;
import com.velbetro.langren.utils.FileUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.TimeFormatter;
import com.velbetro.langren.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
    /**
     * Held by reference exactly as passed in, so addMessage appends to the caller's list; only
     * getCount and addMessage tolerate a null list.
     */
    private List<ChatMessageBean> messages;
    private Context context;
    private String myAvatar;
    /**
     * These two values are the only types getItemViewType returns, and they must stay within
     * 0..getViewTypeCount()-1.
     */
    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_INVITATION = 1;
    private String opponentAvatar;
    /**
     * One player for the whole adapter, so at most one voice message plays at a time; every voice
     * row's click handler drives this same instance.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * List position of the voice message now playing, or -1 for none; both voice click handlers
     * compare it with their own captured position to choose play or stop.
     */
    private int playingIndex = -1;
    /**
     * Each voice bind appends its play icon here, and animationStates records the side (true for
     * left/received, false for right/sent) so setStaticPlayIcon can restore the matching still
     * frame.
     */
    private List<ImageView> animatingViews = new ArrayList<>();
    private HashMap<ImageView, Boolean> animationStates = new HashMap<>();

    public ChatMessageAdapter(List<ChatMessageBean> messages, Context context, String myAvatar, String opponentAvatar) {
        this.messages = messages;
        this.context = context;
        this.myAvatar = myAvatar;
        // Set once here, before any data source; reset() in the click handlers clears the player's
        // state, which is why each handler sets the volume again after it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置播放多媒体的类型
        mediaPlayer.setVolume(500, 500);
        this.opponentAvatar = opponentAvatar;
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The timestamp serves as the row id, so two messages with the same time get the same id.
        return messages.get(position).getTime();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Stays null until a case below inflates a new row; a recycled row's holder comes back
        // through its tag, and getItemViewType ensures the recycled view has the same layout as
        // the case that casts it.
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ChatMessageBean bean = messages.get(position);
        switch (getItemViewType(position)) {
            case VIEW_TYPE_MESSAGE: {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_chat_message, null);
                    viewHolder = new ChatViewHolder(convertView);
                }
                ChatViewHolder holder = (ChatViewHolder) viewHolder;
                // The time header is hidden when a message follows the previous one by less than
                // 200000 ms. For example, times 1,000,000 and 1,150,000 differ by 150,000, so the
                // second row hides it; the first row always shows it.
                if (position != 0 && messages.get(position).getTime() - messages.get(position - 1).getTime() < 200000) {
                    holder.timeText.setVisibility(View.GONE);
                } else {
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(TimeFormatter.formatTime(bean.getTime()));
                }
                try {
                    // Branch order matters: a text field wins over voice and image when several
                    // are set; an object with only a voice field takes the voice branch.
                    ChatTypeBean chatTypeBean = JSON.parseObject(bean.getText(), ChatTypeBean.class);
                    if (chatTypeBean.getText() != null) {
                        bindTextMessage(chatTypeBean.getText(), holder, bean.getIsMeSend());
                    } else if (chatTypeBean.getVoice() != null) {
                        bindVoiceMessage(bean, holder, chatTypeBean, position);
                    } else if (chatTypeBean.getImage() != null) {
                        bindImageMessage(bean, holder, chatTypeBean);
                    }
                } catch (Exception e) {
                    //解析失败时按纯文本显示
                    e.printStackTrace();
                    // Exceptions thrown inside the binders above also land here, so such a row is
                    // shown as its raw stored string.
                    bindTextMessage(bean.getText(), holder, bean.getIsMeSend());
                }

                break;
            }
            case VIEW_TYPE_INVITATION: {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_chat_invitation, null);
                    viewHolder = new InvitationViewHolder(convertView);
                }
                InvitationViewHolder holder = (InvitationViewHolder) viewHolder;
                RelativeLayout layout;
                // The invitation text is the room id, and only the sender's side is shown (made
                // visible again, since a recycled row may have had it hidden).
                if (bean.getIsMeSend()) {
                    holder.rightRoomId.setText(bean.getText());
                    holder.rightRoomId.setVisibility(View.VISIBLE);
                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.rightContainer.setVisibility(View.VISIBLE);
                    holder.leftRoomId.setVisibility(View.GONE);
                    holder.leftImage.setVisibility(View.GONE);
                    // The sent-side invitation always shows the current user's small avatar, read
                    // from AppState rather than from the adapter's avatar fields.
                    holder.rightImage.setImageURI(AppState.currentUser.getImg_min());
                    holder.leftContainer.setVisibility(View.GONE);
                    layout = holder.rightContainer;
                } else {
                    holder.leftRoomId.setText(bean.getText());
                    holder.leftRoomId.setVisibility(View.VISIBLE);
                    holder.leftImage.setVisibility(View.VISIBLE);
                    holder.leftContainer.setVisibility(View.VISIBLE);
                    holder.rightRoomId.setVisibility(View.GONE);
                    holder.rightImage.setVisibility(View.GONE);
                    holder.rightImage.setImageURI(AppState.currentUser.getImg_min());
                    layout = holder.leftContainer;
                    holder.rightContainer.setVisibility(View.GONE);
                }

                // A fresh listener is attached on every bind, replacing the one a recycled row
                // carried, so the captured bean is always this row's message.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Disabled to absorb repeated taps. Only the roomState 2 branch re-enables
                        // it.
                        v.setEnabled(false);
                        if (AppState.roomState == 2) {
                            Toast.makeText(context, "游戏中，无法加入房间", Toast.LENGTH_SHORT).show();
                            v.setEnabled(true);
                            return;
                        }
                        // When roomState is 1, a non-numeric text is silently ignored. A different
                        // id is stored, the chat closes, and a RoomMessageBean is posted.
                        if (AppState.roomState == 1) {
                            try {
                                int id = Integer.parseInt(bean.getText());
                                // For example, with joinRoomId 1024, the text "1024" only shows a
                                // toast, while "2048" replaces the stored id and triggers the
                                // close-and-post path.
                                if (AppState.joinRoomId == id) {
                                    Toast.makeText(context, "已经在房间内...", Toast.LENGTH_SHORT).show();
                                } else {
                                    AppState.joinRoomId = id;
                                    ((ChatActivity) context).finish();
                                    EventBus.getInstance().post(new RoomMessageBean(true));
                                }
                            } catch (Exception e) {
                            }
                            return;
                        }
                        // Any other roomState: a numeric text is posted as an Integer event after
                        // the chat closes; a non-numeric text still closes the chat but posts
                        // nothing.
                        try {
                            int id = Integer.parseInt(bean.getText());
                            ((ChatActivity) context).finish();
                            EventBus.getInstance().post(id);
                        } catch (Exception e) {
                            ((ChatActivity) context).finish();
                        }
                    }
                });
                break;
            }
        }
        // The holder's itemView is the view that was just inflated or the recycled convertView
        // whose tag it was.
        return viewHolder.itemView;
    }

    /**
     * Captures position, so playback toggling is keyed by list position, not by message. Shows
     * only the voice container and the bubble for the sender's side.
     */
    private void bindVoiceMessage(final ChatMessageBean bean, final ChatViewHolder holder, final ChatTypeBean chatTypeBean, final int position) {
        holder.textContainer.setVisibility(View.GONE);
        holder.voiceContainer.setVisibility(View.VISIBLE);
        holder.imageContainer.setVisibility(View.GONE);

        if (bean.getIsMeSend()) {
            holder.leftVoiceContainer.setVisibility(View.GONE);
            holder.rightVoiceContainer.setVisibility(View.VISIBLE);
            // Registered with false so a later reset shows the right-facing still frame.
            animatingViews.add(holder.rightPlayIcon);
            animationStates.put(holder.rightPlayIcon, false);
            holder.rightHeader.setImageURI(myAvatar);
        } else {
            // Registered with true so resets use the left-facing still frame.
            animationStates.put(holder.leftPlayIcon, true);
            animatingViews.add(holder.leftPlayIcon);
            holder.leftVoiceContainer.setVisibility(View.VISIBLE);
            holder.rightVoiceContainer.setVisibility(View.GONE);
            holder.leftHeader.setImageURI(opponentAvatar);
        }

        holder.rightVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    for (ImageView imageView : animatingViews) {
                        // Runs before the toggle, so no icon keeps animating whichever branch
                        // follows.
                        setStaticPlayIcon(imageView, animationStates.get(imageView));//用户点击后就需要停止所有的语音播放动画，此时用户要么播放别的语音，要么准备播放这一个语音，总之就是有播放按钮按下，肯定需要停止所有的动画播放
                    }
                    // playingIndex is set only after start() returns, so if the source fails to
                    // load, the catch shows a toast and the previous index stays.
                    if (playingIndex != position) {
                        startPlayAnimation(holder.rightPlayIcon, false);
                        // reset() puts the player back in the idle state, which setDataSource
                        // requires. prepare() is synchronous, so the seek (allowed only once
                        // prepared) and start() can follow directly.
                        mediaPlayer.reset();
                        mediaPlayer.setVolume(500, 500);
                        LogUtil.logWay("voice:" + chatTypeBean.getVoice());
                        mediaPlayer.setDataSource(chatTypeBean.getVoice());
                        mediaPlayer.prepare();
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        playingIndex = position;
                    } else {
                        // A second tap on the playing row clears the index, so the next tap goes
                        // through reset() and plays from the start again.
                        playingIndex = -1;
                        setStaticPlayIcon(holder.rightPlayIcon, false);
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(context, "播放异常");
                }
            }
        });

        // The player holds a single completion listener, so each voice bind replaces it with an
        // identical one that returns every registered icon to its still frame.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!mp.isPlaying()) {
                    for (ImageView imageView : animatingViews) {
                        setStaticPlayIcon(imageView, animationStates.get(imageView));//主要用于播放结束后停止所有的动画
                    }
                }
            }
        });
        // Mirrors the right-side handler, except that it starts no frame animation before playing.
        holder.leftVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    for (ImageView imageView : animatingViews) {
                        setStaticPlayIcon(imageView, animationStates.get(imageView));//用户点击后就需要停止所有的语音播放动画，此时用户要么播放别的语音，要么准备播放这一个语音，总之就是有播放按钮按下，肯定需要停止所有的动画播放
                    }
                    if (playingIndex != position) {
                        mediaPlayer.reset();
                        LogUtil.logWay("voice:" + chatTypeBean.getVoice());
                        mediaPlayer.setVolume(500, 500);
                        mediaPlayer.setDataSource(chatTypeBean.getVoice());
                        mediaPlayer.prepare();
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        playingIndex = position;
                    } else {
                        playingIndex = -1;
                        // true selects the left-facing still frame for this received message.
                        setStaticPlayIcon(holder.leftPlayIcon, true);
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(context, "播放异常");
                }
            }
        });
    }

    /**
     * Both image views are tagged with the image path so their click handlers read it back from
     * the tapped view. A second decode at 160x160 is tried only when the first returns null and
     * the path is an existing file.
     */
    private void bindImageMessage(ChatMessageBean bean, final ChatViewHolder holder, ChatTypeBean chatTypeBean) {
        holder.textContainer.setVisibility(View.GONE);
        holder.voiceContainer.setVisibility(View.GONE);
        holder.imageContainer.setVisibility(View.VISIBLE);
        // The target size is a third of the screen width minus 5 px; for example, a 1080 px wide
        // screen asks for 1080 / 3 - 5 = 355 px square.
        Bitmap bitmap = loadThumbnail(chatTypeBean.getImage());
        holder.rightDesImage.setTag(chatTypeBean.getImage());
        holder.leftDesImage.setTag(chatTypeBean.getImage());
        if (bitmap == null && new File(chatTypeBean.getImage()).exists()) {
            bitmap = BitmapUtil.decodeScaleImage(chatTypeBean.getImage(), 160, 160);
        }
        if (bean.getIsMeSend()) {
            holder.rightImageContainer.setVisibility(View.VISIBLE);
            holder.leftImageContainer.setVisibility(View.GONE);
            setImageBitmapOrDefault(bitmap, holder.rightDesImage, null);
            holder.rightImage.setImageURI(myAvatar);
            holder.rightDesImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ZoomActivity.class);
                    // The tapped view's tag, the image path set during binding, is passed to
                    // ZoomActivity under the key "headerUrl".
                    intent.putExtra("headerUrl", (String) v.getTag());
                    context.startActivity(intent);
                }
            });
        } else {
            holder.rightImageContainer.setVisibility(View.GONE);
            holder.leftImageContainer.setVisibility(View.VISIBLE);
            setImageBitmapOrDefault(bitmap, holder.leftDesImage, null);
            holder.leftImage.setImageURI(opponentAvatar);
            holder.leftDesImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ZoomActivity.class);
                    intent.putExtra("headerUrl", (String) v.getTag());
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * A null bitmap falls back to the bundled default image, so a missing or undecodable file
     * still draws something. The bean argument is not read here.
     */
    public void setImageBitmapOrDefault(Bitmap bitmap, SimpleDraweeView imageView, final MessageEMBean bean) {
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.ease_default_image);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private Bitmap loadThumbnail(String imagePath) {
        Bitmap bitmap = FileUtils.decodeSampledBitmap(imagePath, DensityUtils.getInstance().getScreenWidth() / 3 - 5,
                DensityUtils.getInstance().getScreenWidth() / 3 - 5);
        LogUtil.logWay("图片位置1：" + bitmap);
        return bitmap;
    }

    /**
     * Returns null when the file cannot be opened, printing the stack trace instead of throwing.
     */
    public static Bitmap decodeFile(String filePath) {
        Bitmap b = null;
        try {
            FileInputStream fIn = new FileInputStream(filePath);
            b = BitmapFactory.decodeStream(fIn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Shows only the text container and fills the bubble and avatar for the sender's side, hiding
     * the other side so a recycled row shows no stale bubble.
     */
    private void bindTextMessage(String text, ChatViewHolder holder, boolean isMeSend) {
        holder.imageContainer.setVisibility(View.GONE);
        holder.textContainer.setVisibility(View.VISIBLE);
        holder.voiceContainer.setVisibility(View.GONE);
        if (isMeSend) {
            holder.leftTextContainer.setVisibility(View.GONE);
            holder.rightTextContainer.setVisibility(View.VISIBLE);
            holder.rightText.setText(text);
            holder.rightAvatar.setImageURI(myAvatar);
        } else {
            holder.rightTextContainer.setVisibility(View.GONE);
            holder.leftTextContainer.setVisibility(View.VISIBLE);
            holder.leftText.setText(text);
            holder.leftAvatar.setImageURI(opponentAvatar);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two VIEW_TYPE constants so the list keeps separate recycle pools and
        // never hands an invitation row to the message case, or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getIsInvitation() ? VIEW_TYPE_INVITATION : VIEW_TYPE_MESSAGE;
    }

    /**
     * Builds a looping three-frame animation at 500 ms per frame, one 1.5 s cycle, from the frame
     * set for the chosen side. It replaces the icon's drawable until setStaticPlayIcon swaps in a
     * still frame.
     */
    private void startPlayAnimation(ImageView playIcon, boolean isLeft) {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        if (isLeft) {
            animationDrawable.addFrame(context.getResources().getDrawable(R.drawable.ic_play_anwser1), 500);
            animationDrawable.addFrame(context.getResources().getDrawable(R.drawable.ic_play_anwser2), 500);
            animationDrawable.addFrame(context.getResources().getDrawable(R.drawable.ic_play_anwser3), 500);
        } else {
            animationDrawable.addFrame(context.getResources().getDrawable(R.drawable.ic_play_anwser1_right), 500);
            animationDrawable.addFrame(context.getResources().getDrawable(R.drawable.ic_play_anwser2_right), 500);
            animationDrawable.addFrame(context.getResources().getDrawable(R.drawable.ic_play_anwser3_right), 500);
        }
        animationDrawable.setOneShot(false);
        playIcon.setImageDrawable(animationDrawable);
        animationDrawable.start();
    }

    /**
     * Stops the shared player if it exists; icons and playingIndex are left as they are.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * The still frame is the third frame of that side's animation, so the icon rests on the same
     * image the animation loops through.
     */
    private void setStaticPlayIcon(ImageView imageView, boolean isLeft) {
        imageView.setImageDrawable(isLeft ? context.getResources().getDrawable(R.drawable.ic_play_anwser3) :
                context.getResources().getDrawable(R.drawable.ic_play_anwser3_right));
    }

    /**
     * One layout holds text, image and voice variants for both sides; each binder sets the
     * visibility of the three top-level containers, since a recycled row may have shown another
     * variant.
     */
    class ChatViewHolder extends ViewHolder {
        public TextView timeText;
        public TextView leftText;
        public SimpleDraweeView leftAvatar;
        public TextView rightText;
        public SimpleDraweeView rightAvatar;
        private LinearLayout imageContainer;
        private LinearLayout textContainer, voiceContainer;
        private LinearLayout leftTextContainer;
        private LinearLayout rightTextContainer;
        private LinearLayout leftImageContainer;
        private LinearLayout rightImageContainer;
        private LinearLayout leftVoiceContainer, rightVoiceContainer;
        private SimpleDraweeView leftImage;
        private SimpleDraweeView rightImage;
        private SimpleDraweeView leftDesImage;
        private SimpleDraweeView rightDesImage;
        private SimpleDraweeView leftHeader, rightHeader;
        private ImageView leftPlayIcon, rightPlayIcon;
        private LinearLayout leftVoice, rightVoice;

        /**
         * Each view is looked up by id once per inflated row; getView then reuses this holder
         * through the row's tag.
         */
        public ChatViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);

            leftText = (TextView) itemView.findViewById(R.id.tv_leftDes);
            leftAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_leftImg);
            rightText = (TextView) itemView.findViewById(R.id.tv_rightDes);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.ll_img);
            rightAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_rightImg);
            textContainer = (LinearLayout) itemView.findViewById(R.id.ll_text);
            voiceContainer = (LinearLayout) itemView.findViewById(R.id.ll_voice);
            leftTextContainer = (LinearLayout) itemView.findViewById(R.id.ll_text_left_content);
            rightTextContainer = (LinearLayout) itemView.findViewById(R.id.ll_text_right_content);
            leftImageContainer = (LinearLayout) itemView.findViewById(R.id.ll_img_left_content);
            rightImageContainer = (LinearLayout) itemView.findViewById(R.id.ll_img_right_content);
            leftVoiceContainer = (LinearLayout) itemView.findViewById(R.id.ll_left_voice_content);
            rightVoiceContainer = (LinearLayout) itemView.findViewById(R.id.ll_right_voice_content);

            leftVoice = (LinearLayout) itemView.findViewById(R.id.ll_voice_left);
            rightVoice = (LinearLayout) itemView.findViewById(R.id.ll_voice_right);

            leftImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_leftImg_img);
            rightImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_rightImg_img);
            leftDesImage = (SimpleDraweeView) itemView.findViewById(R.id.img_leftDes);
            rightDesImage = (SimpleDraweeView) itemView.findViewById(R.id.img_rightDes);

            leftHeader = (SimpleDraweeView) itemView.findViewById(R.id.img_header_left);
            rightHeader = (SimpleDraweeView) itemView.findViewById(R.id.img_header_right);

            leftPlayIcon = (ImageView) itemView.findViewById(R.id.img_play_left);
            rightPlayIcon = (ImageView) itemView.findViewById(R.id.img_play_right);
        }
    }

    /**
     * The received-side image is a plain ImageView, while the sent side is a SimpleDraweeView,
     * which is what lets getView pass it a URI.
     */
    class InvitationViewHolder extends ViewHolder {
        public ImageView leftImage;
        public TextView leftRoomId;
        public SimpleDraweeView rightImage;
        public TextView rightRoomId;
        public RelativeLayout leftContainer, rightContainer;

        public InvitationViewHolder(View itemView) {
            super(itemView);
            leftImage = (ImageView) itemView.findViewById(R.id.iv_left_Img);
            leftRoomId = (TextView) itemView.findViewById(R.id.tv_left_roomId);
            rightImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_right_Img);
            rightRoomId = (TextView) itemView.findViewById(R.id.tv_right_roomId);
            leftContainer = (RelativeLayout) itemView.findViewById(R.id.rl_left_invitation);
            rightContainer = (RelativeLayout) itemView.findViewById(R.id.rl_right_invitation);
        }
    }

    /**
     * Does nothing when the list is null; otherwise it appends to the shared list and refreshes
     * the list view.
     */
    public void addMessage(ChatMessageBean message) {
        if (messages != null) {
            messages.add(message);
            notifyDataSetChanged();
        }
    }
}
