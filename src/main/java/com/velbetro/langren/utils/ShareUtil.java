/*
 * Opens the share board with a web link card. The card has a fixed title, the app logo as
 * thumbnail and a description that includes a room number when one is given. The board offers four
 * targets and reports results through the listener held in BaseApplication.
 */
package com.velbetro.langren.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.velbetro.langren.R;
import com.velbetro.langren.constart.BaseApplication;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareUtil {
    private static ShareUtil instance;

    /**
     * Created once on the first call, with the creation guarded by a class lock.
     */
    public static ShareUtil getInstance() {
        if (instance == null) {
            synchronized (ShareUtil.class) {
                if (instance == null) {
                    instance = new ShareUtil();
                }
            }
        }
        return instance;
    }

    public void showShareBoard(Activity activity, String roomNum) {
        UMWeb web = new UMWeb("http://a.app.qq.com/o/simple.jsp?from=timeline&isappinstalled=1&pkgname=com.velbetro.langren");
        web.setTitle("嗷呜狼人杀");
        web.setThumb(new UMImage(activity, R.drawable.logo));
        // A null or empty room number uses the general invitation text. Otherwise the number is
        // placed in brackets at the start of the description.
        if (TextUtils.isEmpty(roomNum)) {
            web.setDescription("有术士和野孩子的狼人杀，妹子超多，赶快下载和我一起开黑吧！");
        } else {
            web.setDescription("房号[" + roomNum + "]，我开好房等你，快来陪我玩狼人杀,有术士和野孩子的狼人杀，妹子超多，赶快下载和我一起开黑吧！");
        }
        ShareBoardConfig board = new ShareBoardConfig();
        // The board shows no item background and hides both the title and the indicator.
        board.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_NONE);
        board.setTitleVisibility(false);
        board.setCancelButtonText("取消");
        board.setIndicatorVisibility(false);
        new ShareAction(activity).withMedia(web)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE)
                .setCallback(BaseApplication.shareListener).open(board);
    }

}
