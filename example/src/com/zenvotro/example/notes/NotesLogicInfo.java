package com.zenvotro.example.notes;

import com.zenvotro.sharedlet.SharedletSessionLogicInfo;

/** The session logic of the notes sharedlet. */
public class NotesLogicInfo implements SharedletSessionLogicInfo {

    public static final String ID = "logic";

    public String getID() {
        return ID;
    }
}
