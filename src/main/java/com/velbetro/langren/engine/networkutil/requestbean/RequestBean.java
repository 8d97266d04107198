/*
 * Request payload that holds the API name and a data string filled in by subclasses. toString
 * prints both values in single quotes.
 */
package com.velbetro.langren.engine.networkutil.requestbean;

public class RequestBean {
    /**
     * 请求API
     */
    public String api;

    /**
     * 服务器需要的数据
     * 在子类中根据自己接口的数据自己实现
     */
    public String  reqData;


    @Override
    public String toString() {
        return "RequestBean{" +
                "api='" + api + '\'' +
                ", reqData='" + reqData + '\'' +
                '}';
    }
}
