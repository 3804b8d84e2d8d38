package com.zenvotro.example.notes;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.util.misc.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The notes sharedlet: a launched text document is shown in its presentation view.
 */
public class Notes extends DefaultSharedletImpl {

    public Notes() {
        super("Notes");
    }

    /**
     * Puts the document's text in the presentation view and has the layout service show it.
     */
    public void loadDocument(URL toLoad) {
        String text;
        try (InputStream in = toLoad.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LogManager.err("Notes", "Unable to read " + toLoad, ex);
            return;
        }
        ((NotesPresentView)getView(NotesPresentViewInfo.ID)).setText(text);
        try {
            LayoutService layout = (LayoutService)
                ContextManager.getInitialContext().lookup("services/LayoutService");
            layout.activateViews(NotesInfo.MIME);
        } catch (NamingException ex) {
            LogManager.err("Notes", "Unable to find the layout service", ex);
        }
    }
}
