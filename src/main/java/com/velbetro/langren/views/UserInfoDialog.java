/*
 * Shows a player's profile card in a dialog. onCreateDialog looks up the views and starts an
 * asynchronous profile request, and onSuccess later fills those views and stores the parsed
 * UserInfo in user. The homepage, add-friend and gift buttons read that stored user, so they only
 * act after the profile has loaded. Kick and gift are handed to the host through
 * UserDialogListener. Add-friend sends a server request and, on a good reply, a Hyphenate contact
 * request, with canAddFriend blocking repeats.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.responsebean.RpWolfGifts;
import com.velbetro.langren.utils.LevelUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.RatingUtils;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.weight.RatingBar;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class UserInfoDialog extends BaseDialog implements View.OnClickListener,
        RequestManager.ResponseCallback, FailureListener {
    private TextView nameText, totalGamesText, winRateText, escapeRateText,
            levelText, cityText, idText, popularityText;
    private ImageButton addFriendButton;
    private RatingBar ratingBar;
    private SimpleDraweeView avatarView;
    /**
     * Id from the constructor. It is used for the profile request and the kick callback, while
     * homepage and add-friend use the id of the loaded user.
     */
    private int userId;
    /**
     * Created in onCreateDialog and used here only to fetch the gift list.
     */
    private BaseModel requester;
    /**
     * Starts true. The add-friend tap and a code-29 reply clear it, and onFailure sets it back to
     * true.
     */
    private boolean canAddFriend = true;
    private int roomId, position;
    private boolean canOperate;
    /**
     * Taken from the first dataList entry of the profile reply.
     */
    private String received;
    private UserDialogListener listener;
    /**
     * Null until the code-27 reply parses successfully; the button actions that need the profile
     * check it first.
     */
    private UserInfo user;

    /**
     * roomId and userId are handed back unchanged to onKick, and position to onGift. canOperate
     * only decides whether the kick button can appear.
     */
    public UserInfoDialog(int userId, int roomId, boolean canOperate, int position,
                          UserDialogListener listener) {
        this.userId = userId;
        this.roomId = roomId;
        this.canOperate = canOperate;
        this.position = position;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        requester = new BaseModel(this);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_userinof, null);
        // the kick button is only shown to operators, and never for their own profile
        int kickViewVisibility = View.GONE;
        if (canOperate) {
            // For example, an operator opening their own card gets GONE, and an operator opening
            // another player's card gets VISIBLE.
            kickViewVisibility = userId != AppState.currentUser.getId() ?
                    View.VISIBLE : View.GONE;
        }
        nameText = (TextView) dialogView.findViewById(R.id.tv_userName);
        ratingBar = (RatingBar) dialogView.findViewById(R.id.rat_user);
        totalGamesText = (TextView) dialogView.findViewById(R.id.tv_sum);
        winRateText = (TextView) dialogView.findViewById(R.id.tv_slv);
        escapeRateText = (TextView) dialogView.findViewById(R.id.tv_tplv);
        avatarView = (SimpleDraweeView) dialogView.findViewById(R.id.iv_img);
        levelText = (TextView) dialogView.findViewById(R.id.tv_dj);
        cityText = (TextView) dialogView.findViewById(R.id.tv_city);
        addFriendButton = (ImageButton) dialogView.findViewById(R.id.ib_addFriends);
        idText = (TextView) dialogView.findViewById(R.id.tv_idDes);
        popularityText = (TextView) dialogView.findViewById(R.id.tv_rq);

        dialogView.findViewById(R.id.ib_kick).setVisibility(kickViewVisibility);
        dialogView.findViewById(R.id.ib_kick).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_homepage).setOnClickListener(this);
        addFriendButton.setOnClickListener(this);
        dialogView.findViewById(R.id.ib_gift).setOnClickListener(this);
        // Request code 27 tags the profile fetch, and onSuccess matches on it. The body is a
        // one-element array with a numeric id, e.g. [{"id":1024}]. The views are looked up before
        // this so the callback can fill them.
        RequestManager.getInstance().setCallback(this).request("wolf.getUser", "[{\"id\":" + userId + "}]",
                27);

        AlertDialog dialog = builder.create();
        // The view is attached to the created AlertDialog rather than to the builder, so the
        // builder itself has no content.
        dialog.setView(dialogView);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_homepage:
                if (user != null) {
                    Intent intent = new Intent(getActivity(), HomepageActivity.class);
                    intent.putExtra("uid", "" + user.getId());
                    startActivity(intent);
                } else
                    ToastUtils.show(getActivity(), "跳转失败");
                break;
            case R.id.ib_addFriends:
                if (user != null && canAddFriend) {
                    if (user.getId() == AppState.currentUser.getId()) {
                        ToastUtils.show(getActivity(), "不能添加自己为好友");
                        return;
                    }
                    // The flag is cleared before sending, so repeated taps send at most one
                    // request. onFailure sets it back so the player can retry.
                    canAddFriend = false;
                    ToastUtils.show(getActivity(), "好友申请已发送！");
                    // Unlike the profile fetch, the uid goes out as a quoted string. Code 29
                    // routes the reply to the friend branch of onSuccess.
                    RequestManager.getInstance().setCallback(this).request("wolf.addFriend", "[{\"uid\":\"" + user.getId() + "\"}]",
                            29);
                } else
                    ToastUtils.show(getActivity(), "操作失败");
                break;
            case R.id.ib_gift:
                // The card closes first, whether or not a gift sheet follows. The listener and
                // user stay in fields, so a later gift-list reply can still call onGift.
                dismiss();
                if (listener != null && user != null) {
                    // The gift list is fetched only when nothing is cached yet; onGift then runs
                    // once the list arrives (onFailed, code 3).
                    if (AppState.giftList == null)
                        requester.fetchRaw(CommonAPI.WOLF_GIFTS, 3);
                    else
                        listener.onGift(user, position, true);
                }

                break;
            case R.id.ib_kick:
                if (listener != null) {
                    // Reports the constructor's userId rather than the loaded profile's, so
                    // kicking works even before the profile request returns.
                    listener.onKick(roomId, userId);
                }
                dismiss();
                break;
        }
    }


    @Override
    public void onFailure(Throwable e, int requestCode) {
        // Any failed request resets the flag, including a failed profile fetch, so a later tap can
        // send a friend request again.
        LogUtil.logWay("操作失败！");
        e.printStackTrace();
        canAddFriend = true;
    }

    @Override
    public void onSuccess(Object response, int requestCode) {
        if (requestCode == 27) {
            try {
                // The outer envelope code must be 0 and its msg must equal success, and the nested
                // value code must also be 0; otherwise the card stays empty and user stays null. A
                // missing key throws JSONException, which is caught and logged below.
                JSONObject obj = new JSONObject((String) response);
                JSONObject value = obj.getJSONObject("value");
                if (obj.getInt("code") == 0 && obj.getString("msg").equals("success")
                        && value.getInt("code") == 0) {
                    user = UserParser.parseUserInfo(value);
                    // A null parse result is turned into a JSONException so it takes the same log
                    // path as malformed JSON.
                    if (user == null) {
                        throw new JSONException("解析失败");
                    }
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();
                    // 最大小数位数
                    numberFormat.setMaximumFractionDigits(1);

                    // Escapes count toward the total but not toward sumGames. For example, 3 wins,
                    // 5 losses and 2 escapes give a total of 10.
                    int sumGames = user.getWin() + user.getLose();
                    int totalGames = user.getEscape() + sumGames;

                    nameText.setText(user.getNick());
                    totalGamesText.setText(totalGames + "");
                    // The total-0 branch avoids dividing by zero. With the numbers above, the win
                    // rate is 30% and the escape rate 20%; 1 win out of 3 games gives 33.3%
                    // because at most one decimal digit is kept.
                    winRateText.setText((totalGames == 0 ? "0" : numberFormat.format(((double) user.getWin() / (double) totalGames) * 100)) + "%");
                    escapeRateText.setText((totalGames == 0 ? "0" : numberFormat.format(((double) user.getEscape() / (double) totalGames) * 100)) + "%");
                    levelText.setText(LevelUtil.getLevelLabel(user.getExp()));
                    cityText.setText(user.getRegion());
                    idText.setText("ID " + user.getId());

                    ratingBar.setRating(RatingUtils.getStarCount(user.getPopularity()), RatingUtils.getStarDrawable(getActivity(), user.getPopularity()));
                    SpannableString spannableString = new SpannableString("" + user.getPopularity());
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFFF7800);
                    // The span starts at length minus the same length, which is 0, so it colours
                    // the whole popularity number in opaque orange.
                    spannableString.setSpan(colorSpan, spannableString.length() - ("" + user.getPopularity()).length(),
                            spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    popularityText.setText(spannableString);

                    // Hidden for existing friends (friend flag 1) and for the viewer's own card.
                    // Otherwise it keeps its layout visibility.
                    if (user.getFriend() == 1 || user.getId() == AppState.currentUser.getId()) {
                        addFriendButton.setVisibility(View.GONE);
                    }
                    avatarView.setImageURI(user.getImg_min());
                    // This is read last, so if dataList is missing, the fields above are already
                    // filled and user is set; the exception then only skips received.
                    received = value.getJSONArray("dataList").getJSONObject(0).getString("received");

                }
            } catch (JSONException e) {
                LogUtil.logWay("数据解析失败");
                e.printStackTrace();
            }
        } else if (requestCode == 29) {
            // The Hyphenate contact request goes out only when both the outer and the nested code
            // are 0. The current player's nick is passed as the second argument to addContact.
            DateBean bean = (DateBean) response;
            if (bean.getCode() == 0 && bean.getValue().getCode() == 0) {
                try {
                    EMClient.getInstance().contactManager().addContact(user.getId() + "", AppState.currentUser.getNick());
                    LogUtil.logWay("环信添加好友发送成功");
                } catch (HyphenateException e) {
                    LogUtil.logWay("环信添加好友发送失败");
                    e.printStackTrace();
                }
            }
            // The toast and the cleared flag apply whatever codes came back, so after any code-29
            // reply the button stays locked for this dialog.
            ToastUtils.show(getActivity(), "发送添加好友申请");
            canAddFriend = false;
        }
    }

    @Override
    public void onFailed(Object response, int requestCode) {
        if (requestCode == 3) {
            // The gift list is parsed with fastjson. With code 0 it fills the shared
            // AppState.giftList, so later gift taps skip the fetch; any other code leaves the
            // cache null, so the next tap fetches again.
            RpWolfGifts result = JSON.parseObject(response.toString(), RpWolfGifts.class);
            if (result.getCode() == 0) {
                AppState.giftList = result.getDataList();
                if (listener != null && user != null) {
                    listener.onGift(user, position, true);
                }
            }
        }
    }

    /**
     * Transport failures reported here are ignored, and canAddFriend is left as it was.
     */
    @Override
    public void onFailed(NormalFailed<okhttp3.Call> failed, int requestCode) {

    }

    /**
     * Host callbacks. onKick gets the room and user id from the constructor; onGift gets the loaded
     * profile.
     */
    public interface UserDialogListener {
        void onKick(int roomId, int userId);

        /**
         * Every call in this dialog passes open as true, together with the position given to the
         * constructor.
         */
        void onGift(UserInfo user, int position, boolean open);
    }
}
