package com.velbetro.langren.bean;

/**
 * The IM message that a chat image belongs to; ChatMessageAdapter.setImageBitmapOrDefault takes
 * one (its callers pass null) and reads no member of it.
 */
public class MessageEMBean {
}
