/*
 * Describes a view: its ID, the rendering formats it supports and their layout constraints.
 */
package com.zenvotro.sharedlet;

public interface SharedletViewInfo {

    public String getID();

    public ViewConstraints getConstraints(String format);

    public String[] getSupportedRenderingTypes();
}
