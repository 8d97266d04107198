/*
 * Plain bean holding a user's login or profile data, with a getter and setter for every field and
 * one public no-argument constructor. Field names use snake_case (third_id, update_tm, img_min),
 * and the accessor names copy them, as in getThird_id. Time-like fields are long, while counters
 * such as popularity, balance and exp are int. Nothing here validates or derives values, so the
 * object holds exactly what the setters were given.
 */
package com.velbetro.langren.engine.networkutil.responsebean;

public class RpLoginInfo {
    private String third_id;
    private String region;
    /**
     * id is an int, like the "uid" preference that ParamDescription sends as the x-uid header.
     */
    private int id;
    /**
     * The time fields are long and the counters int, so only the times can hold values beyond the
     * int range.
     */
    private long update_tm;
    private long create_tm;
    /**
     * Has the same name as the "msession" preference key that ParamDescription.getHeaders sends as
     * x-sid.
     */
    private String msession;
    private String nick;
    private int type;
    private long first_checkin;
    private long last_checkin;
    private int popularity;
    /**
     * balance, exp and popularity default to 0 until set, so a missing value cannot be told apart
     * from a real zero.
     */
    private int balance;
    private int exp;
    private String img;
    private String img_min;
    /**
     * sex is an int; UserBaseSeat treats 0, 2 and any other value differently when it draws a
     * UserBean's sex icon.
     */
    private int sex;
    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public long getCreate_tm() {
        return create_tm;
    }

    public void setCreate_tm(long create_tm) {
        this.create_tm = create_tm;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public long getFirst_checkin() {
        return first_checkin;
    }

    public void setFirst_checkin(long first_checkin) {
        this.first_checkin = first_checkin;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public long getLast_checkin() {
        return last_checkin;
    }

    public void setLast_checkin(long last_checkin) {
        this.last_checkin = last_checkin;
    }

    public String getMsession() {
        return msession;
    }

    public void setMsession(String msession) {
        this.msession = msession;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getThird_id() {
        return third_id;
    }

    public void setThird_id(String third_id) {
        this.third_id = third_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUpdate_tm() {
        return update_tm;
    }

    public void setUpdate_tm(long update_tm) {
        this.update_tm = update_tm;
    }

    /**
     * The only constructor, so instances start with every field at its default (null, 0) and are
     * filled through the setters.
     */
    public RpLoginInfo(){

    }


}
