package com.zenvotro.example.notes;

import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;

/** The control view of the notes sharedlet; its ID is the title of its control bar. */
public class NotesControlViewInfo extends SharedletViewInfoImpl {

    public static final String ID = "Notes";

    public NotesControlViewInfo() {
        super(ID, new JavaViewConstraints(JavaViewConstraints.VIEWREGION_CONTROL));
    }
}
