/*
 * Mutable record for one news message entry, stored in the local database through the
 * NewsMessageBeanDao that BaseApplication hands out from its DaoSession. It carries a user name,
 * userId and myId, an image URL, text, a time and an unread count. It can be built empty and
 * filled with setters, or filled all at once with the full constructor.
 */
package com.velbetro.langren.bean;

public class NewsMessageBean {
    /**
     * Boxed Long so the id can be null, unlike the int and long fields, which default to 0.
     */
    private Long id;
    private String userName;
    private int userId;
    private int myId;
    private String imgUrl;
    private String textDes;
    private long time;
    private int notRead;
    /**
     * Arguments follow field order: id, userName, userId, myId, imgUrl, textDes, time, notRead.
     */
    public NewsMessageBean(Long id, String userName, int userId, int myId,
            String imgUrl, String textDes, long time, int notRead) {
        this.id = id;
        this.userName = userName;
        this.userId = userId;
        this.myId = myId;
        this.imgUrl = imgUrl;
        this.textDes = textDes;
        this.time = time;
        this.notRead = notRead;
    }

    public NewsMessageBean() {
    }
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null string prints as 'null'.
        return "NewsMessageBean{" +
                "id=" + id +
                ", userName='" + userName + '\'' +
                ", userId=" + userId +
                ", myId=" + myId +
                ", imgUrl='" + imgUrl + '\'' +
                ", textDes='" + textDes + '\'' +
                ", time=" + time +
                ", notRead=" + notRead +
                '}';
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getUserName() {
        return this.userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public int getUserId() {
        return this.userId;
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public int getMyId() {
        return this.myId;
    }
    public void setMyId(int myId) {
        this.myId = myId;
    }
    public String getImgUrl() {
        return this.imgUrl;
    }
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
    public String getTextDes() {
        return this.textDes;
    }
    public void setTextDes(String textDes) {
        this.textDes = textDes;
    }
    public long getTime() {
        return this.time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public int getNotRead() {
        return this.notRead;
    }
    public void setNotRead(int notRead) {
        this.notRead = notRead;
    }

}
