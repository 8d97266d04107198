/*
 * Plain holder for one received-gift entry. Every field is set and read through getters and
 * setters, with no parsing or checks.
 */
package com.velbetro.langren.bean;

/**
 * One received gift (wolf.giftRecord dataList, or the "received" list of a profile): which gift
 * (mark, name), how many, the popularity of one, from whom (uid, nick) and when (tm, epoch millis
 * as text).
 */
public class GiftRecordBean {
    private String mark;
    private String name;
    /**
     * num counts copies of this gift. The popularity they gave together is num times popularity,
     * for example 3 gifts of 10 give 30, and this class does not compute it.
     */
    private int num;
    private int popularity;
    private int uid;
    private String nick;
    /**
     * tm stays a String. Turning it into a number, for example with Long.parseLong, is left to the
     * reader, and that parse fails on non-numeric text.
     */
    private String tm;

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

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }
}
