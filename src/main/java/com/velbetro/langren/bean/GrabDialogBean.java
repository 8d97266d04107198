/*
 * Mutable holder for an int array, a two-dimensional Object array and a price kept as a String.
 * Setters store the given arrays by reference, and getters return them as stored.
 */
package com.velbetro.langren.bean;

public class GrabDialogBean {
    private int[] img_grab;
    private Object[][] title_img;
    private String price;

    public int[] getImg_grab() {
        return img_grab;
    }

    public void setImg_grab(int[] img_grab) {
        this.img_grab = img_grab;
    }

    public Object[][] getTitle_img() {
        return title_img;
    }

    public void setTitle_img(Object[][] title_img) {
        this.title_img = title_img;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
