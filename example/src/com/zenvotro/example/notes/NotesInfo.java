package com.zenvotro.example.notes;

import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletRCUtil;

import java.util.Vector;

/**
 * Describes the notes sharedlet: it shows a text document to the meeting. The presenter opens
 * documents from the tool view; the atomic capability "1:present" is held by one client at a time.
 */
public class NotesInfo extends SharedletRCUtil implements SharedletInfo {

    public static final String MIME = "application/x-sharedlet-notes";

    /** The atomic capability: one client at a time presents. */
    public static final String PRESENT = "1:present";

    private Vector viewInfos = new Vector();
    private Vector logicInfos = new Vector();

    public NotesInfo() {
        setCapabilities("edit," + PRESENT);
        // a presenter can hand "notes", with its capabilities, to another participant
        setModeratable("notes", "edit," + PRESENT);
        setRole("presenter", "edit," + PRESENT, NotesToolViewInfo.ID + ","
                + NotesControlViewInfo.ID + "," + NotesPresentViewInfo.ID, "notes");
        setRole("viewer", "", NotesControlViewInfo.ID + "," + NotesPresentViewInfo.ID);

        // the managers key views and logics by these objects, so they are made once
        viewInfos.addElement(new NotesToolViewInfo());
        viewInfos.addElement(new NotesControlViewInfo());
        viewInfos.addElement(new NotesPresentViewInfo());
        logicInfos.addElement(new NotesLogicInfo());
    }

    public String getMIMEType() {
        return MIME;
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Shows a text document to the meeting";
    }

    public Vector getViewInfos() {
        return viewInfos;
    }

    public Vector getLogicInfos() {
        return logicInfos;
    }

    public String[] getSupportedDocumentTypes() {
        return new String[] {"txt"};
    }
}
