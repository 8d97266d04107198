/*
 * Shows another player's profile page for the user id in the "uid" intent extra. onCreate requests
 * the user record, and the response callback parses it into gift data and user data that
 * bindUserInfo writes into the views. All requests go through one BaseModel and come back to
 * onFailed(Object, int), which switches on the request code; transport failures go to the other
 * onFailed overload instead. Taps then open the image viewer, the gift list, a friend request or
 * chat, or the gift dialog, and these read userInfo, which is set only after that first response
 * is parsed. logout ends the session when the gift request answers with code 1006.
 */
package com.velbetro.langren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.GiftRecordAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.netwrokconstart.DataResult;
import com.velbetro.langren.engine.networkutil.responsebean.RpGiftBean;
import com.velbetro.langren.engine.networkutil.responsebean.RpWolfGifts;
import com.velbetro.langren.utils.LevelUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.RatingUtils;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.views.GiftDialog;
import com.velbetro.langren.weight.RatingBar;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.NumberFormat;
import java.util.Map;

public class HomepageActivity extends BaseActivity implements View.OnClickListener,FailureListener{

    private TextView tvSl;//胜率
    private TextView tvSlNumber;//胜利次数
    private TextView tvSbNumber;//失败次数
    private TextView tvTpl;//逃跑
    private TextView tvUserName;
    private TextView tvDjDes;//等级
    private TextView tvCity;//城市
    private TextView tvQmdes;//签名
    private TextView tvRqz;//人气值
    private TextView tvZdId;
    private SimpleDraweeView ivImg;
    /**
     * Sends every request of this page; each call passes a DataResult code that onFailed(Object,
     * int) later switches on to pick the handler.
     */
    private BaseModel requester;
    /**
     * Id of the profile to show, read from the launching intent; when it is missing or empty no
     * request is made and only an error toast appears.
     */
    private String uid;
    /**
     * Parsed from the same user-record response body as userInfo; null until that response
     * arrives.
     */
    private RpGiftBean giftBean;//礼物信息
    private UserInfo userInfo;//用户信息
    private RatingBar rat_user;
    /**
     * Created lazily on the first gift tap or gift-list response and reused for every later gift
     * tap on this page.
     */
    private GiftDialog giftDialog;
    private ScrollView sv_info;//滚动控件
    private String received;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before initViews and the first request, since onCreate uses it right away when uid
        // is present.
        requester = new BaseModel(this);
        setContentView(R.layout.activity_homepage);
        BaseApplication.addActivity(this);
        uid = getIntent().getStringExtra("uid");
        initViews();
        if (!TextUtils.isEmpty(uid)){
            // The user record comes back through onFailed(Object, int) under RESULT_WOLF_GETUSER,
            // which parses it and then calls bindUserInfo.
            requester.fetchAndDispatch(CommonAPI.WOLF_GETUSER, uid, DataResult.RESULT_WOLF_GETUSER);
        } else {
            ToastUtils.show(this, "数据异常");
        }
    }

    /**
     * Fills the profile views; it needs giftBean and userInfo, so it runs only after the user
     * record is parsed. The four click targets get their listener from this class only here, not
     * before the data arrives.
     */
    private void bindUserInfo() {
        rat_user = (RatingBar) findViewById(R.id.rat_user);
        GridView gv_gift = (GridView) findViewById(R.id.gv_gift);
        gv_gift.setAdapter(new GiftRecordAdapter(giftBean.getReceived(),this,1));
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        // Percentages keep at most one decimal place; for example, 1 win out of 3 games formats as
        // "33.3".
        numberFormat.setMaximumFractionDigits(1);

        ((TextView)findViewById(R.id.tv_id)).setText("ID:"+userInfo.getId());
        tvUserName.setText(userInfo.getNick());
        tvCity.setText(userInfo.getRegion());
        tvRqz.setText(userInfo.getPopularity()+"");
        ivImg.setImageURI(userInfo.getImg());
        tvQmdes.setText(TextUtils.isEmpty(userInfo.getSign())?"无签名":userInfo.getSign());
        tvSlNumber.setText(userInfo.getWin()+"");
        tvSbNumber.setText(userInfo.getLose()+"");
        int sum = userInfo.getWin()+userInfo.getLose();
        // Both rates divide by wins + losses + escapes. For example, 6 wins, 3 losses and 1 escape
        // give a total of 10, a 60% win rate and a 10% escape rate.
        int sumEscape = sum+userInfo.getEscape();
        // A total of zero shows "0%" directly rather than formatting a division by zero.
        tvTpl.setText((sumEscape == 0?0:numberFormat.format((double)userInfo.getEscape()/sumEscape*100))+"%");
        tvSl.setText((sumEscape == 0?0:numberFormat.format((double)userInfo.getWin()/sumEscape*100))+"%");
        tvDjDes.setText(LevelUtil.getLevelLabel(userInfo.getExp()));
        findViewById(R.id.iv_add).setOnClickListener(this);
        findViewById(R.id.iv_gift).setOnClickListener(this);
        findViewById(R.id.v_img).setOnClickListener(this);
        findViewById(R.id.tv_giftInfo).setOnClickListener(this);
        // On your own profile or with an existing friend (friend == 1), the add icon becomes the
        // message icon; onClick tests the same condition to choose between a friend request and
        // chat.
        if (userInfo.getId() == AppState.currentUser.getId() || userInfo.getFriend() == 1){
            ImageView iv_add = (ImageView) findViewById(R.id.iv_add);
            iv_add.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_faxiaoxi));
        }
        // Star count and star drawable are both derived from the popularity value by RatingUtils.
        rat_user.setRating(RatingUtils.getStarCount(userInfo.getPopularity()), RatingUtils.getStarDrawable(this, userInfo.getPopularity()));
    }

    private void initViews() {
        findViewById(R.id.iv_return).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_return).setOnClickListener(this);
        tvSl = (TextView) findViewById(R.id.tv_sl);
        tvSlNumber = (TextView) findViewById(R.id.tv_slNumber);
        tvSbNumber = (TextView) findViewById(R.id.tv_sbNumber);
        tvTpl = (TextView) findViewById(R.id.tv_tpl);
        tvUserName = (TextView) findViewById(R.id.tv_userName);
        tvDjDes = (TextView) findViewById(R.id.tv_djDes);
        tvCity = (TextView) findViewById(R.id.tv_city);
        tvQmdes = (TextView) findViewById(R.id.tv_qmdes);
        tvRqz = (TextView) findViewById(R.id.tv_rqz);
        tvZdId = (TextView) findViewById(R.id.tv_zdId);
        ivImg = (SimpleDraweeView) findViewById(R.id.iv_img);
        sv_info = (ScrollView) findViewById(R.id.sv_info);
        // Posting defers the scroll until after the layout pass, so the page opens scrolled to its
        // top.
        sv_info.post(new Runnable() {
            public void run() {
                sv_info.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
            case R.id.v_img:
                // "img" is the extra ImageActivity reads its URL from; the zero transition matches
                // ImageActivity closing without animation.
                Intent intent = new Intent(this,ImageActivity.class);
                intent.putExtra("img",userInfo.getImg());
                startActivity(intent);
                overridePendingTransition(0,0);
                break;
            case R.id.tv_giftInfo:
                Intent intent1 = new Intent(this,GiftActivity.class);
                intent1.putExtra("uid",userInfo.getId());
                startActivity(intent1);
                break;
            case R.id.iv_add:
                if (userInfo == null){
                    ToastUtils.show(this,"数据异常");
                }
                // Neither self nor a friend: send the friend request and stop here; the chat
                // contact itself is added in the response handler.
                if (userInfo.getId() != AppState.currentUser.getId() && userInfo.getFriend() != 1) {
                    ToastUtils.show(this, "已经发送好友请求，请等待对方回复");
                    requester.postAndDispatch(CommonAPI.WOLF_ADDFRIEND, userInfo.getId()+"", DataResult.RESULT_WOLF_ADDFRIEND);
                    break;
                }
                Intent intent2 = new Intent(this,ChatActivity.class);
                intent2.putExtra("nick",userInfo.getNick());
                intent2.putExtra("userImg",userInfo.getImg());
                intent2.putExtra("userId",userInfo.getId());
                intent2.putExtra("userInfo",userInfo);
                intent2.putExtra("received",received);
                // If a ChatActivity is already in the task, the activities above it are cleared
                // rather than another one being stacked on top.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                break;
            case R.id.iv_gift:
                // The gift dialog needs the shared gift list AppState.giftList. While that list is null
                // or empty, it is fetched with request code 3, and the dialog opens from that
                // response instead.
                if (AppState.giftList == null){
                    Toast.makeText(this,"数据加载中",Toast.LENGTH_SHORT).show();
                    requester.fetchRaw(CommonAPI.WOLF_GIFTS,DataResult.RESULT_WOLF_GIFTS);
                    break;
                }
                if (AppState.giftList.size()<1){
                    Toast.makeText(this,"数据加载中",Toast.LENGTH_SHORT).show();
                    requester.fetchRaw(CommonAPI.WOLF_GIFTS,DataResult.RESULT_WOLF_GIFTS);
                    break;
                }
                // One dialog is kept for the life of the page, built with userInfo as it was on
                // first creation.
                if (giftDialog == null) {
                    giftDialog = new GiftDialog(this, userInfo,1,false);
                }
                giftDialog.show(getSupportFragmentManager(), "");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate.
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }

    /**
     * 退出登录
     * @param type 退出原因 0：主动退出 1:他处登录 2：超时
     */
    public void logout(int type){
        // Read before clearPrefs below wipes it. 0 means no third-party login; 1 revokes the
        // WeChat authorization, and any other value revokes QQ.
        int loginType = PrefUtil.getInt(this,"login_type",0);
        if (loginType != 0) {
            UMShareAPI.get(this).deleteOauth(this,loginType ==1? SHARE_MEDIA.WEIXIN: SHARE_MEDIA.QQ, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
        }
        // Then the chat SDK session, the stored preferences, the current user and the request
        // session headers are cleared in that order, before returning to SplashActivity.
        EMClient.getInstance().logout(true);
        PrefUtil.clearPrefs(this);
        AppState.currentUser = null;
        RequestManager.getInstance().clearSessionHeaders();
        // Type 0 and type 1 have their own messages; 2 and any other value show the login-timeout
        // text.
        ToastUtils.show(this,type == 0?"成功退出！":type==1?"其他账号已在其他客户端登录":"登录超时，请重新登录");
        Intent i = new Intent(this, SplashActivity.class);
        i.putExtra("start", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onFailed(Object response, int requestCode) {
        switch (requestCode){
            case DataResult.RESULT_WOLF_GETUSER:
                try {
                    LogUtil.logWay(response.toString());
                    // The same body is parsed twice, once for the received-gift list and once for
                    // the user fields; any parse or bind error is printed and leaves the page
                    // unfilled.
                    giftBean = JSON.parseObject(response.toString(), RpGiftBean.class);
                    userInfo = JSON.parseObject(response.toString(), UserInfo.class);
                    bindUserInfo();
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case DataResult.RESULT_WOLF_ADDFRIEND:
                try {
                    // Registers the contact with the chat SDK, sending the current user's nick as
                    // the request reason. An SDK error is only printed, and the toast below still
                    // shows.
                    EMClient.getInstance().contactManager().addContact(userInfo.getId()+"", AppState.currentUser.getNick());
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(this,"发送添加好友申请");
                break;
            case DataResult.RESULT_WOLF_GIFTS:
                RpWolfGifts wolfGifts = JSON.parseObject(response.toString(),RpWolfGifts.class);
                // Code 0 stores the list globally, so later gift taps open the dialog directly.
                // Code 1006 logs out with reason 2, a timeout per logout. Any other code does
                // nothing.
                if (wolfGifts.getCode() == 0){
                    AppState.giftList = wolfGifts.getDataList();
                    if (giftDialog == null) {
                        giftDialog = new GiftDialog(this, userInfo,1,false);
                    }
                    giftDialog.show(getSupportFragmentManager(), "");
                } else if (wolfGifts.getCode()==1006){
                    logout(2);
                }
                break;
        }
    }

    @Override
    public void onFailed(NormalFailed<okhttp3.Call> exception, int requestCode) {
        // Every transport failure shows the same toast whatever the request code, so a failed
        // user-record request leaves the page unfilled.
        ToastUtils.show(this,"加载失败");
    }
}
