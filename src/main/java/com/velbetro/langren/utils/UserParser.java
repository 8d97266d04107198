/*
 * Turns server JSON into UserBean lists and a UserInfo. The two list parsers walk every value of a
 * userMap object and copy uid, owner, poi and status, plus nick, sex and img from the nested
 * userInfoDo, into a new UserBean. They differ only in where userMap sits and in that
 * parseUserList logs the raw text first. parseUserInfo maps the first element of dataList with
 * Gson. Each method catches JSONException and returns null instead of a partial result.
 */
package com.velbetro.langren.utils;

import com.google.gson.Gson;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser {
    private UserParser() {

    }

    /**
     * 用户名解析,只包含接口必须的信息
     */
    public static List<UserBean> parseUserList(String json) {
        List<UserBean> datas = null;
        // The raw JSON is logged through logWay before parsing, which happens only in debug mode.
        LogUtil.logWay(json);
        try {
            JSONObject object = new JSONObject(json);
            JSONObject userMap = object.getJSONObject("userMap");
            Iterator<String> iterator = userMap.keys();
            // The list is created only after userMap is found, so a missing userMap returns null
            // while an empty one returns an empty list.
            datas = new ArrayList<>();
            while (iterator.hasNext()) {
                String next = iterator.next();
                // Each value is turned back into text and parsed again as its own object. The map
                // keys themselves are not used.
                String jsonObjStr = userMap.get(next).toString();
                JSONObject item = new JSONObject(jsonObjStr);
                UserBean userBean = new UserBean();
                // These get calls throw on a missing key or a wrong type, so one bad user discards
                // the whole list.
                userBean.setUid(item.getInt("uid"));
                userBean.setUserName(item.getJSONObject("userInfoDo").getString("nick"));
                userBean.setOwner(item.getBoolean("owner"));
                userBean.setPoi(item.getInt("poi"));
                userBean.setSex(item.getJSONObject("userInfoDo").getInt("sex"));
                userBean.setStatus(item.getInt("status"));
                userBean.setUserImg(item.getJSONObject("userInfoDo").getString("img"));
                datas.add(userBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Drops any users that were added before the failure.
            datas = null;
        }
        return datas;
    }

    /**
     * 用户名解析,只包含接口必须的信息
     */
    public static List<UserBean> parseRoomUserList(String json) {
        List<UserBean> userBeanList = null;
        try {
            JSONObject object = new JSONObject(json);
            // Follows the path value.map.room.userMap; if any level is missing, the call throws
            // and the method returns null.
            JSONObject userMap = object.getJSONObject("value").getJSONObject("map")
                    .getJSONObject("room").getJSONObject("userMap");
            Iterator<String> iterator = userMap.keys();
            userBeanList = new ArrayList<>();
            while (iterator.hasNext()) {
                String next = iterator.next();
                String jsonObjStr = userMap.get(next).toString();
                JSONObject item = new JSONObject(jsonObjStr);
                UserBean userBean = new UserBean();
                userBean.setUid(item.getInt("uid"));
                userBean.setUserName(item.getJSONObject("userInfoDo").getString("nick"));
                userBean.setOwner(item.getBoolean("owner"));
                userBean.setPoi(item.getInt("poi"));
                userBean.setSex(item.getJSONObject("userInfoDo").getInt("sex"));
                userBean.setStatus(item.getInt("status"));
                userBean.setUserImg(item.getJSONObject("userInfoDo").getString("img"));
                userBeanList.add(userBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            userBeanList = null;
        }
        return userBeanList;
    }

    public static UserInfo parseUserInfo(JSONObject response) {
        UserInfo userInfo = null;
        try {
            // Only the first element is read. An absent or empty dataList throws JSONException,
            // which leaves userInfo null.
            JSONObject content = response.getJSONArray("dataList").getJSONObject(0);
            // Gson parse errors are not JSONException, so they are not caught here.
            userInfo = new Gson().fromJson(content.toString(), UserInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }
}
