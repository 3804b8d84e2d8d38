package com.zenvotro.sharedlet;

import java.awt.Dimension;
import java.util.Hashtable;

/**
 * Constraints for Java AWT components. Defines constraints/properties that are used
 * by sharedlet viewers/browsers to position the AWT component
 * representing a sharedlet view.
 * <p>
 * This class also defines constants for the regions within the
 * default sharedlet client frame to place the visual component.
 *
 *
 */
public class JavaViewConstraints extends ViewConstraints {

    /**
     * These values are stored under the "region" key and read back with getProperty("region").
     */
    public static final String VIEWREGION_FREEFORM   = "free";         //Indicates that client is free to position the view within its window
    public static final String VIEWREGION_TOOL   = "tool";         //Indicates the component is a tool bar
    public static final String VIEWREGION_CONTROL  = "control";       //Indicates the component provides control functionality
    public static final String VIEWREGION_CONTROL_FIXED  = "control_fixed";     //Indicates the component provides control functionality in a fixed position; occupies remaining space within client frame
    public static final String VIEWREGION_PRESENTATION = "present";       //Indicates that component provides HTML view or multimedia such as video/image
    public static final String VIEWREGION_APPLICATION  = "application";   //Indicates that component provides application related visuals (larger than presentation)

    /**
     * Every value stored here is a String, which getProperty relies on for its cast. This table is
     * separate from the inherited setConstraint table.
     */
    private Hashtable properties = new Hashtable();

    /**
     *
     * Constructor: Creates a constraint object with the specified region.
     * @param region The region for the view.
     */
    public JavaViewConstraints(String region) {
        // The region is not checked against the VIEWREGION constants. A null region throws
        // NullPointerException from Hashtable.put.
        properties.put("region", region);
    }

    /**
     * Constructor: Creates a free-form constraint object with the specified
     * location and size.
     * @param locationX The x location of the view.
     * @param locationY The y location of the view.
     * @param size The preferred size of the view.
     */
    public JavaViewConstraints(int locationX, int locationY, Dimension size) {
        // The size goes into the inherited preferred size, not into properties. Only region, x and
        // y are readable through getProperty.
        this.setPreferredSize(size);
        properties.put("region", VIEWREGION_FREEFORM);
        // Coordinates are stored as decimal strings, so locationX -5 is stored as "-5".
        properties.put("x", Integer.toString(locationX));
        properties.put("y", Integer.toString(locationY));
    }

    public String getProperty(String key) {
        // A key that was never set returns null.
        return (String) properties.get(key);
    }


    public String getFormatType() {
        // This must match the format string that SharedletViewInfoImpl.getConstraints accepts.
        return "application/java";
    }
}
