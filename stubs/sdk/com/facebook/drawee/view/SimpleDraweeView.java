// Stand-in for Fresco's SimpleDraweeView: setImageURI loads the image off the main thread and shows it.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;

public class SimpleDraweeView extends DraweeView {
    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** null shows nothing. */
    @Override
    public void setImageURI(Uri uri) {
        // A null uri drops the controller here, while Fresco still builds a controller for the
        // view, with no image request.
        if (uri == null) {
            setController(null);
            return;
        }
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(getController()).build());
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString == null || uriString.isEmpty() ? null : Uri.parse(uriString));
    }
}
