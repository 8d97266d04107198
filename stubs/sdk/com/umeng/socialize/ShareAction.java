// Stand-in for Umeng share's ShareAction (not served): open() shows a plain board that lists the platforms;
// with no platform app on this host, picking one answers the listener with onError (nothing is shared).
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction {
    private static ShareAction lastOpened;

    private final Activity activity;
    private UMWeb media;
    private List<SHARE_MEDIA> displayList = new ArrayList<>();
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        media = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList = new ArrayList<>(Arrays.asList(platforms));
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void open(ShareBoardConfig config) {
        final ShareBoardConfig board = config != null ? config : new ShareBoardConfig();
        String[] names = new String[displayList.size()];
        for (int i = 0; i < names.length; i++) {
            // The board lists each platform by its enum name and shows no icon, unlike Umeng's
            // board, which shows each platform's icon and label.
            names[i] = displayList.get(i).toString();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(displayList.get(which));
                    }
                });
        if (board.isTitleVisible() && media != null) {
            builder.setTitle(media.getTitle());
        }
        if (board.isCancelButtonVisible()) {
            builder.setNegativeButton(board.getCancelButtonText(), null);
        }
        builder.show();
        synchronized (ShareAction.class) {
            lastOpened = this;
        }
    }

    private void share(SHARE_MEDIA platform) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        listener.onError(platform, new IllegalStateException(platform + " is not installed; nothing shared"));
    }

    /** Stand-in only (for tests): the share whose board was opened last, or null. */
    public static synchronized ShareAction getLastOpened() {
        return lastOpened;
    }

    public List<SHARE_MEDIA> getDisplayList() {
        return new ArrayList<>(displayList);
    }
}
