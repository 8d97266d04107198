/*
 * Shows a bottom sheet for sending a gift to one user. The gift is picked from paged
 * AppState.giftList and the quantity from a popup of fixed counts. Pressing give builds a
 * ReqGiftBean from the selected gift and the quantity text, then sends it through requester with
 * request code 6. The response comes back to the Object overload of onFailed, which on code 0
 * shows a toast and reports the gift to the optional GiftListener. Network errors arrive at the
 * NormalFailed overload, which only shows a toast. selectedGift and numberText are shared between
 * the click that sends and the handler that reports.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.GiftPagerAdapter;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.bean.GiftBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.requestbean.ReqGiftBean;
import com.velbetro.langren.engine.networkutil.responsebean.base.DefaultBean;
import com.velbetro.langren.utils.AppUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;

import okhttp3.Call;

/**
 * Lint is silenced because the fragment takes its data through constructor arguments rather than a
 * Bundle.
 */
@SuppressLint("ValidFragment")
public class GiftDialog extends BaseDialog implements View.OnClickListener, FailureListener {

    private GiftPagerAdapter giftAdapter;
    private NoPreloadViewPager viewPager;
    private UserInfo user;
    /**
     * The context passed in is used for the pager adapter, the indicator dots, the popup and
     * toasts, in place of the fragment's own context.
     */
    private Context context;
    private PopupWindow numberPopup;
    private View numberPopupView;
    private TextView numberText;
    /**
     * Built with this dialog as its callback target, so both onFailed overloads below receive its
     * results.
     */
    private BaseModel requester = new BaseModel(this);
    private int mode;
    private LinearLayout indicator;
    /**
     * Set each time give is pressed and read when the response arrives, to describe the gift in
     * the listener callbacks.
     */
    private GiftBean selectedGift;
    private String[] numberOptions = new String[]{"9999", "1314", "888", "520", "188", "99", "66", "11", "1"};
    private TextView goldText;
    private boolean fromGame;
    /**
     * Only the seven-argument constructor sets these; otherwise both stay 0 and the gift message
     * shows seats [0].
     */
    private int playerNumber, targetNumber;
    /**
     * May be null, as with the four-argument constructor unless setListener is called; the
     * response handler checks before calling it.
     */
    private GiftListener listener;

    /**
     * Leaves the seat numbers and listener unset; setListener can supply the listener afterwards.
     */
    public GiftDialog(Context context, UserInfo user, int mode, boolean fromGame) {
        this.user = user;
        this.context = context;
        this.mode = mode;
        this.fromGame = fromGame;
    }

    public GiftDialog(Context context, UserInfo user, int mode, boolean fromGame, int playerNumber, int targetNumber, GiftListener listener) {
        this.user = user;
        this.context = context;
        this.mode = mode;
        this.fromGame = fromGame;
        this.playerNumber = playerNumber;
        this.targetNumber = targetNumber;
        this.listener = listener;
    }

    public void setListener(GiftListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Uses a plain Dialog with the gift style and no title, and binds the views before they are
     * attached.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift, null);
        bindViews(root);
        Dialog dialog = new Dialog(getActivity(), R.style.style_giftDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // The window attributes are changed in place and written back with setAttributes, so the
        // dialog sits at the bottom and spans the full width.
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        return dialog;
    }

