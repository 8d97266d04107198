/*
 * Shows the signed-in user's profile page: avatar, win and loss counts, win rate and escape rate,
 * plus rows that open other screens or log out. On first view creation it requests fresh user data
 * through RequestManager with method wolf.getUser and request code 27, but only when the network
 * is up and the last saved update is more than 200000 ms old. onSuccess stores the parsed user in
 * AppState.currentUser and in preferences, stamps updateTime and redraws. onResume also redraws
 * from AppState.currentUser, so the screen shows cached data until the fetch returns.
 */
package com.velbetro.langren.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.AboutActivity;
import com.velbetro.langren.activity.AdsActivity;
import com.velbetro.langren.activity.DatumActivity;
import com.velbetro.langren.activity.FeedbackActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.ResetActivity;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ShareUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的界面
 */
public class MyFragment extends Fragment implements View.OnClickListener, RequestManager.ResponseCallback {

    private SimpleDraweeView iv_img;
    private TextView tv_sl;
    /**
     * Inflated layout, kept across onCreateView calls so views, listeners and the fetch are set up
     * only once per fragment instance.
     */
    private View rootView;
    /**
     * Host captured in onAttach; the share and logout actions cast it to MainActivity, so any
     * other host makes those clicks throw ClassCastException.
     */
    private Context context;
    private TextView tv_slNumber;
    private TextView tv_sbNumber;
    private TextView tv_tpl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * 加载布局文件
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates; later calls return the cached view, so the staleness check
        // below runs once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my, container, false);
            initViews(rootView);
            bindListeners(rootView);
            //从网络拉取数据
            long updateTime = PrefUtil.getLong(BaseApplication.getContext(), "updateTime", 0L);
            // updateTime is written only after a successful fetch, and a missing value reads as 0,
            // so the first launch qualifies. Example: a stamp 150000 ms old is skipped, while one
            // 250000 ms old triggers a fetch.
            boolean needUpdate = (System.currentTimeMillis() - updateTime) > 200000L;
            if (needUpdate && AppState.networkAvailable) {
                // The uid is stored as an int and spliced in unquoted, e.g. 42 gives [{"id":42}].
                String params = "[{\"id\":" + PrefUtil.getInt(getContext(), "uid") + "}]";
                requestData("wolf.getUser", params, 27);
            } else if (!AppState.networkAvailable) {
                ToastUtils.show(BaseApplication.getContext(), "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528");
            }
        }
        LogUtil.logWay("MyFragment----onCreateView");
        return rootView;
    }

    /**
     * 加载视图组件
     */
    private void initViews(View view) {
        iv_img = (SimpleDraweeView) view.findViewById(R.id.iv_img);
        tv_sl = (TextView) view.findViewById(R.id.tv_sl);
        tv_slNumber = (TextView) view.findViewById(R.id.tv_slNumber);
        tv_sbNumber = (TextView) view.findViewById(R.id.tv_sbNumber);
        tv_tpl = (TextView) view.findViewById(R.id.tv_tpl);


    }


    /**
     * 加载监听器
     */
    private void bindListeners(View view) {
        view.findViewById(R.id.rl_share).setOnClickListener(this);
        view.findViewById(R.id.rl_security).setOnClickListener(this);
        view.findViewById(R.id.rl_out).setOnClickListener(this);
        view.findViewById(R.id.rl_about).setOnClickListener(this);
        view.findViewById(R.id.rl_feedback).setOnClickListener(this);
        view.findViewById(R.id.iv_set).setVisibility(View.VISIBLE);
        view.findViewById(R.id.iv_set).setOnClickListener(this);
        view.findViewById(R.id.rl_game_center).setOnClickListener(this);
    }

    /**
     * 在生命周期onResume()中刷新视图数据
     */
    @Override
    public void onResume() {
        // Redraws before the superclass call so the screen shows whatever AppState.currentUser
        // holds now; refreshView leaves every view unchanged while no user is set.
        refreshView();
        super.onResume();
    }

    /**
     * 点击事件相应的处理方法
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rl_feedback:
                Intent intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_share:
                ShareUtil.getInstance().showShareBoard((MainActivity) context, "");
                break;

            case R.id.rl_game_center://跳转到游戏中心
                intent = new Intent(context, AdsActivity.class);
                intent.putExtra("url", "http://game.11h5.com/?chid=1298&trial=1");
                startActivity(intent);
                break;

            case R.id.rl_about:
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.rl_out://退出

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("提示：");
                builder.setMessage("是否退出当前账号?");
                // Confirming calls MainActivity.logout with argument 0; the other button has no
                // listener and only dismisses the dialog.
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) context).logout(0);
                    }
                });
                builder.setPositiveButton("取消", null);
                builder.show();

                break;
            case R.id.iv_set://进入个人信息设置界面
                intent = new Intent(context, DatumActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_security://安全保护
                // login_type reads as 0 when unset; only that value opens ResetActivity, and any
                // other login type gets a toast instead.
                if (PrefUtil.getInt(getContext(), "login_type", 0) == 0) {
                    intent = new Intent(context, ResetActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtils.show(BaseApplication.getContext(), "QQ或微信登录无法修改密码！");
                }
                break;
        }
    }

    private void requestData(String method, String params, int requestCode) {
        // Registers this fragment as the callback on the shared RequestManager instance, then
        // sends the request; onSuccess and onFailure receive the same request code.
        RequestManager.getInstance().setCallback(this).request(method, params, requestCode);
    }

    @Override
    public void onFailure(Throwable e, int requestCode) {
        // Failures are only logged; updateTime is not stamped, so a later fragment instance tries
        // the fetch again.
        LogUtil.logWay(e.getMessage());
    }

    @Override
    public void onSuccess(Object object, int requestCode) {
        //拉取用户的最新数据用于刷新"我的"界面
        if (requestCode == 27) {
            try {
                JSONObject response = new JSONObject((String) object);
                // value is read before the code check, so a response without it fails with
                // JSONException and is only logged.
                JSONObject value = response.getJSONObject("value");
                if (response.getInt("code") == 0 && response.getString("msg").equals("success")) {
                    // Both the outer code/msg pair and the inner value.code must signal success;
                    // any other response is ignored.
                    if (value.getInt("code") == 0) {
                        UserInfo user = UserParser.parseUserInfo(value);
                        if (user != null) {
                            AppState.currentUser = user;

                            // 保存 用户信息在本地
                            PrefUtil.saveUserInfo(getContext(), user);
                            // Stamping only here makes the 200000 ms limit in onCreateView count
                            // from the last successful fetch.
                            PrefUtil.putLong(BaseApplication.getContext(), "updateTime", System.currentTimeMillis());
                            refreshView();
                        } else {
                            // A null parse result is turned into a JSONException so it takes the
                            // same logging path as malformed JSON.
                            throw new JSONException("\u89e3\u6790\u5931\u8d25");
                        }
                    }
                }
            } catch (JSONException e) {//数据解析错误
                LogUtil.logWay("数据解析失败");
                e.printStackTrace();
            }
        }
    }

    /**
     * 数据刷新显示方法,判断是否登录
     */
    public void refreshView() {
        LogUtil.logWay("刷新MyFragment:");
        if (AppState.currentUser != null) {
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(1);//设置保留小数点位数

            // 刷新用户头像
            iv_img.setImageURI(AppState.currentUser.getImg());

            //刷新胜负场数、逃跑率和胜率
            tv_slNumber.setText("" + AppState.currentUser.getWin());
            tv_sbNumber.setText("" + AppState.currentUser.getLose());
            // Both rates divide by wins plus losses plus escapes. Example: 3 wins, 1 loss and 1
            // escape give a total of 5, an escape rate of 20% and a win rate of 60%; 2 wins and 1
            // escape show 66.7% after the one-decimal format.
            int sum = AppState.currentUser.getWin() + AppState.currentUser.getLose();
            int total = sum + AppState.currentUser.getEscape();
            // A zero total prints 0% instead of dividing by zero; the ternary yields either the
            // int 0 or the formatted string, and either one is joined to the percent sign.
            tv_tpl.setText((total == 0 ? 0 : format.format(((double) AppState.currentUser.getEscape() / total) * 100)) + "%");
            tv_sl.setText((total == 0 ? 0 : format.format(((double) AppState.currentUser.getWin() / total) * 100)) + "%");
        }
    }
}
