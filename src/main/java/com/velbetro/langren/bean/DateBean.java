package com.velbetro.langren.bean;

/**
 * The reply envelope as RequestManager hands it on (Gson): {code, msg, value: {code, map:
 * {address, id}}}. code 0 and msg "success" mean the call went through, value.code 0 that the
 * server did what was asked.
 */
public class DateBean {
    private int code;
    private String msg;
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

    @Override
    public String toString() {
        return "DateBean{code=" + code + ", msg='" + msg + "', value=" + value + '}';
    }

    public static class ValueBean {
        private int code;
        private MapBean map;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public MapBean getMap() {
            return map;
        }

        public void setMap(MapBean map) {
            this.map = map;
        }

        @Override
        public String toString() {
            return "{code=" + code + ", map=" + map + '}';
        }
    }

    /**
     * The room a call created or joined: the room server's address and the room id.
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

        @Override
        public String toString() {
            return "{address='" + address + "', id=" + id + '}';
        }
    }
}
