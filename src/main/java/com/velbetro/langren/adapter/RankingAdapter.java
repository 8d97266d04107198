/*
 * Backs a leaderboard list that skips the first three entries of its data list and ends with one
 * footer row. Each item row shows rank, name, region, a sex icon, an avatar and a label that
 * depends on status: level from experience, win rate, or popularity with a star rating.
 * getItemViewType picks the footer for the last position, and it shows a fixed note with its
 * progress bar hidden. setData replaces the list and resets paging. loadPage and appendData fetch
 * further pages of ten through RequestManager and add them.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LevelUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.RatingUtils;
import com.velbetro.langren.weight.RatingBar;

import java.text.DecimalFormat;
import java.util.List;

/*
 * 榜单适配器
 */
public class RankingAdapter extends BaseAdapter {


    /**
     * These are the view types that getItemViewType returns. getViewTypeCount returns 2 to match,
     * so each type is recycled only into rows of the same type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = 1;

    /*
     * 状态:1:等级  2:胜率  3:人气
     */
    private int status;
    private int page = 1;//加载的页签

    private List<FriendsBean.ValueBean.DataListBean> dataList;
    private Context context;
    /**
     * setData and appendData set this to true while fewer than 100 entries are held.
     */
    private boolean hasMore = true;//是否有更多列表数据

    public RankingAdapter(List<FriendsBean.ValueBean.DataListBean> dataList, Context context, int status) {
        this.dataList = dataList;
        this.context = context;
        this.status = status;
    }


    @Override
    public int getCount() {
        // Subtracts three for the entries skipped at the top and adds one for the footer. Ten
        // entries give 8 rows: 7 items and the footer. Two entries give 0, and fewer give a
        // negative count.
        return dataList != null ? dataList.size() - 3 + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the raw list without the three-entry offset that getView adds.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder comes from the recycled view's tag. Because of the per-type recycling, it
        // matches the holder class this position needs.
        ViewHolder viewHolder = convertView != null ? (ViewHolder) convertView.getTag() : null;

        int type = getItemViewType(position);
        switch (type) {
            case TYPE_ITEM:
                // Row position p shows entry p + 3 and rank p + 4, so row 0 shows the fourth
                // entry, ranked 4.
                int correct = 3; //位置偏移
                if (convertView == null) {
                    viewHolder = new RankingViewHolder(View.inflate(context, R.layout.item_ranking, null));
                }

                RankingViewHolder holder = (RankingViewHolder) viewHolder;
                holder.tvCity.setText(dataList.get(position + correct).getRegion());
                holder.tvName.setText(dataList.get(position + correct).getNick());
                holder.tvPosition.setText((position + correct + 1) + "");

                String label = "";
                // A status other than 1 to 3 leaves the label empty and the rating bar as the
                // recycled row left it.
                switch (status) {
                    case 1:
                        label = LevelUtil.getLevelLabel(dataList.get(position + correct).getExp());
                        holder.ratRating.setVisibility(View.GONE);
                        break;
                    case 2:
                        label = getWinRate(dataList.get(position + correct));
                        holder.ratRating.setVisibility(View.GONE);
                        break;
                    case 3:
                        label = dataList.get(position + correct).getPopularity() + "";
                        holder.ratRating.setVisibility(View.VISIBLE);
                        holder.ratRating.setRating(RatingUtils.getStarCount(dataList.get(position + correct).getPopularity()),
                                RatingUtils.getStarDrawable(context, dataList.get(position + correct).getPopularity()));
                        break;
                }

                holder.tvDes.setText(label);
                // Sex 0 selects icon_nan and every other value selects icon_nv.
                holder.ivSex.setImageResource(dataList.get(position + correct).getSex() == 0 ? R.drawable.icon_nan : R.drawable.icon_nv);
                holder.ivAvatar.setImageURI(dataList.get(position + correct).getImg_min());

                break;

            case TYPE_LOADING:

                LoadingViewHolder loadingViewHolder = null;
                if (convertView == null) {
                    loadingViewHolder = new LoadingViewHolder(View.inflate(context, R.layout.item_loading, null));
                    viewHolder = loadingViewHolder;
                } else {
                    loadingViewHolder = (LoadingViewHolder) viewHolder;
                }
                loadingViewHolder.tvDes.setText("只展示部分排名");
                loadingViewHolder.pbLoad.setVisibility(View.GONE);
                break;
        }

        return viewHolder.itemView;
    }

