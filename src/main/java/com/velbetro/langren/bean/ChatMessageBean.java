/*
 * Plain data holder for one stored chat message: a nullable id, two user ids, the text, a long
 * time and two flags. Each field has a getter and a setter, and the class has no logic of its own.
 */
package com.velbetro.langren.bean;

/**
 * One private chat message, a row of the CHAT_MESSAGE_BEAN table (engine/dao/ChatMessageBeanDao).
 * text holds the message as JSON keyed by kind ({"text":..}, {"voice":path} or {"image":path},
 * see ChatTypeBean), or a room number when isInvitation is set.
 */
public class ChatMessageBean {
    /**
     * A boxed Long, so unlike the other fields it can be null. The no-argument constructor leaves
     * it null.
     */
    private Long id;
    private int myId;
    private int userId;
    private String text;
    private long time;
    private boolean isMeSend;
    private boolean isInvitation;

    /**
     * Sets all seven fields at once. The no-argument constructor below instead leaves id and text
     * null, the numbers 0 and both flags false.
     */
    public ChatMessageBean(Long id, int myId, int userId, String text, long time,
            boolean isMeSend, boolean isInvitation) {
        this.id = id;
        this.myId = myId;
        this.userId = userId;
        this.text = text;
        this.time = time;
        this.isMeSend = isMeSend;
        this.isInvitation = isInvitation;
    }

    public ChatMessageBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMyId() {
        return myId;
    }

    public void setMyId(int myId) {
        this.myId = myId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The boolean accessors are named getIs... rather than is..., so they pair with setIsMeSend
     * and setIsInvitation.
     */
    public boolean getIsMeSend() {
        return isMeSend;
    }

    public void setIsMeSend(boolean isMeSend) {
        this.isMeSend = isMeSend;
    }

    public boolean getIsInvitation() {
        return isInvitation;
    }

    public void setIsInvitation(boolean isInvitation) {
        this.isInvitation = isInvitation;
    }
}
