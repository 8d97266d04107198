/*
 * Shows a banner page's image from either a drawable resource id or anything whose text parses as
 * a Uri.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * Shows a banner page's image: a drawable id, or an image Uri.
 */
public class GlideImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // An Integer is taken as a resource id.
        if (path instanceof Integer) {
            imageView.setImageResource((Integer) path);
        } else if (path != null) {
            // Any other non-null object is turned into text and loaded as a Uri; a null path
            // leaves the view unchanged.
            imageView.setImageURI(Uri.parse(path.toString()));
        }
    }
}
