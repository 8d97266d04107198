/*
 * A container of UserBaseSeat tiles numbered from firstSeatNumber, together with a map from seat
 * number to the UserBean seated there, where null means empty. Only the constructor that takes a
 * seat count builds the tiles. Most methods take a seat number and reach the tile at child index
 * number minus firstSeatNumber, but findSeatIndex returns the child index instead. Clicks and long
 * presses on any tile go to one SeatEventListener, with the tile passed as the view and its tag
 * holding the seat number. The map keeps one key per seat, so seatUsers.size() equals the number
 * of seats.
 */
package com.velbetro.langren.engine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.velbetro.langren.R;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSeat extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**座位事件监听器*/
    private SeatEventListener seatListener;

    private LinearLayout seatContainer;
    /** 座位被锁定的数量**/
    private int lockCount;
    private Context context;
    /**
     * Given as a count in the constructor, then turned by initSeats into one past the last seat
     * number; findSeatIndex relies on the second meaning.
     */
    private int seatCount; // 座位数
    private View rootView;
    /**
     * Holds a key for every seat once initSeats has run. Putting null empties a seat without
     * removing its key, so size() stays the seat count.
     */
    private Map<Integer, UserBean> seatUsers = new HashMap<Integer, UserBean>(); // 座位-用户映射
    /**
     * Reused by getUserBeanAll, which clears and refills it, so a list a caller received earlier
     * changes on the next call.
     */
    private List<UserBean> userList;
    /**
     * Public and not final; changing it after initSeats shifts every mapping from seat number to
     * child.
     */
    public int firstSeatNumber; // 第一个座位的编号

    public UserSeat(Context context, int seatCount, int firstSeatNumber) {
        super(context);
        this.context = context;
        this.seatCount = seatCount;
        this.firstSeatNumber = firstSeatNumber;
        initSeats(firstSeatNumber);

    }

    public UserSeat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserSeat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *  初始化座位容器
     * @param firstSeatNumber 第一个座位编号
     */
    private void initSeats(int firstSeatNumber) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.seat_container, this);
        seatContainer = (LinearLayout) rootView.findViewById(R.id.ll_container); // 座位容器
        // Example: 5 seats starting at 6 give seatCount 11, and the loop creates seats 6 to 10.
        seatCount = seatCount + firstSeatNumber;
        // 初始化座位UI
        for (int position = firstSeatNumber; position < seatCount; position++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            UserBaseSeat seat = new UserBaseSeat(context);
            seat.setLayoutParams(params);
            // The tag carries the seat number, so the listener can tell which seat was tapped.
            seat.setTag(position);
            seat.setOnClickListener(this);
            seat.setOnLongClickListener(this);
            seatContainer.addView(seat); // 加入布局
            seatUsers.put(position, null); // 加入座位映射，默认为空座位
        }
        setTopText(firstSeatNumber); // 设置座位的描述文字
    }

    /**
     *  加入用户到指定座位位置
     * @param user 用户信息
     */
    public void addUser(UserBean user) {
        // An empty map means initSeats never ran, so there are no tiles to bind.
        if (seatUsers.size() == 0)
            return;
        // Example: poi 7 with firstSeatNumber 6 binds child 1. The new user replaces any earlier
        // map entry for seat 7.
        int index = user.getPoi() - firstSeatNumber;
        LogUtil.logWay("添加用户："+user.getUid()+"位置："+user.getPoi());
        seatUsers.put(user.getPoi(), user);
        // 绑定用户信息
        ((UserBaseSeat) seatContainer.getChildAt(index)).bindUser(user);
    }
    /**
     *  设置左顶部TextView坐标
     * @param firstSeatNumber
     */
    public void setTopText(int firstSeatNumber) {
        // Labels child i with firstSeatNumber + i, for example 6, 7 and 8 for a row starting at 6.
        for (int i = 0; i < seatContainer.getChildCount(); i++) {
            ((UserBaseSeat) seatContainer.getChildAt(i)).setTopLeftText((firstSeatNumber + i) + "");
        }
    }

    /**
     * 设置右顶部房主图标
     * @param uid
     * @param show
     */
    public void setOwnerIcon(int uid, boolean show) {
            try {
                // For an absent uid findSeatIndex gives -1, getChildAt(-1) returns null, and the
                // call on it throws, which the catch logs.
                int index = findSeatIndex(uid);
                ((UserBaseSeat) seatContainer.getChildAt(index)).setRoomIconVisible(show ? VISIBLE : INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logWay("显示房主异常："+uid+"移除"+show);
            }

    }

    /**
     *  判断用户id是否在座位上
     * @param uid
     * @return
     */
    public boolean containsUser(int uid) {
        return findSeatIndex(uid) != -1;
    }

    /**
     * 根据用户id找到用户座位下标位置
     * @param uid
     * @return
     */
    public int findSeatIndex(int uid) {
        // Scans seat numbers from firstSeatNumber to seatCount - 1 and returns the first match as
        // a child index. Example: a uid at seat 8 with first seat 6 returns 2; no match returns
        // -1.
        for (int i = firstSeatNumber; i < seatCount; i++) {
            if (seatUsers.get(i) != null && uid == seatUsers.get(i).getUid()) {
                return i - firstSeatNumber;
            }
        }
        return -1;
    }

    /**
     * 检查某个位置上是否有用户
     * @param position
     * @return
     */
    public boolean hasUserAt(int position) {
        // A number outside the row also returns false, since the map has no key for it.
        return seatUsers.get(position) != null;
    }

    /**
     * 设置我在的位置，并且高亮
     * @param position
     */
    public void setMyPosition(int position) {
        ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber)).highLight();
    }

    /**
     * 重写座位的父类点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (seatListener != null) {
            // Passes the tapped tile itself; its tag holds the seat number.
            seatListener.onSeatEvent(v, false);
        }
    }

    /*
    * 设置监听事件
    */
    public void setSeatEvent(SeatEventListener seatEvent) {
        this.seatListener = seatEvent;
    }

    /*
     * 座位的事件监听接口
     */
    public interface SeatEventListener {
        public void onSeatEvent(View v, boolean isLongClick);
    }

    /**
     * 重写座位的父类长按点击事件
     * @param v
     * @return
     */
    @Override
    public boolean onLongClick(View v) {
        if (seatListener != null) {
            seatListener.onSeatEvent(v, true);
        }
        // Consumes the long press only when a listener is set.
        return seatListener != null;
    }

    /**
     * 设置座位锁
     * @param position
     * @param lock
     */
    public void setSeatLocked(int position, boolean lock) {
        ((UserBaseSeat) seatContainer.getChildAt(position -  firstSeatNumber)).setLocked(lock);
        // lockCount moves by one on each call, whatever the tile's earlier state, so locking the
        // same seat twice counts it twice.
        if (lock) lockCount++;
        else lockCount--;
    }

    /**
     * 获取座位状态
     * @param index
     * @return
     */
    public int getSeatStateAt(int index) {
        // Takes a seat number rather than a child index, and returns 1 for open or 2 for locked.
        return ((UserBaseSeat) seatContainer.getChildAt(index - firstSeatNumber)).getSeatState();
    }

    /**
     * 获取被锁定的座位数量
     * @return 数量
     */
    public int getSeatLockCount() {
        return lockCount;
    }

    /**
     * 获取指定位置坐用户
     * @param pos 位置
     * @return 用户对象
     */
    public UserBean getUserAt(int pos) {
        // Returns null both for an empty seat and for a number outside the row.
        return seatUsers.get(pos);
    }

    /**
     * 设置指定位置用户是否已经准备
     * @param position
     * @param isReady
     */
    public void setUserReady(int position, boolean isReady) {
        // The seat must hold a user, because get returns null for an empty one. Status 3 means
        // ready and 0 means not ready, the values getReadyCount and UserBaseSeat.bindUser read.
        seatUsers.get(position).setStatus(isReady ? 3 : 0);
        ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber)).setStatus(isReady);

    }

    /**
     * 获取已准备好用户人数
     */
    public int getReadyCount() {
        int count = 0;
        // After initSeats, firstSeatNumber + size equals seatCount, so the loop visits every seat
        // number.
        for (int i = firstSeatNumber; i < seatUsers.size() + firstSeatNumber; i++) {
            if(seatUsers.get(i) != null){
                // Counts users whose status is 3, the value written by setUserReady and by
                // resetSeats for owners.
                count += (seatUsers.get(i).getStatus() == 3) ? 1 : 0;
            }
        }

        return count;
    }

    public String getUserAllStr(){
        return seatUsers.toString();
    }
    /**
     * 获取当前所有用户人数
     *
     */
    public int getUserCount() {
        int count = 0;
        // Empty seats hold null, so only seats with a user are counted.
        for (int i = firstSeatNumber; i < seatUsers.size() + firstSeatNumber; i++) {
            if(seatUsers.get(i) != null){
                count++;
            }
        }
        return count;
    }

    /**
     * 遍历所有用户座位取消用户准备标记
     *
     */
    public void clearReady() {
        // Changes the icons only. Each UserBean keeps its status, so getReadyCount still counts
        // these users.
        for (int i = firstSeatNumber; i < seatUsers.size() + firstSeatNumber; i++) {
            if(seatUsers.get(i) != null) {
                ((UserBaseSeat) seatContainer.getChildAt(i - firstSeatNumber)).setStatus(false);
            }
        }
    }

    /**
     * 在指定位置设置状态图标
     * @param position 位置
     * @param resourceId 图片Id
     */
    public void setSeatInfo(int position, int resourceId) {
        ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber)).setInfo(resourceId);
    }

    /**
     * 获取所有的用户信息
     */
    public List<UserBean> getUserBeanAll() {
        if (userList == null) {
            userList = new ArrayList<UserBean>();
        } else userList.clear();

        for (int i = firstSeatNumber; i < seatUsers.size() + firstSeatNumber; i++) {
            if(seatUsers.get(i) != null) {
                userList.add(seatUsers.get(i));
            }
        }
        return userList;
    }


    /**
     * 用户点击或者投票背景
     *
     * @param position   用户位置
     * @param isVoteClick 是否需要遮挡
     */
    public void setSeatBackground(int position, boolean isVoteClick) {
        ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber)).setImgBk(isVoteClick);
    }

    /**
     * 设置是否显示爱心
     * @param position 位置
     * @param isVisibleLove 有无
     */
    public void setLoveVisible(int position, boolean isVisibleLove) {
        ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber)).setLoveImgVisible(isVisibleLove);
    }

    /**
     * 设置是否死亡
     * @param position 位置
     * @param isDeath 死亡
     */

    public void setSeatDeath(int position, boolean isDeath) {
        // Any exception, such as the null tile for a number outside the row, is discarded.
        try {
            ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber)).setDeath(isDeath);
        } catch (Exception e) {

        }
    }

    /**
     * 获取指定位置视图
     * @param position 位置
     * @return
     */
    public UserBaseSeat getSeatView(int position) {
        // Returns null for a number outside the row, because getChildAt returns null for an index
        // out of range.
        return ((UserBaseSeat) seatContainer.getChildAt(position - firstSeatNumber));
    }

    /**
     * 设置说话音量等级
     * @param position 位置
     */
    public void setSpeakState(int position, int state) {
        // A number outside the row does nothing; the view is looked up twice.
        if (getSeatView(position) != null){
            getSeatView(position).setSpeak(state);
        }
    }
    /**
     * 设置是否说话
     * @param position 位置
     */
    public void setSeatSpeaking(int position, boolean isSpeak) {
        try {
            // Catches the failure caused by the null view for a number outside the row and prints
            // its stack trace.
            getSeatView(position).setSpeak(isSpeak);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 重置座位
     */
    public void resetSeats() {
        for (int i = firstSeatNumber; i < seatUsers.size() + firstSeatNumber; i++) {
            // First clears the death, love and status icons on every seat. Then a user with status
            // 2 is removed, and any other user gets info -1, survival true, status 3 for the owner
            // or 0 otherwise, and an owner icon that matches.
            UserBean user = seatUsers.get(i);
            setSeatDeath(i, false); // 去掉死亡图标
            setLoveVisible(i, false); // 去掉赠送爱心
            setSeatInfo(i, -1); // 去掉状态图标
            if (user != null) {
                if (user.getStatus() == 2){
                    // removeUser empties the tile and this seat's entry; continue skips the
                    // per-user reset for the removed user.
                    removeUser(user.getUid());
                    seatUsers.put(i, null);
                    continue;
                }
                user.setInfo(-1);
                user.setStatus(user.isOwner() ? 3 : 0); // 房主保持准备状态
                user.setSurvival(true);
                setOwnerIcon(user.getUid(), user.isOwner()); // 显示房主图标
            }
        }
    }

    /**
     * 按当前锁定状态刷新空闲座位
     */
    public void openEmptySeats() {
        // Walks children in step with seat numbers and stops after seat 10, even when the row goes
        // further.
        int position = firstSeatNumber;
        // 遍历座位容器的所有子View
        for (int i = 0; i < seatContainer.getChildCount() && position <= 10; i++, position++) {
            if (seatUsers.get(position) == null) { // 如果该座位上没有用户
                UserBaseSeat seatView = getSeatView(position);
                // Re-applies each empty tile's current lock state, which redraws its picture and
                // number: a locked seat stays locked, and an open seat gets the empty picture
                // again.
                seatView.setLocked(seatView.getIsOpen() == 2);
            }
        }

    }

    /**
     * 将用户从座位移除
     * @param uid 用户id
     */
    public void removeUser(int uid) {
        // findSeatIndex returns a child index, so firstSeatNumber is added back to get the map
        // key. Example: a uid at seat 8 with first seat 6 gives index 2 and key 8. An absent uid
        // gives key firstSeatNumber - 1, which has no entry, so only the log line runs.
        int index = findSeatIndex(uid);
        if (seatUsers.get(index+firstSeatNumber) != null){
            LogUtil.logWay("用户："+uid+"移除"+index);
            ((UserBaseSeat) seatContainer.getChildAt(index)).setEmpty();
            ((UserBaseSeat) seatContainer.getChildAt(index)).setRoomIconVisible(INVISIBLE);// 设置房主隐藏
            seatUsers.put(index+firstSeatNumber, null);
        }else{
            LogUtil.logWay("用户退出异常："+uid+"移除"+index);
        }

    }
}
