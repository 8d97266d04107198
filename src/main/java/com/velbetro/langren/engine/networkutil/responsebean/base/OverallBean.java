/*
 * Holds the outer layer of every reply; value must be parsed a second time (into DefaultBean)
 * before its fields can be used.
 */
package com.velbetro.langren.engine.networkutil.responsebean.base;

/**
 * A whole reply (fastjson): code, value (the JSON text of the value object), and the server's
 * error code and message.
 */
public class OverallBean {
    private int code;
    /**
     * Kept as a string rather than an object, which is why the value part needs a second parse.
     */
    private String value;
    private String errmsg;
    /**
     * Kept apart from code, so a reply's success and the server's own error can be checked
     * separately.
     */
    private int errcode;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }
}
