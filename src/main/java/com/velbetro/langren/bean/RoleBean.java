/*
 * Immutable role description holding a name, description text, a side flag read by isGood and an
 * int image value; the constructor takes good before img.
 */
package com.velbetro.langren.bean;

public class RoleBean {
    private String name;
    private String des;
    private int img;
    private boolean good;

    public RoleBean(String name, String des, boolean good, int img) {
        this.name = name;
        this.des = des;
        this.good = good;
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public String getDes() {
        return des;
    }

    public int getImg() {
        return img;
    }

    public boolean isGood() {
        return good;
    }
}
