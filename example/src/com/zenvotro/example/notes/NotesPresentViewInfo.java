/*
 * Describes the page view, ID "page", which Notes fetches by this ID and the Java layout places in
 * its presentation region.
 */
package com.zenvotro.example.notes;

import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;

/** The presentation view of the notes sharedlet. */
public class NotesPresentViewInfo extends SharedletViewInfoImpl {

    public static final String ID = "page";

    public NotesPresentViewInfo() {
        super(ID, new JavaViewConstraints(JavaViewConstraints.VIEWREGION_PRESENTATION));
    }
}
