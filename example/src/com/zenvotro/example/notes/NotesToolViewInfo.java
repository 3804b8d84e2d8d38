/*
 * Describes the tool bar, ID "tool", which only the presenter role lists and the Java layout
 * places in its tool region.
 */
package com.zenvotro.example.notes;

import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;

/** The tool bar of the notes sharedlet. */
public class NotesToolViewInfo extends SharedletViewInfoImpl {

    public static final String ID = "tool";

    public NotesToolViewInfo() {
        super(ID, new JavaViewConstraints(JavaViewConstraints.VIEWREGION_TOOL));
    }
}
