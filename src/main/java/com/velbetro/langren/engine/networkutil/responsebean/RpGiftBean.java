/*
 * Holds the list of received gift records taken from a reply.
 */
package com.velbetro.langren.engine.networkutil.responsebean;

import com.velbetro.langren.bean.GiftRecordBean;

import java.util.List;

/**
 * The gifts a user has received, read from the user's profile (key "received").
 */
public class RpGiftBean {
    /**
     * Has no initializer, so it stays null until the parser or a caller sets it.
     */
    private List<GiftRecordBean> received;

    public List<GiftRecordBean> getReceived() {
        return received;
    }

    public void setReceived(List<GiftRecordBean> received) {
        this.received = received;
    }
}
