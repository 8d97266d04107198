/*
 * Shows a three-tab leaderboard (popularity, level, win rate) with a podium for the first three
 * players and a list for the rest, and opens a player's homepage when one is tapped. Rankings are
 * requested through the shared RequestManager and come back in onSuccess, where the response code
 * tells a ranking page (21) from a single-user lookup (46). Each ranking type is cached in its own
 * list after its first load, so switching tabs only goes to the network for a type not yet
 * fetched. The podium avatars load asynchronously through FrescoBitmapLoader and are matched back
 * to their views by the image URL stored in each view's tag.
 */
package com.velbetro.langren.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.RankingAdapter;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.BitmapLoadCallback;
import com.velbetro.langren.utils.FrescoBitmapLoader;
import com.velbetro.langren.utils.LevelUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.RatingUtils;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.weight.RatingBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grobas.view.PolygonImageView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.MultiCallback;

/**
 * Acts as the callback for both network requests and bitmap loads, so the two onSuccess and
 * onFailure overloads are told apart by their parameter types.
 */
public class RankingFragment extends Fragment implements View.OnClickListener,
        RequestManager.ResponseCallback, BitmapLoadCallback<Bitmap> {

    private View rootView;

    //the top 3 user image
    private PolygonImageView firstAvatar, secondAvatar, thirdAvatar;
    //the top 3 user name
    private TextView firstName, secondName, thirdName;
    private TextView firstScore, secondScore, thirdScore;

    //the bg image
    private GifImageView backgroundGif;

    //gif controller
    private MultiCallback gifController = new MultiCallback();

    //the tab bar for choosing the ranking type
    private SegmentTabLayout tabLayout;


    //the ranking list
    private ListView rankingList;

    //init the tab data
    private String[] tabTitles = {"人气榜", "等级榜", "胜率榜"};

    //adapter
    private RankingAdapter adapter;

    private RatingBar firstRating, secondRating, thirdRating;

    //the type of rank, maybe level or winRate or popularity
    private int currentRankType = 3;

    //the progress show dialog
    private ProgressDialog progressDialog;

    private Context context;

    //init the user
    private UserInfo userInfo;

    //avatar list
    private List<PolygonImageView> avatarViews = new ArrayList<>();

    //level ranking list
    private List<FriendsBean.ValueBean.DataListBean> levelList = new ArrayList<>();
    //win rate list
    private List<FriendsBean.ValueBean.DataListBean> winRateList = new ArrayList<>();
    //popularity list
    private List<FriendsBean.ValueBean.DataListBean> popularityList = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the dialog, toasts, adapter, intents and the cast to MainActivity, all of which
        // run after attach.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept across view recreation, so views and listeners are set up only
        // once. The first request is sent by onResume.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ranking, container, false);
            bindViews(rootView);
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only while all three caches are empty and no request is showing its dialog:
        // the first time, and again after the first request failed.
        if (levelList.size() < 1 && winRateList.size() < 1 && popularityList.size() < 1
                && (progressDialog == null || !progressDialog.isShowing())) {
            requestRanking(null, currentRankType, 21, 0);
        }
    }

    /**
     * Builds a one-element JSON array of parameters and sends it; valueType 0 requests page 1 of
     * up to 100 entries of rank type value, any other valueType looks up user id value. The code
     * is echoed back to onSuccess and chooses how the response is handled.
     */
    public void requestRanking(String api, int value, int code, int valueType) {
        Map<String, Object> map = new HashMap<>();
        if (valueType == 0) {
            map.put("pageSize", 100 + "");
            map.put("pageNo", 1 + "");
            //type 0 means ranking type
            map.put("status", value);
        } else {
            //otherwise the value is a user id
            map.put("id", value);
        }

        // A null or empty api falls back to the ranking endpoint, so callers loading rankings pass
        // null.
        if (TextUtils.isEmpty(api)) {
            api = "wolf.ph";
        }
        String params;
        if (map == null) {
            params = "[{}]";
        } else if (map.size() > 0) {
            // For example a level request gives [{"pageSize":"100","pageNo":"1","status":1}], with
            // the key order left to HashMap; a user lookup gives [{"id":42}].
            params = "[" + new Gson().toJson(map) + "]";
        } else {
            params = "";
        }

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "请稍等", "正在努力加载中...");
            progressDialog.setCanceledOnTouchOutside(false);
        } else {
            progressDialog.show();
        }
        // The callback is set on the shared manager before every request, so responses for this
        // call come back to this fragment.
        RequestManager.getInstance().setCallback(this).request(api, params, code);
    }

    private void bindListeners() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            // Tab positions map to rank types as 0 to 3, 1 to 1, 2 to 2; the type is set first
            // because setData, showTopThree and the request all read it.
            @Override
            public void onTabSelect(int position) {
                if (position == 0) {
                    currentRankType = 3;
                } else if (position == 1) {
                    currentRankType = 1;
                } else {
                    currentRankType = 2;
                }
                // Before the first response the adapter is still null, so tab switches do nothing
                // until the first ranking has loaded.
                if (adapter != null) {
                    if (position == 0 && popularityList.size() > 0) {
                        adapter.setData(popularityList, currentRankType);
                        showTopThree(popularityList);
                        return;
                    }

                    if (position == 1 && levelList.size() > 0) {
                        adapter.setData(levelList, currentRankType);
                        showTopThree(levelList);
                        return;
                    }

                    if (position == 2 && winRateList.size() > 0) {
                        adapter.setData(winRateList, currentRankType);
                        showTopThree(winRateList);
                        return;
                    }

                    // Reached only when the chosen type's cache is empty, so each type is fetched
                    // at most once after it loads successfully.
                    requestRanking(null, currentRankType, 21, 0);
                }
            }

            @Override
            public void onTabReselect(int position) {
                Log.d("seg", position + "");
            }
        });
        firstAvatar.setOnClickListener(this);
        secondAvatar.setOnClickListener(this);
        thirdAvatar.setOnClickListener(this);

        rankingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List row p maps to cached entry p + 3, after the three podium entries; row 0
                // opens entry 3, and rows whose entry index would be 100 or more are ignored.
                if (position + 3 < 100) {
                    openUserProfile(position + 3);
                }
            }
        });
    }

    private void bindViews(View view) {
        firstAvatar = (PolygonImageView) view.findViewById(R.id.iv_img_1);
        secondAvatar = (PolygonImageView) view.findViewById(R.id.iv_img_2);
        thirdAvatar = (PolygonImageView) view.findViewById(R.id.iv_img_3);

        firstName = (TextView) view.findViewById(R.id.tv_userName_1);
        secondName = (TextView) view.findViewById(R.id.tv_userName_2);
        thirdName = (TextView) view.findViewById(R.id.tv_userName_3);

        backgroundGif = (GifImageView) view.findViewById(R.id.iv_bg);
        backgroundGif.setImageResource(R.drawable.img_rank);
        // Registers the background GIF with the shared MultiCallback so its animation redraws
        // through that callback.
        gifController.addView(backgroundGif);

        firstRating = (RatingBar) view.findViewById(R.id.rat_user);
        secondRating = (RatingBar) view.findViewById(R.id.rat_user1);
        thirdRating = (RatingBar) view.findViewById(R.id.rat_user2);

        tabLayout = (SegmentTabLayout) view.findViewById(R.id.seg_btm);
        // Tab order here must match the position-to-type mapping in onTabSelect.
        tabLayout.setTabData(tabTitles);

        firstScore = (TextView) view.findViewById(R.id.tv_des_1);
        secondScore = (TextView) view.findViewById(R.id.tv_des_2);
        thirdScore = (TextView) view.findViewById(R.id.tv_des_3);

        rankingList = (ListView) view.findViewById(R.id.lv_ranking);

    }

    @Override
    public void onFailure(Throwable throwable, int i) {
        throwable.printStackTrace();
        LogUtil.logWay(throwable.toString());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(context, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(Object o, int code) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Code 46 is the user lookup started by openUserProfile; the response is a JSON string
        // whose outer code and msg and inner value code must all signal success before a homepage
        // is opened.
        if (code == 46) {
            try {
                JSONObject playerObj = new JSONObject((String) o);
                JSONObject valueObj = playerObj.getJSONObject("value");
                // check interface request and error code
                if (playerObj.getInt("code") == 0 && playerObj.getString("msg").equals("success") && valueObj.getInt("code") == 0) {
                    UserInfo info = UserParser.parseUserInfo(valueObj);
                    valueObj.getJSONArray("dataList").getJSONObject(0).getString("received");
                    if (info != null) {
                        // The homepage receives the parsed user's id as a string extra named
                        // "uid".
                        Intent intent = new Intent(context, HomepageActivity.class);
                        intent.putExtra("uid", info.getId() + "");
                        startActivity(intent);
                    } else {
                        throw new JSONException("解析失败");
                    }
                } else if (playerObj.getInt("code") == 1006) {
                    ((MainActivity) context).logout(2);
                }
            } catch (JSONException e) {
                LogUtil.logWay("数据解析失败");
                ToastUtils.show(context, "查询失败");
                e.printStackTrace();
            }
        } else if (code == 21) {
            FriendsBean friendBean = (FriendsBean) o;

            List<FriendsBean.ValueBean.DataListBean> list = friendBean.getValue().getDataList();
            if (currentRankType == 3) {
                popularityList.addAll(list);
            } else if (currentRankType == 1) {
                levelList.addAll(list);
            } else {
                winRateList.addAll(list);
            }
            showTopThree(list);
            // The adapter is created on the first ranking response and refreshed with new data and
            // type afterwards.
            if (adapter == null) {
                adapter = new RankingAdapter(list, context, currentRankType);
                rankingList.setAdapter(adapter);
            } else {
                adapter.setData(list, currentRankType);
            }
        } else {
            // Any other code is logged, with o assumed to be a String.
            LogUtil.logWay((String) o);
        }
    }

    /**
     * Requires at least three entries, as list.get throws for indices 0 to 2 otherwise; fills the
     * podium names, stars, avatars and score labels for the current rank type.
     */
    public void showTopThree(List<FriendsBean.ValueBean.DataListBean> list) {
        //show the top three player's image and data
        FriendsBean.ValueBean.DataListBean first = list.get(0);
        FriendsBean.ValueBean.DataListBean second = list.get(1);
        FriendsBean.ValueBean.DataListBean third = list.get(2);

        //refresh the top three player's name
        firstName.setText(first.getNick());
        secondName.setText(second.getNick());
        thirdName.setText(third.getNick());

        // Stars appear only on the popularity board; elsewhere the first rating bar is hidden but
        // keeps its space while the other two collapse.
        if (currentRankType == 3) {
            firstRating.setVisibility(View.VISIBLE);
            secondRating.setVisibility(View.VISIBLE);
            thirdRating.setVisibility(View.VISIBLE);

            int stars1 = RatingUtils.getStarCount(first.getPopularity());
            Drawable bg1 = RatingUtils.getStarDrawable(context, first.getPopularity());

            firstRating.setRating(stars1, bg1);

            int stars2 = RatingUtils.getStarCount(second.getPopularity());
            Drawable bg2 = RatingUtils.getStarDrawable(context, second.getPopularity());

            secondRating.setRating(stars2, bg2);

            int stars3 = RatingUtils.getStarCount(third.getPopularity());
            Drawable bg3 = RatingUtils.getStarDrawable(context, third.getPopularity());

            thirdRating.setRating(stars3, bg3);
        } else {
            firstRating.setVisibility(View.INVISIBLE);
            secondRating.setVisibility(View.GONE);
            thirdRating.setVisibility(View.GONE);
        }


        //save each avatar's url to its tag so the loaded bitmap can be matched to the view

        firstAvatar.setTag(first.getImg_min());
        secondAvatar.setTag(second.getImg_min());
        thirdAvatar.setTag(third.getImg_min());

        //init imageView's list
        avatarViews.clear();
        avatarViews.add(firstAvatar);
        avatarViews.add(secondAvatar);
        avatarViews.add(thirdAvatar);

        //the avatars are loaded asynchronously and set in the load callback
        FrescoBitmapLoader.getInstance().loadBitmap(first.getImg_min(), RankingFragment.this);
        FrescoBitmapLoader.getInstance().loadBitmap(second.getImg_min(), RankingFragment.this);
        FrescoBitmapLoader.getInstance().loadBitmap(third.getImg_min(), RankingFragment.this);

        //init the des label
        firstScore.setText(first.getPopularity() + "");
        secondScore.setText(second.getPopularity() + "");
        thirdScore.setText(third.getPopularity() + "");

        if (currentRankType == 1) {
            firstScore.setText(LevelUtil.getLevelLabel(first.getExp()));
            secondScore.setText(LevelUtil.getLevelLabel(second.getExp()));
            thirdScore.setText(LevelUtil.getLevelLabel(third.getExp()));
        } else if (currentRankType == 3) {
            firstScore.setText(first.getPopularity() + "");
            secondScore.setText(second.getPopularity() + "");
            thirdScore.setText(third.getPopularity() + "");
        } else {
            firstScore.setText(formatWinRate(first));
            secondScore.setText(formatWinRate(second));
            thirdScore.setText(formatWinRate(third));
        }
    }

    /**
     * Win rate is wins over all games including escapes, times 100, with up to two decimals. For
     * example win 2, lose 1, escape 0 gives 66.666… and "66.67%"; win 7, lose 2, escape 1 gives
     * "70%".
     */
    public String formatWinRate(FriendsBean.ValueBean.DataListBean dataListBean) {
        DecimalFormat f = new DecimalFormat("#.##");
        int escape = dataListBean.getEscape();
        int win = dataListBean.getWin();
        int lose = dataListBean.getLose();
        // With no games recorded, float division gives 0/0 = NaN instead of throwing, and that
        // value is what gets formatted.
        float v = (win * 1.0f / (win + lose + escape)) * 100;
        return f.format(v) + "%";
    }

    @Override
    public void onClick(View v) {
        // Podium avatars map to cached entries 0, 1 and 2 of the current type.
        switch (v.getId()) {
            case R.id.iv_img_1:
                openUserProfile(0);
                break;
            case R.id.iv_img_2:
                openUserProfile(1);
                break;
            case R.id.iv_img_3:
                openUserProfile(2);
                break;
        }
    }

    /**
     * Looks up the entry at index in the cache for the current rank type and requests that user's
     * details (code 46); an index past the cache size or a null entry does nothing.
     */
    private void openUserProfile(int index) {
        FriendsBean.ValueBean.DataListBean bean = null;
        if (currentRankType == 1) {
            if (levelList == null || levelList.size() < index + 1 || levelList.get(index) == null) {
                return;
            } else {
                bean = levelList.get(index);
            }

        } else if (currentRankType == 2) {
            if (winRateList == null || winRateList.size() < index + 1 || winRateList.get(index) == null) {
                return;
            } else {
                bean = winRateList.get(index);
            }
        } else {
            if (popularityList == null || popularityList.size() < index + 1 || popularityList.get(index) == null) {
                return;
            } else {
                bean = popularityList.get(index);
            }
        }
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        // valueType -1 makes requestRanking send the id instead of paging fields, and the api
        // argument replaces the default endpoint.
        requestRanking("wolf.getUser", bean.getId(), 46, -1);
    }

    @Override
    public void onSuccess(Uri key, Bitmap bitmap) {
        for (PolygonImageView item : avatarViews) {
            //set the resource bitmap to the top three image view
            if (item.getTag().toString().equals(key.toString())) {
                item.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onFailure(Uri key, Throwable throwable) {
        // A failed avatar load only shows a toast, so the view keeps whatever image it already
        // shows.
        Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(Uri key) {

    }
}
