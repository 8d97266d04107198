/*
 * Lists six fixed gold packages and starts a paid order when a package icon is tapped. Each tap
 * shows a shared progress dialog and sends the amount in yuan through RequestManager, with this
 * adapter as the callback. onSuccess checks the response, takes the first order's prepay id and
 * trade number, and hands them to WeChat Pay through AppUtils. Every failure path dismisses the
 * dialog and shows a toast.
 */
package com.velbetro.langren.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.AppUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.views.PaymentResultDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 商城充值列表适配器
 */
public class RechargeAdapter extends BaseAdapter implements RequestManager.ResponseCallback {
    private Context context;
    /**
     * Created on the first tap and reused after that. showOrderFailed and startWxPay dismiss it,
     * so they depend on a tap having created it first.
     */
    private ProgressDialog progressDialog;
    private int yuanAmounts[] =
        {1, 6, 12, 60, 300, 600};//充值金额(元)  一元 = 100金币
    private int iconRes[] = {
        R.drawable.icon_jinbia,
        R.drawable.icon_jinbib,
        R.drawable.icon_jinbic,
        R.drawable.icon_jinbid,
        R.drawable.icon_jinbie,
        R.drawable.icon_jinbif
    };//金币图标
    /**
     * yuanAmounts, iconRes and bonusAmounts are indexed by row position together, and all three
     * must keep the 6 entries that getCount returns.
     */
    private int bonusAmounts[] =
        new int[]{0, 0, 0, 600, 6000, 18000};//额外赠送的金币
    private FragmentManager fragmentManager;

    public RechargeAdapter(Context context,FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager=fragmentManager;
    }

    @Override
    public int getCount() {
        return 6;
    }

    @Override
    public Object getItem(int position) {
        // There are no item objects. Rows are built from the arrays by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RechargeViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new RechargeViewHolder(View.inflate(context, R.layout.item_recharge, null));
        } else {
            viewHolder = (RechargeViewHolder) convertView.getTag();
        }

        // Only the icon gets a click listener. The button shows the price and carries the amount
        // as its tag.
        viewHolder.btnMoney.setText(yuanAmounts[position] + " 元 购 买");
        viewHolder.btnMoney.setTag(yuanAmounts[position]);
        viewHolder.ivIcon.setTag(yuanAmounts[position]);
        viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the amount from the tapped view's tag, which was set above for this row,
                // so a recycled view sends its current row's price.
                int val = (Integer) v.getTag();

                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(context, "系统提示", "生成订单中，请稍等");
                } else {
                    progressDialog.show();
                }
                // Request code 39 sends the amount in yuan. This adapter is the callback, so
                // onSuccess and onFailure receive every order response.
                RequestManager.getInstance().setCallback(RechargeAdapter.this).request("wolf.pre",
                    "[{\"val\":" + val + "}]",
                    39);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        });

        // Gold is 100 per yuan. The 60-yuan row shows 6000 gold, and its bonus text below adds
        // 600.
        viewHolder.tvGold.setText((yuanAmounts[position] * 100) + "金币");
        viewHolder.ivIcon.setImageResource(iconRes[position]);
        // Rows without a bonus get empty text; the view is not hidden.
        viewHolder.tvAdditional.setText(bonusAmounts[position] > 0 ? ("赠" + bonusAmounts[position] + "金币") : "");
        return viewHolder.itemView;
    }

    @Override
    public void onFailure(Throwable error, int requestCode) {
        showOrderFailed();
    }

    private void showOrderFailed() {
        progressDialog.dismiss();
        ToastUtils.show(context, "生成订单失败，请重试");
    }

    @Override
    public void onSuccess(Object result, int requestCode) {
        // Only request code 39 is treated as an order response. Any other code counts as a failed
        // order.
        if (requestCode == 39) {
            try {
                LogUtil.logWay((String) result);
                JSONObject response = new JSONObject((String) result);
                JSONObject value = response.getJSONObject("value");

                // An order goes ahead only when three checks pass: outer code 0, msg exactly
                // "success", and inner value code 0.
                if (response.getInt("code") == 0 && response.getString("msg").equals("success") && value.getInt("code") == 0) {
                    JSONArray dataList = value.getJSONArray("dataList");
                    // Only the first order in dataList is used. An empty array throws
                    // JSONException, which ends up reporting failure.
                    JSONObject order = dataList.getJSONObject(0);

                    startWxPay(order.getString("prepay_id"), order.getString("trade_no"));

                } else {
                    showOrderFailed();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showOrderFailed();
            }
        }else{
            showOrderFailed();
        }
    }

    private void startWxPay(String prepayId,String tradeNo){
        // When sendReq returns false, the user sees a long toast and a failed-result dialog. The
        // progress dialog is dismissed on both branches.
        if (!AppUtils.getWxApi().sendReq(AppUtils.buildPayRequest(prepayId,tradeNo))) {
            progressDialog.dismiss();
            ToastUtils.showLongToast(context,"支付失败，本版本暂时只支持微信支付，请检查是否安装微信");

            PaymentResultDialog dlg=new PaymentResultDialog(false);

            dlg.show(fragmentManager,"");

            dlg.dismiss();

        } else {
            progressDialog.dismiss();
        }
    } //微信支付

    class RechargeViewHolder extends ViewHolder {

        public TextView tvGold;
        public Button btnMoney;
        public ImageView ivIcon;
        public TextView tvAdditional;

        public RechargeViewHolder(View itemView) {
            super(itemView);

            tvGold = (TextView) itemView.findViewById(R.id.tv_gold);
            btnMoney = (Button) itemView.findViewById(R.id.btn_money);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_img);
            tvAdditional = (TextView) itemView.findViewById(R.id.tv_additional);
        }
    }
}
