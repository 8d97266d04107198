// Stand-in for Umeng share's UMWeb: a web link to share, with title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb {
    private String title;
    private UMImage thumb;

    /**
     * The url is dropped in this stub; Umeng's UMWeb shares it as the link.
     */
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
