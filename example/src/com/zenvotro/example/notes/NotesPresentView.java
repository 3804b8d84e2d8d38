package com.zenvotro.example.notes;

import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewRenderer;

import javax.swing.JTextArea;

/** The page: the text of the last document loaded. */
public class NotesPresentView implements SharedletView {

    private JTextArea page = new JTextArea();
    private JavaViewRenderer renderer = new JavaViewRenderer(this, page);

    public NotesPresentView() {
        page.setEditable(false);
    }

    void setText(String text) {
        page.setText(text);
        page.setCaretPosition(0);
    }

    /** Nothing to start: the layout service shows and hides the page. */
    public void activate() {
    }

    public void deactivate() {
    }

    public SharedletViewRenderer getRenderer(String format) {
        return "application/java".equals(format) ? renderer : null;
    }
}
