package com.zenvotro.sharedlet;

public interface SharedletView {

    public void activate();

    public void deactivate();

    /**
     * @return the renderer for the format ("application/java"), or null
     */
    public SharedletViewRenderer getRenderer(String format);
}
