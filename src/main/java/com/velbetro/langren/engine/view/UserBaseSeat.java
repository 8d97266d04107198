/*
 * One seat tile: it inflates R.layout.seat_view into itself, keeps references to the child views,
 * and offers setters that each show, hide or swap one of those views. The owner/ready icon is a
 * single ImageView shared by bindUser, setRoomIconVisible, setStatus and setInfo, so whichever of
 * these ran last decides what it shows. state holds 1 for open or 2 for locked, and only setLocked
 * changes it. The speaking flag controls the mic icon, so setSpeak(boolean) must switch it on
 * before any level sent through setSpeak(int) becomes visible.
 */
package com.velbetro.langren.engine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.UserBean;

/**
 * 座位上的用户信息相关View
 */
public class UserBaseSeat extends FrameLayout {

    private Context context;
    /**
     * 1 means open and 2 means locked. It starts open, and only setLocked changes it.
     */
    private int state = 1;
    private SimpleDraweeView avatarView;
    private ImageView micIcon;
    private View blackoutView;
    private TextView nameText;
    private TextView positionText;
    private ImageView homeownerIcon;
    private ImageView sexIcon;
    private ImageView loveIcon;
    private ImageView deathIcon;
    /**
     * Set only through setSpeak(boolean). While it is false, setSpeak(int) hides the mic whatever
     * level it is given.
     */
    private boolean speaking = false;
    private View rootView;

