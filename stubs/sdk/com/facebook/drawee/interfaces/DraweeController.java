// Stand-in for Fresco's DraweeController: fetches an image for the DraweeView it is attached to.
package com.facebook.drawee.interfaces;

import com.facebook.drawee.view.DraweeView;

public interface DraweeController {
    /** Starts showing this controller's image in the view. */
    void onAttach(DraweeView view);

    /** Stops: a fetch still running is dropped and the view is no longer updated. */
    void onDetach();
}
