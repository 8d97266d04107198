/*
 * Response holding an int code and a list of GiftBean items; dataList stays null until setDataList
 * is called.
 */
package com.velbetro.langren.engine.networkutil.responsebean;

import com.velbetro.langren.bean.GiftBean;

import java.util.List;

public class RpWolfGifts {
    public List<GiftBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<GiftBean> dataList) {
        this.dataList = dataList;
    }

    private int code;

    private List<GiftBean> dataList;



    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