    /**
     * Every constructor calls initViews, so a seat built in code or declared in a layout has its
     * child views to update.
     */
    public UserBaseSeat(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public UserBaseSeat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public UserBaseSeat(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * 设置是否显示麦克风图标
     * @param speaking
     */
    public void setSpeak(boolean speaking) {
        this.speaking = speaking;
        // Redraws the mic at level 1, so turning speaking on shows the low-volume icon until a
        // level update arrives, and turning it off hides the icon.
        setSpeak(1);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views as its children and returns
        // this view, so the findViewById calls below search the seat's own children.
        rootView = inflater.inflate(R.layout.seat_view, this);
        nameText = (TextView) rootView.findViewById(R.id.tv_user);
        positionText = (TextView) rootView.findViewById(R.id.tv_position);
        avatarView = (SimpleDraweeView) rootView.findViewById(R.id.img_content);
        loveIcon = (ImageView) rootView.findViewById(R.id.img_love);
        homeownerIcon = (ImageView) rootView.findViewById(R.id.iv_homeowners);
        sexIcon = (ImageView) rootView.findViewById(R.id.iv_sex);
        blackoutView = rootView.findViewById(R.id.v_bk);
        deathIcon = (ImageView) rootView.findViewById(R.id.iv_death);
        micIcon = (ImageView) rootView.findViewById(R.id.iv_mic);
    }

    /**
     * 设置座位位置
     * @param text 位置
     */
    public void setTopLeftText(String text) {
        positionText.setText(text);
    }

    /**
     * 绑定用户到座位UI上
     * @param user 用户信息
     */
    public void bindUser(UserBean user) {
        // A null user leaves the seat unchanged.
        if (user == null) return;
        avatarView.setImageURI(user.getUserImg());
        nameText.setText(user.getUserName());
        // Sex 2 leaves the icon as it was. Sex 0 shows icon_nan, and any other value shows
        // icon_nv.
        if (user.getSex() != 2) {
            sexIcon.setVisibility(View.VISIBLE);
            sexIcon.setImageResource(user.getSex() == 0 ? R.drawable.icon_nan : R.drawable.icon_nv);
        }
        // Owner takes precedence over status 3. With neither, the shared icon is hidden.
        if (user.isOwner()) { // 设置房主图标
            setRoomIconVisible(View.VISIBLE);
        } else if (user.getStatus() == 3) { // 设置预准备状态图标
            homeownerIcon.setVisibility(View.VISIBLE);
            homeownerIcon.setImageResource(R.drawable.icon_yizhunb);
        } else {
            homeownerIcon.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 设置座位为空
     */
    public void setEmpty() {
        // Clears only the picture, name and sex icon. The shared status icon, love, death and mic
        // icons and state keep their values, so callers reset those separately, as
        // UserSeat.removeUser does for the owner icon.
        avatarView.setImageResource(R.drawable.icon_kong);
        nameText.setText("");
        sexIcon.setVisibility(View.INVISIBLE);
    }

    /**
     *  设置座位锁定和正常状态
     * @param lock 锁定还是开启
     */
    public void setLocked(boolean lock) {
        // Locking shows the lock picture and hides the seat number. Unlocking shows the empty-seat
        // picture, which also replaces any user's avatar.
        if (lock) {
            avatarView.setImageResource(R.drawable.icon_lock);
            positionText.setVisibility(View.INVISIBLE);
            state = 2;
        } else {
            avatarView.setImageResource(R.drawable.icon_kong);
            positionText.setVisibility(View.VISIBLE);
            state = 1;
        }
    }

    /***
     * 座位是否开启
     * @return 1 open 2 lock
     */
    public int getIsOpen() {
        return state;
    }

    /**
     * 设置房主图标可见性
     * @param visible 可见性
     */
    public void setRoomIconVisible(int visible) {
        // Sets the owner drawable even when hiding the icon, so a later call that only makes it
        // visible would show the owner image.
        homeownerIcon.setVisibility(visible);
        homeownerIcon.setImageResource(R.drawable.icon_fangzhu);

    }

    /**
     * 设置爱心图标可见性
     * @param isVisible
     */
    public void setLoveImgVisible(boolean isVisible) {
        if (isVisible) {
            loveIcon.setVisibility(View.VISIBLE);
        } else {
            loveIcon.setVisibility(View.GONE);
        }
    }

    public void highLight() {
        // Changes only the seat-number background, and nothing in this class changes it back.
        positionText.setBackgroundResource(R.drawable.bg_mehao);
    }

    /**
     * Returns the same 1/2 value as getIsOpen.
     */
    public int getSeatState() {
        return state;
    }



    /**
     * 设置是否显示准备图标
     * @param show 是否显示
     */
    public void setStatus(boolean show) {
        if (show) {
            homeownerIcon.setImageResource(R.drawable.icon_yizhunb);
            homeownerIcon.setVisibility(VISIBLE);
        } else {
            homeownerIcon.setVisibility(INVISIBLE);
        }
    }

    /**
     * 设置状态图标，-1 为隐藏
     * @param resourceId
     */
    public void setInfo(int resourceId) {
        // -1 hides the shared icon and keeps its current drawable. Any other value is used as a
        // drawable resource id.
        if (resourceId != -1) {
            homeownerIcon.setVisibility(VISIBLE);
            homeownerIcon.setImageResource(resourceId);
        } else {
            homeownerIcon.setVisibility(INVISIBLE);
        }


    }

    /**
     * 设置遮挡状态
     * @param cover 是否遮挡
     */
    public void setImgBk(boolean cover){
        blackoutView.setVisibility(cover?VISIBLE:GONE);
    }

    /**
     * 设置是否死亡
     * @param isDeath
     */
    public void setDeath(boolean isDeath) {
        deathIcon.setVisibility(isDeath ? VISIBLE : GONE);
    }

    /**
     * 按音量等级设置Mic图标
     * @param level
     */
    public void setSpeak(int level) {
        // Level 1 gives the low icon, 2 the middle icon, and any other value the high icon.
        // Example: speaking true with level 2 shows bg_yuyingzhong, while speaking false hides the
        // mic at any level.
        int iconRes = R.drawable.bg_yuyingdi;
        if (!speaking) {
            micIcon.setVisibility(GONE);
            micIcon.setImageResource(R.drawable.bg_yuyingdi);
        } else {
            micIcon.setVisibility(VISIBLE);
            if(level != 1) {
                if(level == 2) {
                    iconRes = R.drawable.bg_yuyingzhong;
                } else {
                    iconRes = R.drawable.bg_yuyinggao;
                }
            }
            micIcon.setImageResource(iconRes);
        }

    }
}
