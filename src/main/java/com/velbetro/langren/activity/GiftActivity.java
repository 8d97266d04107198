/*
 * Shows the gift records of the user whose id arrives in the "uid" intent extra. loadGifts wires
 * the return button, then sends wolf.giftRecord (code 37) for one page of up to 100 records. A
 * successful reply is parsed with Gson from dataList into GiftRecordBean items and handed to a
 * GiftRecordAdapter.
 */
package com.velbetro.langren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.GiftRecordAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.GiftRecordBean;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;

import java.util.List;

import org.json.JSONObject;

public class GiftActivity extends BaseActivity {
    private ListView giftList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);
        loadGifts();
    }

    private void loadGifts() {
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftActivity.this.finish();
            }
        });
        giftList = (ListView) findViewById(R.id.lv_gift);
        // Falls back to 0 when the extra is missing.
        int userId = getIntent().getIntExtra("uid", 0);
        // A uid of 7 gives [{"pageSize":100,"pageNo":1,"uid":7}].
        String params = "[{\"pageSize\":100,\"pageNo\":1,\"uid\":" + userId + "}]";
        RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onFailure(Throwable throwable, int i) {
                LogUtil.logWay("请求错误");
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(Object o, int i) {
                try {
                    JSONObject object = new JSONObject((String) o);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");
                    JSONObject value = object.getJSONObject("value");
                    int code2 = value.getInt("code");
                    // The outer code, the msg "success" and the inner value code must all pass;
                    // otherwise the list stays empty and no toast appears.
                    if (code == 0 && msg.equals("success") && code2 == 0) {

                        Gson gson = new Gson();
                        List<GiftRecordBean> giftRecord = gson.fromJson(value.getString("dataList"), new TypeToken<List<GiftRecordBean>>() {
                        }.getType());
                        GiftRecordAdapter adapter = new GiftRecordAdapter(giftRecord, GiftActivity.this, 0);
                        giftList.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    // Any exception here, including a reply that is not a String or lacks the
                    // expected keys, ends in the failure toast.
                    e.printStackTrace();
                    ToastUtils.show(GiftActivity.this, "加载失败");
                }

            }
        }).request("wolf.giftRecord", params, 37);
    }
}
