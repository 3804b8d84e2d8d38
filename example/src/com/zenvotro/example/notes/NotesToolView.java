package com.zenvotro.example.notes;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.LauncherService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.util.misc.LogManager;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A bar to open a document (a URL or a file path): the launcher service hands it to the sharedlet
 * that handles its type.
 */
public class NotesToolView implements SharedletView, ActionListener {

    private JTextField location = new JTextField(30);
    private JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private JavaViewRenderer renderer = new JavaViewRenderer(this, bar);

    public NotesToolView() {
        JButton open = new JButton("Open");
        open.addActionListener(this);
        bar.add(new JLabel("Document:"));
        bar.add(location);
        bar.add(open);
    }

    public void actionPerformed(ActionEvent e) {
        String where = location.getText().trim();
        try {
            URL url;
            try {
                url = new URL(where);
            } catch (MalformedURLException notURL) {
                url = new File(where).toURI().toURL();
            }
            LauncherService launcher = (LauncherService)
                ContextManager.getInitialContext().lookup("services/LauncherService");
            // the launcher logs a document type that no sharedlet handles
            launcher.launch(url);
        } catch (IOException | NamingException | PermissionDeniedException ex) {
            LogManager.err("Notes", "Unable to open " + where, ex);
        }
    }

    /** Nothing to start: the bar only acts on a click. */
    public void activate() {
    }

    public void deactivate() {
    }

    public SharedletViewRenderer getRenderer(String format) {
        return "application/java".equals(format) ? renderer : null;
    }
}
