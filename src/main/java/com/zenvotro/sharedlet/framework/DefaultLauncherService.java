/*
 * Routes document URLs to sharedlets by file extension and relays view-activation commands between
 * peers over a shared message stream. init looks up the communication service, finds or creates
 * the launcher stream, opens a publisher and a subscriber that delivers incoming messages to
 * onMessage, and then fills documentHandlers from each sharedlet's supported document types.
 * launch reads only that table, so it finds no handler until init has filled it. onMessage looks
 * up the layout service on first use and passes the received text to its activateViews;
 * sendLaunchCommand broadcasts such text on the same stream.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.LauncherService;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Initialize the lancher service.
 * 
 *  
 */

public class DefaultLauncherService implements
        LauncherService, GMS_MessageListener {

    /**
     * Set in init and reused by onMessage for its deferred layout service lookup.
     */
    private Context context;

    private SharedletManager sharedletManager;

    private LayoutService layoutService = null;

    private GMS_Stream stream;

    private GMS_StreamSubscriber subscriber;
    
    private GMS_StreamPublisher publisher;

    private CommunicationService communicationService;

    private SharedletViewManager viewManager;

    /**
     * The document handler associates a document type with a list of known
     * sharedlets that can handle it.
     */
    private Hashtable documentHandlers = new Hashtable();

    /**
     * Peers that use this type find the same stream, so a broadcast from one reaches the
     * subscribers of the others.
     */
    private final static String LAUNCHER_STREAM_TYPE = "application/x-sharedletservice-launcher";

    // Load the specified URL, find the best sharedlet in the docHandler
    // list and ask the sharedlet to load the document.
    public boolean launch(URL url) throws PermissionDeniedException {
        SharedletInfo info;
        Vector vect;
        // A path with no dot yields "html", so such URLs go to the handlers registered for that
        // type.
        String sExtension = getExtension(url);

        // init stores keys in lower case, so "report.PDF" finds the handlers registered under
        // "pdf".
        vect = (Vector) documentHandlers.get(sExtension.toLowerCase());
        if (vect == null) {
            // Try the catch-alls
            vect = (Vector) documentHandlers.get("*");
        }

        if (vect == null) {
            LogManager.warn("LauncherService",
                    new StringBuffer("Tried to launch '").append(url)
                            .append("' but no compatible sharedlet").toString());
            return false;
        }

        // init puts handlers for a specific type at the front, so this is the last sharedlet
        // registered for the type; under "*" it is the first one registered.
        info = (SharedletInfo) vect.elementAt(0);

        // True means a handler was chosen and given the URL; what loadDocument does with it does
        // not change the result.
        sharedletManager.getSharedlet( info ).loadDocument(url);
               
        return true;
    }

    // Send a "now launch this" notification on the launcher stream
    private void sendLaunchCommand( String activateViews ) {
        GMS_TextMessage message;
        try {
            message = (GMS_TextMessage) publisher.createMessage(
                    (short) 2,
                    (short) 1);
            // The text is sent unchanged, and onMessage on each receiving peer hands it to
            // activateViews as received.
            message.setText( activateViews );
            publisher.broadcast( message );
            LogManager.log( "LauncherService", 
                "Send launch command for "+activateViews );
        } catch (GXO_Exception err) {
            LogManager.err( "LauncherService", 
                "Unable to send launch command for sharedlet "+activateViews, err );
        }
    }

    public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
    }

    // The sharedlet launcher service is always listening for now-launch
    // requests from remote peers.
    public void onMessage(GMS_Message request) {
        try {
            String activateViews;
            // Messages on this stream are taken to be text messages, which is what
            // sendLaunchCommand creates.
            activateViews = ( (GMS_TextMessage) request ).getText();

            // The lookup happens once and is cached; if it fails, this message is dropped and the
            // lookup is tried again on the next one.
            if (layoutService == null) {
                try {
                    layoutService = (LayoutService) context
                            .lookup("services/LayoutService");
                } catch (NamingException err) {
                    LogManager.err("LauncherService",
                            "Unable to locate layout service", err);
                    return;
                }
            }

            LogManager.log( "LauncherService", 
                    "Received launch command for "+activateViews );
            layoutService.activateViews( activateViews );
        } catch (GXO_Exception err) {
            LogManager.err( "LauncherService", 
                "Unable to launch sharedlet based on remote command", err );
        }
    }

    /**
     * Sets up the service.
     * @task Listen for shared launch requests and sharedlet loading requests
     * addressed directly to us.
     */
    public void init() {
        context = ContextManager.getInitialContext();

        // Create our stream
        try {
            // A failure here is logged and init carries on, so the handler table is still built
            // even when no stream was set up.
            communicationService = (CommunicationService) context
                    .lookup("services/CommunicationService");
            stream = communicationService.findStream(LAUNCHER_STREAM_TYPE);
            // Reusing an existing stream keeps every peer on one channel; a new one is created
            // only when none is found.
            if (stream == null)
                    stream = communicationService.createStream(LAUNCHER_STREAM_TYPE);

            // listen for requests
            publisher = stream.createPublisher();
            subscriber = stream.createSubscriber();
            // From here on, every broadcast on the stream is delivered to onMessage.
            subscriber.setMessageListener(this);
        } catch (NamingException err) {
            LogManager.err("LauncherService",
                    "Unable to locate communication service", err);
        } catch (GXO_Exception err) {
            LogManager.err("LauncherService", "Unable to initialize stream",
                    err);
        }


        // Setup the sharedlet manager
        try {
            sharedletManager = (SharedletManager) context
                    .lookup("services/SharedletManager");
        } catch (NamingException err) {
            LogManager.err("LauncherService",
                    "Unable to find sharedlet manager");
            // Returning here leaves documentHandlers empty, so launch returns false for every URL.
            return;
        }

        // Build our document handler table
        Enumeration infoEnum;
        SharedletInfo info;
        infoEnum = sharedletManager.getSharedletInfos().elements();
        while (infoEnum.hasMoreElements()) {
            String types[];
            int i;

            info = (SharedletInfo) infoEnum.nextElement();
            types = info.getSupportedDocumentTypes();
            // A sharedlet that declares no types is never chosen for any document, not even as a
            // catch-all.
            if (types == null || types.length == 0) {
                continue;
            }

            for (i = 0; i < types.length; i++) {
                // Lower-casing here matches the lookup in launch, so "PDF" and "pdf" share one
                // list.
                Vector vect = (Vector) documentHandlers.get(types[i].toLowerCase());
                if (vect == null) {
                    vect = new Vector();
                    documentHandlers.put(types[i].toLowerCase(), vect);
                }
                // "Catch-all" document types are last in list
                if (types[i].equals("*")) {
                    // Catch-alls go in registration order: if A then B declare "*", the list is
                    // [A, B].
                    vect.insertElementAt(info, vect.size());
                }
                else {
                    // Specific handlers are prepended: if A then B declare "pdf", the list is [B,
                    // A], so launch picks B.
                    vect.insertElementAt(info, 0);
                }
            }
        }
    }

    public void suspend() {
    }

    public void shutdown() {
    }

    public void resume() {
    }

    public String getExtension( URL url ) {
        // The last segment of the path, without the query: "/v1.2/report.PDF?x=a.b" gives
        // "report.PDF".
        String sName = url.getPath();
        // If the path has no slash, lastIndexOf gives -1 and the whole path is kept; a path ending
        // in "/" leaves an empty name, which has no dot and so gives "html".
        sName = sName.substring(sName.lastIndexOf('/') + 1);
        int iDot = sName.lastIndexOf('.');
        // A name with no dot, e.g. "page", is treated as "html"; "report.PDF" gives "PDF".
        if (iDot < 0) {
            return "html"; // DEFAULT to this
        }
        else {
            // The case is kept as written, and a name ending in a dot gives an empty extension.
            return sName.substring(iDot + 1, sName.length());
        }
    }

};
