// Stand-in for youth Banner 1.x's ImageLoader: makes each page's ImageView and puts the page's image in it.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }

    /** path is the element of Banner.setImages for this page (a URL, a File, a drawable id, ...). */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