    /**
     * One indicator dot is made per pager page, with the first yellow and the rest gray. Each dot
     * except the last gets 10 pixels of right padding as a gap.
     */
    private void bindViews(View root) {
        viewPager = root.findViewById(R.id.vp_gift);
        giftAdapter = new GiftPagerAdapter(context, AppState.giftList);
        viewPager.setAdapter(giftAdapter);
        indicator = root.findViewById(R.id.ll_indicator);
        for (int index = 0; index < giftAdapter.getCount(); ++index) {
            final ImageView item = new ImageView(context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index == 0) {
                item.setImageResource(R.drawable.round_yellow);
            } else {
                item.setImageResource(R.drawable.round_gray);
            }
            if (giftAdapter.getCount() - 1 != index) {
                item.setPadding(0, 0, 10, 0);
            }
            item.setLayoutParams(param);
            indicator.addView(item);
        }
        // The tag holds the index of the yellow dot; it must be set before any page change,
        // because onPageSelected casts it to Integer.
        indicator.setTag(0);
        viewPager.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: moving from page 0 to page 2 turns dot 0 gray and dot 2 yellow, then
                // stores 2 as the tag for the next change.
                int index = (Integer) indicator.getTag();
                ((ImageView) indicator.getChildAt(index)).setImageResource(R.drawable.round_gray);
                ((ImageView) indicator.getChildAt(position)).setImageResource(R.drawable.round_yellow);
                indicator.setTag(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        goldText = root.findViewById(R.id.tv_gold);
        // The balance is read once, when the views are bound.
        goldText.setText("" + AppState.currentUser.getBalance());
        root.findViewById(R.id.btn_give).setOnClickListener(this);
        root.findViewById(R.id.tv_recharge).setOnClickListener(this);
        // The text of this view is the quantity sent with the gift, and it is parsed as an integer
        // when the response arrives, so it must stay numeric.
        numberText = root.findViewById(R.id.tv_number);
        numberText.setOnClickListener(this);
    }

    /**
     * One handler serves recharge, give, the quantity field and each option in the quantity popup;
     * the popup options fall through to the default branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_recharge:
                // The recharge dialog is opened through the fragment manager before this dialog
                // closes itself.
                AppUtils.showRechargeDialog(getFragmentManager());
                dismiss();
                break;
            case R.id.btn_give:
                selectedGift = giftAdapter.getSelectedGift();
                // With no gift selected, a toast is shown and no request is sent.
                if (selectedGift == null) {
                    ToastUtils.show(context, "请选择礼物");
                    return;
                }
                ReqGiftBean gift = new ReqGiftBean();
                gift.setDesUid(user.getId());
                gift.setMark(selectedGift.getMark());
                gift.setName(selectedGift.getName());
                gift.setPopularity(selectedGift.getPopularity());
                gift.setPrice(selectedGift.getPrice());
                gift.setNum(numberText.getText().toString());
                // Request code 6 must match the case handled in onFailed(Object, int), or the
                // response is ignored.
                requester.fetchRequest(CommonAPI.WOLF_GIVEGIFT, gift, 6);
                break;
            case R.id.tv_number:
                // Taps on the quantity field toggle the popup. It is created once, on the first
                // tap, and reused after that.
                if (numberPopup != null && numberPopup.isShowing()) {
                    numberPopup.dismiss();
                } else {
                    if (numberPopup == null) {
                        numberPopupView = View.inflate(context, R.layout.pop_number, null);
                        numberPopup = new PopupWindow(numberPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        numberPopupView.findViewById(R.id.tv_1).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_11).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_66).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_99).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_188).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_520).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_1314).setOnClickListener(this);
                        numberPopupView.findViewById(R.id.tv_9999).setOnClickListener(this);
                        // A focusable, outside-touchable popup with a background drawable closes
                        // when the user touches outside it.
                        numberPopup.setFocusable(true);
                        numberPopup.setOutsideTouchable(true);
                        numberPopup.setBackgroundDrawable(new BitmapDrawable());
                    }
                    // The popup view is measured with unspecified specs just before showing, since
                    // on first use it has not been laid out and its measured height would be 0.
                    int[] position = new int[2];
                    numberText.getLocationOnScreen(position);
                    LogUtil.logWay("x:" + position[0] + "\ny:" + position[1]);
                    LogUtil.logWay("top:" + numberText.getTop());
                    LogUtil.logWay("MeasuredHeight:" + numberText.getMeasuredHeight());
                    LogUtil.logWay("Height:" + numberText.getHeight());
                    // x is one pixel left of tv_number's screen position; the options stand just
                    // above it, so y is its screen y less the options' height.
                    numberPopupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    numberPopup.showAtLocation(numberText, Gravity.NO_GRAVITY, position[0] - 1, position[1] - numberPopupView.getMeasuredHeight());
                }
                break;
            // Only the popup options reach this branch, and they exist only once the popup has
            // been built, so numberPopup is not null when dismiss is called.
            default:
                if (v.getId() == R.id.tv_1) {
                    numberText.setText("1");
                } else if (v.getId() == R.id.tv_11) {
                    numberText.setText("11");
                } else if (v.getId() == R.id.tv_66) {
                    numberText.setText("66");
                } else if (v.getId() == R.id.tv_99) {
                    numberText.setText("99");
                } else if (v.getId() == R.id.tv_188) {
                    numberText.setText("188");
                } else if (v.getId() == R.id.tv_520) {
                    numberText.setText("520");
                } else if (v.getId() == R.id.tv_1314) {
                    numberText.setText("1314");
                } else if (v.getId() == R.id.tv_9999) {
                    numberText.setText("9999");
                }
                numberPopup.dismiss();
                break;
        }
    }

    /**
     * Despite its name, this overload receives the server's response for the request code. Code 6
     * is the gift send, and only a DefaultBean code of 0 counts as success; any other code shows
     * nothing.
     */
    @Override
    public void onFailed(Object object, int requestCode) {
        switch (requestCode) {
            case 6:
                //赠送礼物
                DefaultBean bean = (DefaultBean) object;
                if (bean.getCode() == 0) {
                    ToastUtils.show(context, "赠送成功");
                    if (listener != null) {
                        // Reports receiver id, sender id, gift name, the icon looked up by gift
                        // mark, the sender's small avatar, the parsed quantity and the price as
                        // text.
                        listener.onGiftSent(user.getId(), AppState.currentUser.getId(), selectedGift.getName(), AppState.giftIconMapAlt.get(selectedGift.getMark()), AppState.currentUser.getImg_min(), Integer.parseInt(numberText.getText().toString()), "" + selectedGift.getPrice());
                        // Example: seats 3 and 7, popularity 2 and quantity 11 give "[3]号玩家 送给
                        // [7]号玩家", then the gift name " X 11", then "人气值 +22". A popularity of 0
                        // or less gets no plus sign.
                        String msg = "[" + playerNumber + "]号玩家 送给 [" + targetNumber + "]号玩家\n" + AppState.giftNameMap.get(selectedGift.getMark()) + " X " + numberText.getText().toString() + "\n人气值 " + (selectedGift.getPopularity() > 0 ? "+" : "") + (selectedGift.getPopularity() * Integer.parseInt(numberText.getText().toString()));
                        listener.onGiftMessage(msg, true, Integer.parseInt(numberText.getText().toString()), user.getId() + "", AppState.currentUser.getId() + "", selectedGift.getMark());
                    }
                }
                break;
        }
    }

    @Override
    public void onFailed(NormalFailed<Call> error, int requestCode) {
        // Any network failure, for any request code, shows the same retry toast.
        ToastUtils.show(context, "操作失败,请稍候重试");
    }

    /**
     * Called only after the server confirms a send; this class always passes isGift as true to
     * onGiftMessage.
     */
    public interface GiftListener {
        void onGiftSent(int desUid, int uid, String giftName, int giftIcon, String senderAvatar, int num, String price);

        void onGiftMessage(String msg, boolean isGift, int num, String desUid, String uid, String giftMark);
    }

}
