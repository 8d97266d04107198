/*
 * Plain holder for one gift entry: its mark, name, price and popularity. The getters and setters
 * do no checks, so a negative price or an empty mark passes through unchanged.
 */
package com.velbetro.langren.bean;

/**
 * One gift of the wolf.gifts list. mark keys the gift maps of AppState (icon, name); price is in
 * coins, popularity what one gift adds to the receiver's popularity.
 */
public class GiftBean {
    private String mark;
    private String name;
    private int popularity;
    private int price;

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
}
