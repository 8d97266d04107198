/*
 * Plain holder for a user's full profile, with fourteen fields and their getters and setters, that
 * can be written to a Parcel and read back. The Parcel constructor and writeToParcel must list the
 * fields in the same order, id first and friend last. A Parcel keeps no names, so a mismatch
 * shifts every later value into the wrong field. Null Strings survive the round trip as null. A
 * new UserInfo() starts with every int at 0 and every String null until a JSON library or the
 * setters fill it.
 */
package com.velbetro.langren.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile as wolf.getUser and the login replies send it (value.dataList[0]); Gson and
 * fastjson fill it by field name. Parcelable so a screen can hand it to the next one.
 */
public class UserInfo implements Parcelable {
    private int id;
    private String nick;
    private int sex;
    private String img;
    /**
     * The underscore matches the JSON key, since Gson and fastjson map by field name. Renaming the
     * field breaks that mapping.
     */
    private String img_min;
    private String sign;
    private int popularity;
    private int balance;
    private int exp;
    private String region;
    private int win;
    private int lose;
    private int escape;
    /**
     * 1 when this user is a friend of the one who asked.
     */
    private int friend;

    public UserInfo() {
    }

    /**
     * Reads must mirror writeToParcel below, field for field.
     */
    protected UserInfo(Parcel in) {
        id = in.readInt();
        nick = in.readString();
        sex = in.readInt();
        img = in.readString();
        img_min = in.readString();
        sign = in.readString();
        popularity = in.readInt();
        balance = in.readInt();
        exp = in.readInt();
        region = in.readString();
        win = in.readInt();
        lose = in.readInt();
        escape = in.readInt();
        // friend is read last because it is written last.
        friend = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(nick);
        dest.writeInt(sex);
        dest.writeString(img);
        dest.writeString(img_min);
        dest.writeString(sign);
        dest.writeInt(popularity);
        dest.writeInt(balance);
        dest.writeInt(exp);
        dest.writeString(region);
        dest.writeInt(win);
        dest.writeInt(lose);
        dest.writeInt(escape);
        dest.writeInt(friend);
    }

    @Override
    public int describeContents() {
        // 0 because the class writes no file descriptors.
        return 0;
    }

    /**
     * The public static field Parcelable needs to rebuild a UserInfo. createFromParcel calls the
     * protected constructor above.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImg_min() {
        return img_min;
    }

    public void setImg_min(String img_min) {
        this.img_min = img_min;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getWin() {
        return win;
    }

    public void setWin(int win) {
        this.win = win;
    }

    public int getLose() {
        return lose;
    }

    public void setLose(int lose) {
        this.lose = lose;
    }

    public int getEscape() {
        return escape;
    }

    public void setEscape(int escape) {
        this.escape = escape;
    }

    public int getFriend() {
        return friend;
    }

    public void setFriend(int friend) {
        this.friend = friend;
    }
}
