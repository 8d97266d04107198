/*
 * Shows the current user's message records from the local NewsMessageBeanDao store, in reverse of
 * the query order, with a placeholder when there are none, and offers buttons to search for a
 * user, list friends and open system messages. Messages are loaded when the view is first built
 * and again on every onResume, each time only if AppState.currentUser is set, because the query
 * filters by that user's id. Tapping a row opens ChatActivity for that conversation. queryFriends
 * sends a wolf.getUser request with its own callback and opens HomepageActivity for the returned
 * user, while response code 1006 logs out through MainActivity.
 */
package com.velbetro.langren.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.NewsMessageAdapter;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.FriendsActivity;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.SystemMessageActivity;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.views.SearchDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached layout, so views, listeners and the first load run only on the first onCreateView.
     */
    private View rootView;
    private ImageView iv_addfriends, iv_listfriends;
    private RelativeLayout rl_system, rl_kby;
    private ListView lv_message;
    /**
     * Created on the first non-empty load and reused afterwards; later loads pass it new data
     * through setNews.
     */
    private NewsMessageAdapter adapter;
    /**
     * Built on the first add-friend click and reused afterwards.
     */
    private SearchDialog searchDialog;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_news, container, false);
            initViews(rootView);
            bindListeners();
            // loadMessages reads AppState.currentUser.getId(), so it runs only once a user is set,
            // as in onResume.
            if (AppState.currentUser != null) {
                loadMessages();
            }
        }
        return rootView;
    }

    private void bindListeners() {
        iv_addfriends.setOnClickListener(this);
        iv_listfriends.setOnClickListener(this);
        rl_system.setOnClickListener(this);
        lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after loadMessages has created the adapter, so it is set
                // whenever an item can be tapped.
                NewsMessageBean newsMessageBean = (NewsMessageBean) adapter.getItem(position);
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra("nick", newsMessageBean.getUserName());
                intent.putExtra("userImg", newsMessageBean.getImgUrl());
                intent.putExtra("userId", newsMessageBean.getUserId());
                // The nick, image and id extras identify the chat partner; onResume reloads the
                // list when the chat screen closes, so new messages appear.
                startActivityForResult(intent, 0);
            }
        });
    }

    private void initViews(View view) {
        iv_addfriends = (ImageView) view.findViewById(R.id.iv_addfriends);
        iv_listfriends = (ImageView) view.findViewById(R.id.iv_listfriends);
        rl_system = (RelativeLayout) view.findViewById(R.id.rl_system);
        lv_message = (ListView) view.findViewById(R.id.lv_message);
        rl_kby = (RelativeLayout) view.findViewById(R.id.rl_kby);
    }


    @Override
    public void onResume() {
        if (AppState.currentUser != null) {
            loadMessages();
        }
        super.onResume();
    }

    /**
     * 加载当前用户的消息记录，并倒序显示
     */
    public void loadMessages() {
        List<NewsMessageBean> messages = BaseApplication.getNewsMessageBeanDao().queryBuilder()
                .where(NewsMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId())).list();
        // Reverses the list the query returned, so the last stored record is shown at the top.
        Collections.reverse(messages);
        // An empty result shows the rl_kby placeholder and hides the list, leaving any existing
        // adapter as it was.
        if (messages.size() > 0) {
            rl_kby.setVisibility(View.GONE);
            lv_message.setVisibility(View.VISIBLE);
            if (adapter == null) {
                adapter = new NewsMessageAdapter(messages, getContext());
                lv_message.setAdapter(adapter);
            } else {
                adapter.setNews(messages);
            }
        } else {
            rl_kby.setVisibility(View.VISIBLE);
            lv_message.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button here is blocked while AppState marks the network unavailable.
        if (!AppState.networkAvailable) {
            ToastUtils.show(BaseApplication.getContext(), "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528");
        } else {
            switch (v.getId()) {
                case R.id.iv_addfriends:
                    if (searchDialog == null) {
                        // The cast requires MainActivity as the host, as in the logout path below.
                        searchDialog = new SearchDialog(7, (MainActivity) context, context);
                    }
                    searchDialog.show(getFragmentManager(), "");
                    break;
                case R.id.iv_listfriends:
                    Intent intent = new Intent(context, FriendsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_system:
                    startActivity(new Intent(getContext(), SystemMessageActivity.class));
                    break;
            }
        }
    }

    /**
     * 查询好友
     */
    public void queryFriends(HashMap<Object, Object> key) {
        // An empty map leaves params as an empty string; otherwise the map becomes one JSON object
        // inside an array, e.g. a map of id to 5 gives [{"id":5}].
        String params = "";
        LogUtil.logWay("查询好友");
        if (key.size() > 0) {
            params = "[" + new Gson().toJson(key) + "]";
        }
        requestUser(params, "wolf.getUser");
    }

    /**
     * 查询用户信息，成功后打开该用户的主页
     */
    private void requestUser(String params, String method) {
        // Uses an anonymous callback instead of the fragment, so this response opens a homepage
        // and never touches the message list; failures do nothing.
        RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onFailure(Throwable e, int requestCode) {

            }

            @Override
            public void onSuccess(Object object, int requestCode) {
                // 27 matches the code passed to request at the end of this method.
                if (requestCode == 27) {
                    try {
                        JSONObject response = new JSONObject((String) object);
                        if (response.getInt("code") == 0 && response.getString("msg").equals("success")) {
                            JSONObject value = response.getJSONObject("value");
                            if (value.getInt("code") == 0) {
                                UserInfo user = UserParser.parseUserInfo(value);
                                // dataList must hold at least one object with a received field;
                                // otherwise getJSONArray, getJSONObject or getString throws, and
                                // the catch shows the failure toast.
                                JSONArray list = value.getJSONArray("dataList");
                                JSONObject json = list.getJSONObject(0);
                                String received = json.getString("received");
                                if (user != null) {
                                    Intent in = new Intent(context, HomepageActivity.class);
                                    // The user id is passed as a String extra.
                                    in.putExtra("uid", "" + user.getId());
                                    startActivity(in);
                                } else {
                                    throw new JSONException("解析失败");
                                }
                            }
                        } else if (response.getInt("code") == 1006) {
                            ((MainActivity) context).logout(2);
                        }
                    } catch (JSONException e) {
                        LogUtil.logWay("数据解析失败");
                        // Parse failures, including the null user rethrown above, are logged and
                        // reported with a toast.
                        ToastUtils.show(BaseApplication.getContext(), "查询失败");
                        e.printStackTrace();
                    }
                }
            }
        }).request(method, params, 27);
    }
}
