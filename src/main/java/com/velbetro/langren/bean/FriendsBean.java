/*
 * Plain holder for a user-list reply in three nested levels. The outer envelope holds code and
 * msg, a ValueBean holds its own code and the list, and each DataListBean describes one user. Gson
 * matches JSON keys to field names, so renaming a field such as img_min breaks the mapping for
 * that key. Keys missing from the reply leave ints at 0 and Strings and lists null. Callers must
 * therefore check value and getDataList for null before iterating.
 */
package com.velbetro.langren.bean;

import java.util.List;

/**
 * A user-list reply as RequestManager hands it on (Gson): friends, friend requests, rankings.
 * value.dataList holds one entry per user.
 */
public class FriendsBean {
    private int code;
    private String msg;
    /**
     * Null when the reply carries no value object.
     */
    private ValueBean value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ValueBean getValue() {
        return value;
    }

    public void setValue(ValueBean value) {
        this.value = value;
    }

    public static class ValueBean {
        private int code;
        /**
         * Null when the key is absent. An empty JSON array gives an empty list instead.
         */
        private List<DataListBean> dataList;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public List<DataListBean> getDataList() {
            return dataList;
        }

        public void setDataList(List<DataListBean> dataList) {
            this.dataList = dataList;
        }

        /**
         * Static nested class, so Gson can create it without an outer ValueBean instance.
         */
        public static class DataListBean {
            private int id;
            private String nick;
            private String img;
            /**
             * The underscore matches the JSON key, which Gson needs, since it maps by field name.
             */
            private String img_min;
            private String sign;
            private String region;
            private int sex;
            private int popularity;
            private int exp;
            /**
             * win, lose and escape are three separate counters. No total or ratio is stored here.
             */
            private int win;
            private int lose;
            private int escape;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getNick() {
                return nick;
            }

            public void setNick(String nick) {
                this.nick = nick;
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

            public String getSign() {
                return sign;
            }

            public void setSign(String sign) {
                this.sign = sign;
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

            public int getPopularity() {
                return popularity;
            }

            public void setPopularity(int popularity) {
                this.popularity = popularity;
            }

            public int getExp() {
                return exp;
            }

            public void setExp(int exp) {
                this.exp = exp;
            }

            public int getWin() {
                return win;
            }

            public void setWin(int win) {
                this.win = win;
            }

            public int getLose() {
                return lose;
            }

            public void setLose(int lose) {
                this.lose = lose;
            }

            public int getEscape() {
                return escape;
            }

            public void setEscape(int escape) {
                this.escape = escape;
            }
        }
    }
}
