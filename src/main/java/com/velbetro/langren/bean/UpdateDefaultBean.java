/*
 * Plain holder for a version-check reply: a code and a list of entries. Each entry holds a version
 * number, a force flag stored as an int, the dialog texts and a download url. The class only
 * carries these values and compares nothing.
 */
package com.velbetro.langren.bean;

import java.util.List;

/**
 * The value of a wolf.getVersion reply (fastjson): the newest version, whether it is forced, and
 * the dialog's title, text and download url.
 */
public class UpdateDefaultBean {
    private int code;
    /**
     * Null when the reply has no dataList key. An empty list means the reply had no entries.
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
     * Static, so the JSON library can build it without an outer instance.
     */
    public static class DataListBean {
        private int version;
        /**
         * Kept as an int rather than a boolean, so the JSON number maps directly. Its values are
         * not interpreted here.
         */
        private int force;
        private String viewName;
        private String content;
        private String url;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getForce() {
            return force;
        }

        public void setForce(int force) {
            this.force = force;
        }

        public String getViewName() {
            return viewName;
        }

        public void setViewName(String viewName) {
            this.viewName = viewName;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
