// Stand-in for Hyphenate IM's EMImageMessageBody: an image file; its thumbnail is the image itself here.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {
    public EMImageMessageBody(File imageFile) {
        super(imageFile);
    }

    public String thumbnailLocalPath() {
        return getLocalUrl();
    }

    @Override
    public String toString() {
        return "image:\"" + getFileName() + "\"";
    }
}
