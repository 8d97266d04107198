/*
 * Plain holder for the common reply envelope, with an inner ValueBean for the payload. The
 * payload's map reuses DefaultBean.MapBean rather than a type of its own. toString prints the
 * whole envelope, and ValueBean.toString shortens the map to its address and id.
 */
package com.velbetro.langren.bean;

import com.velbetro.langren.engine.networkutil.responsebean.base.DefaultBean;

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
        // For example, code 0, msg success and a value with code 0 and no map print as
        // DateBean{code=0, msg='success', value={code=0, map=null}}.
        return "DateBean{code=" + code + ", msg='" + msg + "', value=" + value + '}';
    }

    public static class ValueBean {
        private int code;
        private DefaultBean.MapBean map;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public DefaultBean.MapBean getMap() {
            return map;
        }

        public void setMap(DefaultBean.MapBean map) {
            this.map = map;
        }

        @Override
        public String toString() {
            // A null map prints as null instead of throwing. Otherwise the address and id are
            // joined with a slash.
            return "{code=" + code + ", map=" + (map == null ? null : map.getAddress() + "/" + map.getId()) + '}';
        }
    }
}
