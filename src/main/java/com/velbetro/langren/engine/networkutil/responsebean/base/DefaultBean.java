/*
 * Holds the second stage of a reply: the JSON text in OverallBean.value is parsed into this bean.
 */
package com.velbetro.langren.engine.networkutil.responsebean.base;

import java.util.List;

/**
 * The value part of a reply (fastjson, from OverallBean.value): code, dataList (each entry kept
 * as its JSON text) and map (the room server's address and the room id).
 */
public class DefaultBean {
    private int code;
    /**
     * Each entry is still raw JSON text, so a caller parses every element again into its own bean
     * type.
     */
    private List<String> dataList;
    /**
     * Stays null unless the reply carries a map object, so check it before reading the address or
     * room id.
     */
    private MapBean map;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        this.dataList = dataList;
    }

    public MapBean getMap() {
        return map;
    }

    public void setMap(MapBean map) {
        this.map = map;
    }

    /**
     * Where a room lives: the server address text and the numeric room id, both taken from the
     * same map object.
     */
    public static class MapBean {
        private String address;
        private int id;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
