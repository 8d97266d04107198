/*
 * Shows one page of system messages in a list, using the "wolf.dsqFriends" request with page size
 * 10 and the current page number. onCreate looks up the list view and sends the request (id 28),
 * and the reply is handled in onSuccess. The first reply builds a FriendsAdapter and any later one
 * appends to it. The back button closes the screen.
 */
package com.velbetro.langren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velbetro.langren.R;
import com.velbetro.langren.adapter.FriendsAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;

import java.util.List;

/**
 * 系统消息界面
 */

public class SystemMessageActivity extends BaseActivity implements View.OnClickListener, RequestManager.ResponseCallback {
    private FriendsAdapter adapter;
    private ListView messageList;
    /**
     * Page number put into the request, starting at 1.
     */
    private int pageNo = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        BaseApplication.addActivity(this);

        loadMessages();
        bindListeners();
    }

    private void bindListeners() {
        findViewById(R.id.iv_return).setOnClickListener(this);
    }

    private void loadMessages() {
        // The list view is looked up before the request is sent, so it is already set when
        // onSuccess attaches the adapter.
        messageList = (ListView) findViewById(R.id.lv_message);
        // With pageNo 1 the parameters are [{"pageSize":10,"pageNo":1}].
        String params = "[{\"pageSize\":10,\"pageNo\":" + pageNo + "}]";
        RequestManager.getInstance()
                .setCallback(this)
                .request("wolf.dsqFriends", params, 28);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    public void onFailure(Throwable e, int requestId) {
        // Request failures are only logged; the list simply stays empty.
        LogUtil.logWay(e.getMessage() + "---");
    }

    @Override
    public void onSuccess(Object o, int requestId) {
        switch (requestId) {
            case 28: //好友信息请求
                // For request 28 the reply object is a parsed FriendsBean, not a JSON string.
                FriendsBean bean = (FriendsBean) o;
                List<FriendsBean.ValueBean.DataListBean> dataListBeen = bean.getValue().getDataList();
                // The adapter is created only once. Later results are added to it instead of
                // replacing the list.
                if (adapter == null) {
                    adapter = new FriendsAdapter(this, dataListBeen, requestId);
                    messageList.setAdapter(adapter);
                } else {
                    adapter.addFriends(dataListBeen);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
