/*
 * Holds one gift's display data as a plain mutable bean: only the combo count is set by the
 * constructor, everything else through setters. GiftFrameLayout.setModel reads the avatar, sender,
 * content, icon and reward from it; it does not read the count.
 */
package com.velbetro.langren.weight.gifgift;

/**
 * One gift shown by a GiftFrameLayout or a GiftAnimationDialog: who sent it, the gift's icon, the
 * line under the sender's name, the reward and the combo count (one less than the number sent).
 */
public class Gift {
    private int giftCount;
    /**
     * Stays 0 until set; GiftFrameLayout.setModel treats 0 as "no icon" and leaves whatever image
     * the view already shows.
     */
    private int giftIcon;
    private String senderName;
    private String senderAvatar;
    private String giftContent;
    /**
     * Shown after a "+" sign by GiftFrameLayout, so "5" appears as "+5".
     */
    private String reward;

    public Gift(int giftCount) {
        this.giftCount = giftCount;
    }

    public int getGiftCount() {
        return giftCount;
    }

    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    /** The gift's icon (a drawable resource id). */
    public int getGiftIcon() {
        return giftIcon;
    }

    public void setGiftIcon(int giftIcon) {
        this.giftIcon = giftIcon;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /** The sender's avatar URL. */
    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getGiftContent() {
        return giftContent;
    }

    public void setGiftContent(String giftContent) {
        this.giftContent = giftContent;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }
}
