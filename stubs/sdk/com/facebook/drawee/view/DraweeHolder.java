// Stand-in for Fresco's DraweeHolder: keeps a drawee's hierarchy and controller.
package com.facebook.drawee.view;

import android.content.Context;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;

public class DraweeHolder {
    private final GenericDraweeHierarchy hierarchy;
    private DraweeController controller;

    private DraweeHolder(GenericDraweeHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    public static DraweeHolder create(GenericDraweeHierarchy hierarchy, Context context) {
        return new DraweeHolder(hierarchy);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    public DraweeController getController() {
        return controller;
    }

    /**
     * Only stores it; Fresco's also detaches the old controller and attaches the new one.
     */
    public void setController(DraweeController controller) {
        this.controller = controller;
    }
}
