/*
 * Backs a list view in one of three modes chosen by viewType: 21 shows friends with a trailing
 * loading row that fetches ten more at a time, 28 shows friend requests with an accept button, and
 * 33 shows friends to invite into roomId. Network calls go through the shared RequestManager
 * singleton, whose one callback is replaced right before each request. The wrappers route replies
 * to onSuccess with flag 25 (accept) or 27 (user details), after setting pendingPosition or
 * pendingNews. Accepting and inviting both send an IM text through EMClient and write
 * ChatMessageBean and NewsMessageBean rows through the DAOs from BaseApplication, keyed by
 * AppState.currentUser's id.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.dao.ChatMessageBeanDao;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.UserParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends BaseAdapter implements View.OnClickListener,RequestManager.ResponseCallback{
    private Context context;
    /**
     * Friend entries for the current mode. The constructor keeps the caller's list object, so
     * addFriend, addFriends and accept removals change that same list.
     */
    private List<FriendsBean.ValueBean.DataListBean> dataList;
    //加载的页码
    private int pageNumber=1;
    //下一页是否正在加载
    private boolean loading = false;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    /**
     * Mode read by getCount, getView, getItemViewType and getViewTypeCount: 21 friends, 28
     * requests, 33 invitations.
     */
    private int viewType;
    /**
     * True while another page may exist. Only mode 21 turns it into a loading row.
     */
    private boolean hasMore =false;
    /**
     * pendingPosition and pendingNews carry state from a click to the later response. Each
     * request's callback sets them to its own click's row or record before the response is handled,
     * so a second click before the reply does not mix them up.
     */
    private int pendingPosition;
    private int roomId;
    private NewsMessageBean pendingNews;
    public FriendsAdapter(Context context, List dataList, int viewType) {
        this.context = context;
        this.dataList = dataList;
        this.viewType = viewType;
        // A size that is a multiple of 10 counts as a full last page, so 10 or 20 entries start
        // hasMore true and 7 start it false. An empty list also gives 0 % 10 == 0, so hasMore
        // starts true.
        hasMore = dataList.size()%10==0;
    }
    /**
     * This constructor leaves hasMore false, so no loading row is added. roomId becomes the
     * text of invitation messages.
     */
    public FriendsAdapter(Context context,List dataList,int viewType,int roomId){
        this.context = context;
        this.dataList = dataList;
        this.viewType = viewType;
        this.roomId = roomId;
    }
    /**
     * In mode 21 with more pages the count is one more than the friends: 20 friends give 21 rows,
     * and position 20 is the loading row. A null list gives 0 in every mode.
     */
    @Override
    public int getCount() {
        //好友列表有更多数据时，末尾多出一个加载项
        return (viewType==21&&hasMore)?(dataList!=null?dataList.size()+1:0):dataList!=null?dataList.size():0;
    }

    @Override
    public Object getItem(int position) {
        // The loading row at the end holds no friend.
        return dataList!=null&&position<dataList.size()?dataList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is read back from the recycled view's tag, and a new one is made only when
        // there is no view to reuse. Each mode's cast therefore relies on the list handing back a
        // view built for the same layout.
        ViewHolder holder = null;
      if (convertView!=null){
          holder = (ViewHolder) convertView.getTag();
      }
        switch (viewType){
           case 21:
                //好友列表
                if (getItemViewType(position) == VIEW_TYPE_ITEM) {
                    if (convertView == null) {
                         holder = new FriendHolder(View.inflate(context, R.layout.item_friends, null));
                    }
                    ((FriendHolder)holder).signView.setText(dataList.get(position).getSign());
                    ((FriendHolder)holder).nameView.setText(dataList.get(position).getNick());
                    ((FriendHolder)holder).avatar.setImageURI(dataList.get(position).getImg());
                } else {
                    // This is the loading row, which getItemViewType gives only at position
                    // dataList.size() while hasMore holds.
                    if (convertView == null) {
                        holder = new LoadingHolder(View.inflate(context, R.layout.item_loading, null));
                    }
                   if (hasMore){
                        ((LoadingHolder)holder).textView.setText("加载中...");
                        // A bind of the loading row asks for the page after the last one loaded,
                        // unless that request is still under way. For example, the first bind after
                        // a full first page asks for page 2.
                        if (!loading) {
                            loadFriendsPage(((LoadingHolder)holder),pageNumber+1);
                        }
                    }else{
                       ((LoadingHolder)holder).itemView.setVisibility(View.GONE);
                   }

                }
                break;
            case 28:
                //好友申请
                if (convertView == null){
                  // Each accept button carries its row position in its tag for onClick, and this
                  // adapter is its listener.
                  holder = new NewsHolder(View.inflate(context, R.layout.item_news_system, null));
                }
                ((NewsHolder)holder).sexIcon.setImageResource(dataList.get(position).getSex()==0?R.drawable.icon_nan:R.drawable.icon_nv);
                ((NewsHolder)holder).nameView.setText(dataList.get(position).getNick());
                ((NewsHolder)holder).avatar.setImageURI(dataList.get(position).getImg());
                ((NewsHolder)holder).agreeButton.setTag(position);
                ((NewsHolder)holder).agreeButton.setOnClickListener(this);
                break;
            case 33:
                //邀请列表，sex为-1表示已邀请
                if (convertView == null){
                  // The invite button image shows whether the friend is already invited, which
                  // onClick records by setting sex to -1. The tag holds the row position.
                  holder = new InvitationHolder(View.inflate(context, R.layout.item_invitation, null));
                }
                ((InvitationHolder)holder).inviteButton.setTag(position);
                ((InvitationHolder)holder).inviteButton.setImageResource(dataList.get(position).getSex()==-1?R.drawable.btn_yizhaohuan:R.drawable.btn_zhaohuan);
                ((InvitationHolder)holder).inviteButton.setOnClickListener(this);
                ((InvitationHolder)holder).nameView.setText(dataList.get(position).getNick());
                ((InvitationHolder)holder).avatar.setImageURI(dataList.get(position).getImg());
                break;
        }
        // Returns the root view of the holder, either newly inflated or recycled.
        return holder.itemView;
    }

    /**
     * 加载对应页数的好友数据
     * @param holder 需要加载的holder
     * @param pageNumber 页码
     */
    private void loadFriendsPage(final LoadingHolder holder,final int pageNumber){
        // setCallback replaces the single callback on the shared RequestManager, so it is set
        // right before its own request. A retry after an error asks for the same pageNumber,
        // which becomes the loaded page only on success.
        loading = true;
        // The reply is cast to FriendsBean. pageSize 10 matches the == 10 test in addFriends.
        // Success stores pageNumber only when the page carried a list. Failure hides the progress
        // bar and makes the whole row a tap-to-retry button.
        RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onFailure(Throwable error, int flag) {
                loading = false;
                holder.progressBar.setVisibility(View.GONE);
                holder.textView.setText("加载失败，点击重试");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks again for the same page. loadFriendsPage sets loading to true again
                        // before it sends.
                        loadFriendsPage(holder,pageNumber);
                    }
                });
            }
            @Override
            public void onSuccess(Object object, int flag) {
                // Cleared first, so a later bind of the loading row can ask for the next page.
                loading = false;
                List<FriendsBean.ValueBean.DataListBean> list = ((FriendsBean) object).getValue().getDataList();
                if (list!=null){
                    FriendsAdapter.this.pageNumber = pageNumber;
                    // addFriends sets hasMore from this page's size and redraws the list. The
                    // redraw may bind the loading row again and ask for the page after this one.
                    addFriends(list);
                }
            }
        }).request("wolf.friends","[{\"pageSize\": 10 ,\"pageNo\":"+pageNumber+"}]",21);
    }
    @Override
    public void onClick(View v) {
        // Handles mode 28 accept buttons and mode 33 invite buttons. Both pass their row position
        // in the view tag.
        switch (v.getId()){
            case R.id.btn_agree:
                //取得确定操作需要的数据
                int position = (int) v.getTag();
                // Kept with its own request so the flag 25 response knows which row was accepted;
                // an earlier removal may have moved it.
                final FriendsBean.ValueBean.DataListBean friend = dataList.get(position);
                //发送请求
                RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
                    @Override
                    public void onSuccess(Object object, int flag) {
                        pendingPosition = dataList.indexOf(friend);
                        FriendsAdapter.this.onSuccess(object, flag);
                    }
                    @Override
                    public void onFailure(Throwable error, int flag) {
                        // Failures reach the adapter's onFailure.
                        FriendsAdapter.this.onFailure(error, flag);
                    }
                }).request("wolf.agree","[{\"uid\":"+friend.getId()+"}]",25);
                break;
            case R.id.ib_invitation:
                int position1 = (int) v.getTag();
                // A friend already marked with sex -1 is skipped, so a row sends at most one
                // invitation while it keeps that mark.
                if(dataList.get(position1).getSex()==-1) return;
                //发送邀请
                LogUtil.logWay("发送邀请:"+roomId+"\n用户ID:"+dataList.get(position1).getId());
                // The text body is the room id and the recipient is the friend's id. The
                // isInvitation attribute marks the message as an invitation.
                EMMessage emMessage = EMMessage.createTxtSendMessage(roomId+"",dataList.get(position1).getId()+"");
                emMessage.setAttribute("isInvitation",true);
                // The IM message goes out first. saveInvitation then writes the local records, and
                // the row is marked as invited.
                EMClient.getInstance().chatManager().sendMessage(emMessage);
                //记录
                saveInvitation(dataList.get(position1).getId());
                //改变状态
              dataList.get(position1).setSex(-1);
                //刷新
                notifyDataSetChanged();
                break;
        }
    }

    /**
     * 记录邀请相关的消息
     */
    private void saveInvitation(int inviteeId){
        // roomId, the room the friend is invited to, becomes the chat text below, matching the
        // sent message.
        NewsMessageBeanDao newsMessageBeanDao = BaseApplication.getNewsMessageBeanDao();
        ChatMessageBeanDao chatMessageBeanDao = BaseApplication.getChatMessageBeanDao();
        // The conversation record and the chat line share one timestamp, so both show the same
        // time.
        long time = System.currentTimeMillis();
        //邀请对象
        //查询会话记录
        List<NewsMessageBean> list = newsMessageBeanDao.queryBuilder().where(NewsMessageBeanDao.Properties.userId.eq(inviteeId),
                NewsMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId())).list();
        // An existing conversation with the invitee just takes the new time and text. Otherwise a
        // new record is built here and inserted only in onSuccess flag 27, once the invitee's name
        // and image arrive.
        if (list!=null&&list.size()>0){
            pendingNews = list.get(0);
            pendingNews.setTime(time);
            pendingNews.setTextDes("邀请游戏");
            newsMessageBeanDao.update(pendingNews);
        }else{
            pendingNews = new NewsMessageBean();
            pendingNews.setTextDes("邀请游戏");
            pendingNews.setTime(time);
            pendingNews.setUserId(inviteeId);
            pendingNews.setMyId(AppState.currentUser.getId());
            // The reply fills this record, not one made by a later invitation.
            final NewsMessageBean news = pendingNews;
            RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
                @Override
                public void onSuccess(Object object, int flag) {
                    pendingNews = news;
                    FriendsAdapter.this.onSuccess(object, flag);
                }
                @Override
                public void onFailure(Throwable error, int flag) {
                    FriendsAdapter.this.onFailure(error, flag);
                }
            }).request("wolf.getUser","[{\"id\":"+inviteeId+"}]",27);
        }
        // The chat line is inserted at once in both branches, whatever happens later to the
        // user-details request.
        ChatMessageBean chatMessageBean = new ChatMessageBean();
        chatMessageBean.setMyId(AppState.currentUser.getId());
        chatMessageBean.setTime(time);
        chatMessageBean.setUserId(inviteeId);
        chatMessageBean.setText(roomId+"");
        chatMessageBean.setIsMeSend(true);
        chatMessageBean.setIsInvitation(true);
        chatMessageBeanDao.insert(chatMessageBean);
    }

    /**
     * Failures of the accept and user-details requests end here with no toast and no row change. A
     * new conversation record waiting on flag 27 is then never inserted.
     */
    @Override
    public void onFailure(Throwable error, int flag) {

    }
    @Override
    public void onSuccess(Object object, int flag) {
        // flag names the request that replied: 25 for wolf.agree, 27 for wolf.getUser.
        switch (flag){
            case 25:
                DateBean dateBean = (DateBean) object;
                //同意好友申请成功
                if (dateBean.getCode()==0&&dateBean.getValue().getCode()==0){
                    // Both the outer and the inner code must be 0. The fixed greeting is then sent
                    // and stored for the friend at pendingPosition, and that row is removed.
                    Toast.makeText(context, "同意好友申请", Toast.LENGTH_SHORT).show();
                    //存储消息
                    recordFriendMessage("我们已经成为好友啦~快来聊天吧",dataList.get(pendingPosition),System.currentTimeMillis(),true,false);
                    //刷新
                    dataList.remove(pendingPosition);
                    notifyDataSetChanged();
                }
                break;
            case 27:
                // This reply is a raw JSON string. It counts only when the top-level code is 0,
                // msg is success and value.code is 0. Any other reply is dropped without a log.
                try {
                    LogUtil.logWay((String) object);
                    JSONObject o = new JSONObject((String) object);
                    JSONObject value = o.getJSONObject("value");
                    if (o.getInt("code")==0&&o.getString("msg").equals("success")&&value.getInt("code")==0){
                        //获取用户数据成功
                        UserInfo userInfo = UserParser.parseUserInfo(value);
                        // A null parse is turned into a JSONException so it reaches the catch
                        // below, which logs it and leaves the record unsaved.
                        if (userInfo!=null){
                            //补充数据
                            pendingNews.setImgUrl(userInfo.getImg_min());
                            pendingNews.setUserName(userInfo.getNick());
                            pendingNews.setNotRead(0);
                            //存储会话记录
                            BaseApplication.getNewsMessageBeanDao().insert(pendingNews);
                            LogUtil.logWay("消息不存在");
                        }
                        else {
                            throw  new JSONException("解析失败");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logWay("消息存储失败");
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 添加一个好友
     * @param data
     */
    public void addFriend(FriendsBean.ValueBean.DataListBean data){
        // Unlike addFriends, this leaves hasMore and pageNumber unchanged.
        if (dataList ==null||data==null) return;
        dataList.add(data);
        notifyDataSetChanged();
    }

    /**
     * 记录好友之间的消息
     */
    private void recordFriendMessage(String text, FriendsBean.ValueBean.DataListBean dataListBean,long time,boolean isMeSend,boolean isInvitation){
        ChatMessageBeanDao chatMessageBeanDao = BaseApplication.getChatMessageBeanDao();
        NewsMessageBeanDao newsMessageBeanDao = BaseApplication.getNewsMessageBeanDao();
        // The text is sent to the friend over IM, then kept locally as a chat line and in the pair's
        // conversation record.
        EMMessage message = EMMessage.createTxtSendMessage(text,dataListBean.getId()+"");
        EMClient.getInstance().chatManager().sendMessage(message);
        ChatMessageBean chatMessageBean = new ChatMessageBean();
        chatMessageBean.setIsMeSend(isMeSend);
        chatMessageBean.setMyId(AppState.currentUser.getId());
        chatMessageBean.setText(text);
        chatMessageBean.setUserId(dataListBean.getId());
        chatMessageBean.setTime(time);
        chatMessageBean.setIsInvitation(isInvitation);
        chatMessageBeanDao.insert(chatMessageBean);
        // One conversation record per pair: an existing one takes the new text and time.
        List<NewsMessageBean> list = newsMessageBeanDao.queryBuilder().where(NewsMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId()),
                NewsMessageBeanDao.Properties.userId.eq(dataListBean.getId())).list();
        // The query filters on both ids, so list.get(0) is this pair's record. A new bean is used
        // when none exists, and insertOrReplace writes it in either case.
        NewsMessageBean newsMessageBean = list.size()>0?list.get(0):new NewsMessageBean();
        newsMessageBean.setUserId(dataListBean.getId());
        newsMessageBean.setUserName(dataListBean.getNick());
        newsMessageBean.setImgUrl(dataListBean.getImg());
        newsMessageBean.setTime(time);
        newsMessageBean.setNotRead(0);
        newsMessageBean.setMyId(AppState.currentUser.getId());
        newsMessageBean.setTextDes(text);
        newsMessageBeanDao.insertOrReplace(newsMessageBean);
    }
    /**
     * 添加多个好友
     * @param data
     */
    public void addFriends(List<FriendsBean.ValueBean.DataListBean> data) {
        // hasMore follows this batch's size: 10 keeps the loading row and 7 drops it, since
        // getCount and getItemViewType both read hasMore.
        if (dataList==null||data==null) return;
        hasMore=data.size()==10;
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (viewType == 21) {
            // This pairs with getCount: while more pages exist, the position after the last friend
            // is the loading type.
            return hasMore && position == dataList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        } else {
            // BaseAdapter's default gives every row the same type in the other modes.
            return super.getItemViewType(position);
        }

    }

    @Override
    public int getViewTypeCount() {
        // Mode 21 has two types, VIEW_TYPE_ITEM and VIEW_TYPE_LOADING, so recycled views return
        // only to rows of their own type.
        return (viewType == 21) ? 2 : super.getViewTypeCount();
    }
    //系统消息VH
    class NewsHolder extends ViewHolder{
        public SimpleDraweeView avatar;
        public ImageView sexIcon;
        public TextView nameView;
        public Button agreeButton;
        /**
         * Looks up a request row's views once, so getView only sets their content.
         */
        public NewsHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_img);
            sexIcon = (ImageView) itemView.findViewById(R.id.iv_sex);
            nameView = (TextView) itemView.findViewById(R.id.tv_userName);
            agreeButton = (Button) itemView.findViewById(R.id.btn_agree);
        }
    }
    class InvitationHolder extends ViewHolder{
        public SimpleDraweeView avatar;
        public ImageButton inviteButton;
        public TextView nameView;

        public InvitationHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_img);
            inviteButton = (ImageButton) itemView.findViewById(R.id.ib_invitation);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
    /*
    好友列表VH
     */
    class FriendHolder extends ViewHolder{
        public SimpleDraweeView avatar;
        public TextView nameView;
        public TextView signView;
        public FriendHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_userImg);
            nameView = (TextView) itemView.findViewById(R.id.tv_userName);
            signView = (TextView) itemView.findViewById(R.id.tv_sign);
        }
    }

    /**
     * On a failed page load, progressBar is hidden and textView shows the retry prompt.
     */
    class LoadingHolder extends ViewHolder{
        public ProgressBar progressBar ;
        public TextView textView ;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_load);
            textView = (TextView) itemView.findViewById(R.id.tv_des);
        }
    }
}
