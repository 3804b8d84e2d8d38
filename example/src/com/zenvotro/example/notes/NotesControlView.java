/*
 * Shows in a label whether this client currently presents the notes. On construction the view
 * finds the notes sharedlet in the naming context, gets its session logic by NotesLogicInfo.ID and
 * registers itself. The logic then pushes the present capability at once, and on every change,
 * through showPresenting.
 */
package com.zenvotro.example.notes;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.util.misc.LogManager;

import java.awt.EventQueue;

import javax.swing.JLabel;

/**
 * Shows whether this client holds the atomic capability NotesInfo.PRESENT; the session logic
 * tells it when that changes.
 */
public class NotesControlView implements SharedletView {

    private JLabel state = new JLabel();
    /**
     * The renderer wraps the label, and getRenderer hands out this one instance.
     */
    private JavaViewRenderer renderer = new JavaViewRenderer(this, state);

    public NotesControlView() {
        try {
            Sharedlet notes = (Sharedlet)ContextManager.getInitialContext()
                .lookup("sharedlets/" + NotesInfo.MIME + "/sharedlet");
            ((NotesLogic)notes.getSessionLogic(NotesLogicInfo.ID)).setControlView(this);
        } catch (NamingException ex) {
            LogManager.err("Notes", "Unable to find the notes sharedlet", ex);
        }
    }

    /** Called from any thread. */
    void showPresenting(final boolean presenting) {
        // Swing components are updated on the event dispatch thread, and queued updates run in
        // call order, so the latest capability state is shown last.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                state.setText(presenting ? "You present" : "You follow the presenter");
            }
        });
    }

    /** Nothing to start: the label follows the logic. */
    public void activate() {
    }

    public void deactivate() {
    }

    public SharedletViewRenderer getRenderer(String format) {
        return "application/java".equals(format) ? renderer : null;
    }
}
