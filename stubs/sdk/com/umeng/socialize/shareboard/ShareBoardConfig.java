// Stand-in for Umeng share's ShareBoardConfig: how ShareAction.open shows its board of platforms.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    public static final int BG_SHAPE_NONE = 0;
    public static final int BG_SHAPE_CIRCULAR = 1;
    public static final int BG_SHAPE_ROUNDED_SQUARE = 2;

    private boolean titleVisible = true;
    private boolean cancelButtonVisible = true;
    private String cancelButtonText = "Cancel";
    private boolean indicatorVisible = true;
    private int menuItemBackgroundShape = BG_SHAPE_CIRCULAR;

    public ShareBoardConfig setTitleVisibility(boolean visible) {
        titleVisible = visible;
        return this;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public boolean isCancelButtonVisible() {
        return cancelButtonVisible;
    }

    public ShareBoardConfig setCancelButtonText(String text) {
        cancelButtonText = text;
        return this;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    /** The page indicator under the platforms (the plain board is one list and has no pages). */
    public ShareBoardConfig setIndicatorVisibility(boolean visible) {
        indicatorVisible = visible;
        return this;
    }

    /** The shape behind each platform's icon (the plain board lists names without icons). */
    public ShareBoardConfig setMenuItemBackgroundShape(int shape) {
        menuItemBackgroundShape = shape;
        return this;
    }
}
