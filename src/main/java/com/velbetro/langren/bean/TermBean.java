/*
 * Immutable value with three constructors that fill separate fields: (des, term), (text, number)
 * and (img). Fields a constructor does not set stay null or 0. The second argument's type picks
 * between the two-argument constructors.
 */
package com.velbetro.langren.bean;

public class TermBean {
    private String des;
    private String term;
    private String text;
    private int img;
    private int number;

    public TermBean(String des, String term) {
        this.des = des;
        this.term = term;
    }

    public TermBean(String text, int number) {
        this.text = text;
        this.number = number;
    }

    public String getText() {
        return text;
    }

    public int getNumber() {
        return number;
    }

    public TermBean(int img) {
        this.img = img;
    }

    public int getImg() {
        return img;
    }

    public String getTerm() {
        return term;
    }

    public String getDes() {
        return des;
    }
}
