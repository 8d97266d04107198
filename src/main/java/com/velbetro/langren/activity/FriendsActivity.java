/*
 * Shows the first page of the player's friends and opens a chat with the one tapped.
 * requestFriends sends wolf.friends with code 21 through an anonymous callback; the reply either
 * fills the list through a new FriendsAdapter or shows the empty layout. The item listener reads
 * friends back from that adapter and passes nick, image and id to ChatActivity.
 */
package com.velbetro.langren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.FriendsAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;

/**
 * 我的好友
 */
public class FriendsActivity extends BaseActivity implements View.OnClickListener {
    private FriendsAdapter adapter;
    private ListView listView;
    private RelativeLayout emptyLayout;
    /**
     * Only read in requestFriends; nothing here changes it, so only page 1 is ever requested.
     */
    private int pageNo = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        BaseApplication.addActivity(this);
        initViews();
        setItemClickListener();
        loadFriends();
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳转聊天页面,显示好友信息
                FriendsBean.ValueBean.DataListBean bean = (FriendsBean.ValueBean.DataListBean) adapter.getItem(position);
                // The loading row holds no friend.
                if (bean == null) {
                    return;
                }

                // ChatActivity gets the friend's nick, image and id from the tapped row.
                Intent intent = new Intent(FriendsActivity.this, ChatActivity.class);
                intent.putExtra("nick", bean.getNick());
                intent.putExtra("userImg", bean.getImg());
                intent.putExtra("userId", bean.getId());
                startActivity(intent);
            }
        });
    }

    private void initViews() {
        findViewById(R.id.iv_return).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_friends);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_kby);
    }

    private void loadFriends() {
        requestFriends();
    }

    private void requestFriends() {

        // With pageNo 1 this gives [{"pageSize":10,"pageNo":1}], so at most one page of ten is
        // asked for.
        String params = "[{\"pageSize\":10,\"pageNo\":" + pageNo + "}]";
        RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onFailure(Throwable throwable, int requestCode) {
                // A failure only logs, leaving the list and the empty view as the layout set them.
                LogUtil.logWay(throwable.getMessage());
            }

            @Override
            public void onSuccess(Object result, int requestCode) {
                FriendsBean friendsBean = (FriendsBean) result;
                // A non-empty dataList shows the list and hides the empty layout; an empty one
                // does the reverse.
                if (friendsBean.getValue().getDataList().size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);

                    // This is the adapter the item listener reads from, so taps resolve to friends
                    // only after this reply has been applied.
                    adapter = new FriendsAdapter(FriendsActivity.this, friendsBean.getValue().getDataList(), requestCode);
                    listView.setAdapter(adapter);

                } else {
                    listView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }).request("wolf.friends", params, 21);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
