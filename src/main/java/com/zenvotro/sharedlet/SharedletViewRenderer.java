/*
 * getRendering returns the view's displayable object for its format.
 */
package com.zenvotro.sharedlet;

public interface SharedletViewRenderer {

    public Object getRendering();
}
