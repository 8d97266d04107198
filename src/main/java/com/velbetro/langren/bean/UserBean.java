/*
 * Plain holder for one seated user that can travel between screens through a Parcel. writeToParcel
 * and the Parcel constructor must handle the fields in exactly the same order, uid first and info
 * last, because a Parcel stores no field names. A new field must be added at the same position in
 * both. The defaults survival true and info -1 apply only to new UserBean(); a parcelled copy
 * takes whatever values the sender had.
 */
package com.velbetro.langren.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user on a room seat, from the room's userMap (UserParser). Parcelable: the room list goes to
 * the room screens as an extra. A new user is alive (survival) and shows no status icon (info -1),
 * the state UserSeat.resetSeats puts every seat back to.
 */
public class UserBean implements Parcelable {
    private int uid;
    private String userName;
    private boolean owner;
    private int poi;
    private int sex;
    private int status;
    private String userImg;
    private boolean survival = true;
    private int info = -1;

    public UserBean() {
    }

    protected UserBean(Parcel in) {
        uid = in.readInt();
        userName = in.readString();
        // Booleans travel as one byte, 1 or 0, matching writeByte below. Any non-zero byte reads
        // as true.
        owner = in.readByte() != 0;
        poi = in.readInt();
        sex = in.readInt();
        status = in.readInt();
        userImg = in.readString();
        survival = in.readByte() != 0;
        info = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(userName);
        dest.writeByte((byte) (owner ? 1 : 0));
        dest.writeInt(poi);
        dest.writeInt(sex);
        dest.writeInt(status);
        dest.writeString(userImg);
        dest.writeByte((byte) (survival ? 1 : 0));
        dest.writeInt(info);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * The Parcelable contract requires a public static field with exactly this name to rebuild the
     * object. createFromParcel calls the Parcel constructor above.
     */
    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel in) {
            return new UserBean(in);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public int getPoi() {
        return poi;
    }

    public void setPoi(int poi) {
        this.poi = poi;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public boolean isSurvival() {
        return survival;
    }

    public void setSurvival(boolean survival) {
        this.survival = survival;
    }

    public int getInfo() {
        return info;
    }

    public void setInfo(int info) {
        this.info = info;
    }
}