    /*
    获取胜率
     */
    public String getWinRate(FriendsBean.ValueBean.DataListBean bean) {
        // Divides wins by all games counted (wins, losses and escapes) and shows it as a
        // percentage with up to two decimals. 3 wins, 1 loss and 0 escapes give 3 / 4 * 100 =
        // "75%", and 2 wins out of 3 games give "66.67%".
        DecimalFormat dFormat = new DecimalFormat("#.##");
        float win = bean.getWin();
        return dFormat.format(win * 1f / (bean.getWin() + bean.getLose() + bean.getEscape()) * 100f) + "%";
    }

    /*
    分页加载
     */
    private void loadPage(final LoadingViewHolder holder, final int page) {
        // Sets this call's callback on the shared RequestManager. It then sends request code 21
        // asking for ten entries of the given page under the current status.
        RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onFailure(Throwable error, int requestCode) {
                holder.pbLoad.setVisibility(View.GONE);
                holder.tvDes.setText("加载失败，点击重试");
                // On failure the footer becomes tappable, and a tap retries the same page with the
                // same holder.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPage(holder, page);
                    }
                });
            }

            @Override
            public void onSuccess(Object result, int requestCode) {
                FriendsBean getBean = (FriendsBean) result;
                List<FriendsBean.ValueBean.DataListBean> dataList = getBean.getValue().getDataList();
                // A response with a null data list adds nothing and leaves the footer unchanged.
                if (dataList != null) {
                    appendData(dataList);
                }
            }
        }).request("wolf.ph", "[{\"pageSize\":10,\"pageNo\":" + page + ",\"status\":" + status + "}]", 21);

        LogUtil.logWay("加载页：" + page + "类型：" + (status == 1 ? "等级" : "人气"));
    }

    public void setData(List<FriendsBean.ValueBean.DataListBean> list, int status) {
        this.dataList = null;
        this.page = 1;
        this.dataList = list;
        this.status = status;
        // hasMore is true below 100 entries. The list reference is kept rather than copied, so
        // appendData later adds to the caller's list.
        hasMore = list.size() < 100 ? true : false;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position, the footer, is TYPE_LOADING.
        return position == getCount() - 1 ? TYPE_LOADING : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class RankingViewHolder extends ViewHolder {

        public TextView tvName;
        public TextView tvPosition;
        public TextView tvCity;
        public TextView tvDes;
        public SimpleDraweeView ivAvatar;
        public ImageView ivSex;
        public RatingBar ratRating;

        public RankingViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_userName);
            tvPosition = (TextView) itemView.findViewById(R.id.tv_position);
            tvCity = (TextView) itemView.findViewById(R.id.tv_city);
            tvDes = (TextView) itemView.findViewById(R.id.tv_des);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_img);
            ivSex = (ImageView) itemView.findViewById(R.id.iv_sex);
            ratRating = (RatingBar) itemView.findViewById(R.id.rat_user);
        }
    }

    class LoadingViewHolder extends ViewHolder {

        public ProgressBar pbLoad;
        public TextView tvDes;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            pbLoad = (ProgressBar) itemView.findViewById(R.id.pb_load);
            tvDes = (TextView) itemView.findViewById(R.id.tv_des);
        }
    }

    public void appendData(List<FriendsBean.ValueBean.DataListBean> list) {
        // Adds in place, so the held list must accept additions.
        dataList.addAll(list);
        hasMore = dataList.size() < 100 ? true : false;
        this.notifyDataSetChanged();
    }
}
