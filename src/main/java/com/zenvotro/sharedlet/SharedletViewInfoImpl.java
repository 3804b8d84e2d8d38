package com.zenvotro.sharedlet;

/**
 * The standard implementation of the SharedletViewInfo interface. Provides
 * information regarding the view of the sharedlet as a whole.
 *
 */
public class SharedletViewInfoImpl implements SharedletViewInfo {
    private String id;
    /**
     * This class holds constraints only for the "application/java" format.
     */
    private JavaViewConstraints constraints = null;

    //Supported rendering types
    private static final String[] SUPPORTED_RENDERING_TYPES =
    new String[] {"application/java"};

    /**
     * Creates view information for the given view ID and Java constraints.
     * @param viewID the ID of the view
     * @param constraints the constraints for the "application/java" format
     */
    public SharedletViewInfoImpl(String viewID, JavaViewConstraints constraints) {
        this.id = viewID;
        this.constraints = constraints;
    }

    /**
     * Method that is used to query String handle associated with this
     * SharedletViewInfo implementation.
     * @return String the internal handle associated with this instance
     *	 of the SharedletViewInfo.
     */
    public String getID() {
        return id;
    }

    /**
     * Gets the View Constraints object for a specific format. A
     * sharedlet view need not support that format and hence could
     * return null.
     *
     * @return a ViewConstraint Object
     */
    public ViewConstraints getConstraints(String format) {
        // A null format throws NullPointerException. The literal must match
        // JavaViewConstraints.getFormatType() and SUPPORTED_RENDERING_TYPES. Any other format
        // returns null.
        if (format.equals("application/java")) // hardcode
            return constraints;
        return null;
    }


    /**
     * Returns all rendering types supported by this view. The
     * returned elements are the MIME-like rendering type descriptions.
     * @return the array of rendering types supported by
     * this view.
     */
    public String[] getSupportedRenderingTypes()
    {
        // The same static array instance is returned to every caller and every instance.
        return SUPPORTED_RENDERING_TYPES;
    }

}
