/*
 * Places views in the window's regions. activateViews shows a sharedlet's views by MIME type, as
 * Notes does after loading a page. Listeners hear when all windows close, which VCMain takes as
 * the cue to shut down and exit.
 */
package com.zenvotro.sharedlet;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Places the sharedlets' views in the regions of the client's window.
 */
public interface LayoutService extends SharedletService {

    public void addLayoutListener(LayoutServiceListener l);

    public void removeLayoutListener(LayoutServiceListener l);

    public void activateViews(String mimeType);

    public void deactivateViews(String mimeType);

    public void activateView(SharedletView view, int origin);

    public void activateView(SharedletView view);

    public void deactivateView(SharedletView view);

    public String[] getSupportedRegions();

    public Dimension getRegionDimension(String region);

    public Point getRegionPosition(String region);
}
