/*
 * Carries the request data for sending a gift to one player, as plain get/set properties.
 */
package com.velbetro.langren.engine.networkutil.requestbean;

/**
 * wolf.giveGift's data: the receiver (desUid), the gift (mark, name, popularity, price) and how
 * many (num, as typed).
 */
public class ReqGiftBean extends BaseReq {
    private int desUid;
    private String mark;
    private String name;
    private int popularity;
    private int price;
    /**
     * The count is held as text, unlike the other numeric fields, so callers set it as a string.
     */
    private String num;

    public int getDesUid() {
        return desUid;
    }

    public void setDesUid(int desUid) {
        this.desUid = desUid;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
