/*
 * Plain holder for the three alternative message contents, each a nullable String with a getter
 * and a setter. A field filled from JSON stays null unless its key was present, so a reader can
 * tell the message kind by checking which getter returns non-null.
 */
package com.velbetro.langren.bean;

/**
 * The JSON kept in a chat message's text: one of text, voice (a local audio path) or image (a
 * local image path) is set. fastjson fills it by field name.
 */
public class ChatTypeBean {
    private String text;
    private String voice;
    private String image;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
