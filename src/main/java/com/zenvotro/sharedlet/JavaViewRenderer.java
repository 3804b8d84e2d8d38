package com.zenvotro.sharedlet;

import java.awt.Component;

/**
 *
 * The AWT component representing a sharedlet view.
 * <p>
 * This class allows a viewer/client of a sharedlet to obtain the
 * associated representation.
 */
public class JavaViewRenderer implements SharedletViewRenderer {
    private Component rendering;
    private SharedletView parentView;

    public JavaViewRenderer(SharedletView parent, Component rendering) {
        this.rendering = rendering;
        this.parentView = parent;
    }

    /**
     * This is the AWT Component given to the constructor, typed as Object. Callers cast it back.
     */
    public Object getRendering() {
        return rendering;
    }

    /**
     * Package-private, so only this package can map a rendering back to its view.
     */
    SharedletView getParentView() {
        return parentView;
    }
}
