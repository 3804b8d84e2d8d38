/*
 * Joins a shared meeting over two message streams. init reads the user ID and meeting ID from the
 * naming context, finds or creates a public and a private stream, and subscribes to the public
 * one. It then sends a "config" request and polls until onMessage has passed the configuration to
 * handleConfig. After configReceived is set, onMessage keeps the participant vector current from
 * "join" and "leave" messages, notifies SessionListeners, and answers "alive?" queries. A Swing
 * timer warns the user when those queries stop, and shutdown announces departure with a "leave"
 * message.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.SessionID;
import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.PersistentStoreService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sonicmq.GMS_MulticastDestinationSelector;
import com.zenvotro.util.misc.LogManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class DefaultSessionManager implements SessionManager, GMS_MessageListener {
    /**
     * Base stream name; init appends "/public" or "/private" to find or create the two streams.
     */
    private static final String SESSION_MANAGER_MIME_TYPE = "application/x-sharedletservice-sessionmanager";
    private GMS_StreamPublisher publicPublisher;
    private GMS_StreamPublisher privatePublisher;
    private GMS_StreamSubscriber publicSubscriber;
    private GMS_Stream publicStream;
    private GMS_Stream privateStream;
    private Context context;
    /**
     * handleConfig writes this flag and waitForConfig's sleep loop reads it; volatile makes a
     * write from the message-delivery thread visible to that loop.
     */
    private volatile boolean configReceived = false;
    private Hashtable sessionParameters = new Hashtable();
    private Hashtable sessionRoles = new Hashtable();
    /**
     * handleConfig and requestParticipants replace this vector outright rather than filling it, so
     * a reference obtained earlier stops tracking later changes.
     */
    private Vector participants = new Vector();
    private Vector sessionListeners = new Vector();
    private SessionID sessionID;
    private User myUser;
    private String myUserId;
    /**
     * Holds the arrival time of the latest "alive?" query. Zero means none has arrived yet, and
     * the timer skips its check while it is zero.
     */
    private long lastAliveResponseTime = 0;
    private Timer aliveTimer = null;
    private JDialog shutdownDialog = null;
    /**
     * Set by shutdown so that onMessage stops answering alive queries once "leave" has been sent.
     */
    private boolean shuttingDown = false;
    private PersistentStoreService persistentStoreService;
    private String width = "1024";
    private String height = "768";

    /**
     * Hashtable rejects null keys and values with a NullPointerException. A second put under the
     * same name replaces the first value.
     */
    public void setSessionParameter(String parameterName, Object parameterValue) {
        sessionParameters.put(parameterName, parameterValue);
    }

    public void setSessionRole(String roleType, String roleId) {
        sessionRoles.put(roleType, roleId);
    }

    /**
     * Vector accepts duplicates, so a listener added twice is notified twice;
     * removeSessionListener drops only the first occurrence.
     */
    public void addSessionListener(SessionListener l) {
        sessionListeners.addElement(l);
    }

    public void removeSessionListener(SessionListener l) {
        sessionListeners.removeElement(l);

    }

    public User getMyUser() {
        return myUser;
    }

    public Object getSessionParameter(String parameterName) {
        return sessionParameters.get(parameterName);
    }

    /**
     * Returns the live internal vector, not a copy.
     */
    public Vector getParticipants() {
        return participants;
    }

    /**
     * Returns null for a role type that was never set.
     */
    public String getSessionRoleID(String roleType) {
        return (String) sessionRoles.get(roleType);
    }

    public SessionID getSessionID() {
        return sessionID;
    }

    /**
     * Every control message goes out on the private stream with its type in property "t" and this
     * user's ID as its text. Failures are logged and not thrown, so callers cannot tell whether
     * the send succeeded.
     */
    private void sendMessage(String messageType) {
        GMS_TextMessage message = null;
        try {
            message = (GMS_TextMessage) (privatePublisher.createMessage((short) 0, (short) 1));
            message.setProperty("t", messageType);
            message.setText(myUserId);
            message.setPriority(9);
            privatePublisher.broadcast(message);

        } catch (GXO_Exception e) {
            LogManager.err("SessionManager", "Unable to send '" + messageType + " message", e);
        }
    }

    public void onMessage(GMS_Message m) {
        String messageType = null;
        try {
            messageType = (String) m.getProperty("t");
        } catch (GXO_Exception e) {
            LogManager.err("SessionManager", "Unable to get property of the message", e);
        }
        // Until the configuration has been handled, every message type except "config" is logged
        // and dropped; nothing is queued for later replay.
        if (!configReceived) {
            if(messageType.equals("config")) {
                LogManager.log("SessionManager", "Got config from server. Process it......");
                handleConfig(m);
            }
            else
                LogManager.warn("SessionManager", "I am not ready yet, will only consider config message, ignore this message " + m);
            return;
        }
        // Object messages carry a User, and the "t" property picks join or leave.
        if (m instanceof GMS_ObjectMessage) {
            GMS_ObjectMessage om = (GMS_ObjectMessage) m;
            try {
                User u = (User) om.getObject();
                if (messageType.equals("join")) {
                    addUser(u);
                } else if (messageType.equals("leave")) {
                    removeUser(u);
                } else {
                    LogManager.warn("SessionManager", "Received unrecognized message " + messageType);
                }
            } catch (GXO_Exception e) {
                LogManager.err("SessionManager", "Unable to extract join message user object", e);
            }
        } else if (m instanceof GMS_TextMessage) {
            GMS_TextMessage tm = (GMS_TextMessage) m;
            try {
                String s = tm.getText();

                // Keep-alive queries are recognised by the text body, not by the "t" property. A
                // text of "yes" is ignored silently, and any other text is logged as unrecognised.
                if (s.equals("alive?")) {
                    if (shuttingDown) {
                        LogManager.warn("SessionManager",
                                "Shutdown but still receiving keep alive.  Not responding");
                        return;
                    }
                    String sendTime = (String) tm.getProperty("time");
                    // This stamps when the query arrived. The timer in init measures silence from
                    // this moment.
                    lastAliveResponseTime = System.currentTimeMillis();
                    LogManager.log("SessionManager",
                            "Responding to alive query for @ " + sendTime);
                    sendMessage("yes");
                } else if (!s.equals("yes")) {
                    LogManager.warn("SessionManager", "Received unrecognized text message " + tm);
                }

            } catch (GXO_Exception e) {
                LogManager.err("SessionManager", "Unable to extract server querying message", e);

            }

        }
    }

    public void onRequest(GMS_Message m, GMS_MessageReplyer r) {
    }

    /**
     * Order matters: naming lookups, then stream setup, then the blocking config wait, then the
     * timer and logfile. A failed lookup is only logged and leaves its field null. waitForConfig
     * can throw, which skips the timer and the logfile setup.
     */
    public void init() throws Exception {
        context = ContextManager.getInitialContext();


        try {
            myUserId = (String) context.lookup("session_param/user.ID");
            sessionID = new SessionIDImpl((String) context.lookup("session_param/meetingID"));
        } catch (NamingException e) {
            LogManager.err("SessionManager", "Unable to get my user object or meeting id", e);
        }

        try {
            CommunicationService commService = (CommunicationService) context.lookup("services/CommunicationService");
            publicStream = commService.findStream(SESSION_MANAGER_MIME_TYPE + "/public");
            privateStream = commService.findStream(SESSION_MANAGER_MIME_TYPE + "/private");

            // Find-or-create lets the first client create each stream and later clients reuse it.
            if(publicStream == null)
                publicStream = commService.createStream(SESSION_MANAGER_MIME_TYPE + "/public");
            if(privateStream == null)
                privateStream = commService.createStream(SESSION_MANAGER_MIME_TYPE + "/private");

            publicPublisher = publicStream.createPublisher();
            privatePublisher = privateStream.createPublisher();

            publicSubscriber = publicStream.createSubscriber();
            // The listener is registered before waitForConfig sends its request, so a reply that
            // arrives immediately is not missed.
            publicSubscriber.setMessageListener(this);

        } catch (NamingException e) {
            LogManager.err("SessionManager", "Unable to locate communication service", e);
        } catch (GXO_Exception e) {
            LogManager.err("SessionManager", "Unable to initialize stream", e);
        }

        // Blocks for up to 20 seconds. It throws if no configuration arrives or if this user is
        // already listed as a participant.
        waitForConfig();

        //Set timer to fire every fifteen seconds
        aliveTimer = new Timer(15000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                long now = System.currentTimeMillis();
                if (lastAliveResponseTime != 0) {
                    if (now - lastAliveResponseTime > 150000) {
                        lastAliveResponseTime = now;
                        JOptionPane.showMessageDialog(null,
                                "You may have lost network connection", "Warning",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });

        aliveTimer.start();

        // The logfile is set only after the configuration is in, so earlier log lines go to the
        // default output.
        try {
            String logFile = (String) context.lookup("session_param/logfile");
            LogManager.setLogFile(logFile);
            LogManager.log("SessionManager", "Logfile set to: " + logFile);
        } catch (NamingException e) {
            LogManager.log("SessionManager", "No logfile specified.  Outputting to console");
        }
    }

    /**
     * The dialog is closed first and the timer stopped. shuttingDown is set before "leave" is
     * sent, so alive queries that follow are no longer answered.
     */
    public void shutdown() {
        if (shutdownDialog != null) {
            shutdownDialog.setVisible(false);
            shutdownDialog.dispose();
        }
        aliveTimer.stop();
        shuttingDown = true;
        sendMessage("leave");
        LogManager.log(9, "SessionManager", "Shutdown Complete");
    }

    public void suspend() {
    }

    public void resume() {
    }

    /**
     * Matches participants by user ID, not by object identity. userLeft is fired with the incoming
     * user whether or not a match was found.
     */
    protected void removeUser(User u) {
        Enumeration participantEnum = participants.elements();
        User removedParticipant = null;

        while (participantEnum.hasMoreElements()) {
            User tempUser = (User) participantEnum.nextElement();
            if (tempUser.getUserID().equals(u.getUserID())) {
                removedParticipant = tempUser;
                participants.removeElement(removedParticipant);
                LogManager.log("SessionManager", "User " + removedParticipant.getUserID() + " has left.");
            }

        }
        if (removedParticipant == null) LogManager.err("SessionManager", "Received user left " + u.getUserID() + " and could not find in internal table.  Firing leave anyways");
        fireUserLeft(u);
    }

    /**
     * Any existing entries with the same user ID are replaced by the new object, which is appended
     * at the end. userJoined fires only for an ID not already present, so a repeated join updates
     * the user's details silently.
     */
    protected void addUser(User u) {
        Enumeration participantEnum = participants.elements();
        boolean found = false;
        while (participantEnum.hasMoreElements()) {
            User tempUser = (User) participantEnum.nextElement();
            if (tempUser.getUserID().equals(u.getUserID())) {
                found = true;
                participants.removeElement(tempUser);
                LogManager.err("SessionManager", "User " + tempUser +  " is duplicate.  Using new user info.");
            }
        }
        LogManager.log(8,"SessionManager", "Added user " + u);
        participants.addElement(u);
        if (!found) fireUserJoined(u);

    }

    /**
     * Each listener gets its own SessionEvent and is called on whichever thread is running
     * onMessage.
     */
    private void fireUserJoined(User u) {
        Enumeration listenerEnum = sessionListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            ((SessionListener) (listenerEnum.nextElement())).userJoined(new SessionEvent(u));
        }
    }

    private void fireUserLeft(User u) {
        Enumeration listenerEnum = sessionListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            ((SessionListener) (listenerEnum.nextElement())).userLeft(new SessionEvent(u));
        }
    }

    /**
     * Sends a "request" text to the multicast destination of the private stream and adopts the
     * returned vector as the participant list. A null reply keeps the current list.
     */
    private void requestParticipants() {
        GMS_TextMessage tm = null;
        GMS_ObjectMessage dataMessage = null;
        try {
            tm = (GMS_TextMessage) (privatePublisher.createMessage((short) 0, (short) 1));
            tm.setText("request");
            GMS_MulticastDestinationSelector selector = new GMS_MulticastDestinationSelector();
            GMS_Destination destination = privateStream.findDestination(selector);
            dataMessage = (GMS_ObjectMessage) privatePublisher.request(tm, destination, 1000);
            if (dataMessage != null) {
                participants = (Vector) dataMessage.getObject();
            }
            LogManager.log("SessionManager", "Found " + participants.size() + " in room already.");
        } catch (GXO_Exception e) {
            LogManager.err("SessionManager", "Unable to update session state", e);
        }
    }

    /**
     * The loop makes 200 checks 100 ms apart, about 20 seconds in all. The warning prints elapsed
     * seconds as (i+1)*100/1000.0; for example, i=4 gives 0.5.
     */
    private void waitForConfig() throws Exception {
        LogManager.log("SessionManager", "Sending message to request configuration");
        sendMessage("config");
        //Wait up to 20 seconds for the config message to be processed
        for (int i = 0; i < 200; i++) {
            Thread.sleep(100);
            if(configReceived) {
                LogManager.log("SessionManager", "Already got config from server..........");
                break;
            }
            LogManager.warn("SessionManager", "Failed to get config from server or still process the received config after " + (i + 1) * 100 / 1000.0 + " seconds, waiting ......");
        }
        if(!configReceived) {
            LogManager.err("SessionManager", "Unable to get config from server after 20 seconds, GIVE UP");
            throw new Exception("Cannot get configuration from server.\n\nPlease try again later.");
        }
        // The duplicate-login check uses Vector.contains, so it depends on how User defines
        // equals.
        if(participants.contains(myUser)) {
            LogManager.err("SessionManager", myUser.getUserID() + " is already in this meeting");
            throw new Exception("You've already logged in this meeting somewhere else");
        }
    }

    /**
     * Unpacks a Hashtable from the config message. The entry under myUserId becomes myUser,
     * "?participants" becomes the participant vector, and every other entry is bound under
     * "session_param/". A failed bind is logged and skipped, so the remaining keys are still
     * processed.
     */
    private void handleConfig(GMS_Message message) {
        GMS_ObjectMessage configuration = (GMS_ObjectMessage) message;
        Hashtable allParams = null;
        try {
            allParams = (Hashtable) configuration.getObject();
        } catch (GXO_Exception e) {
            LogManager.err("SessionManager", "Unable to parse response from server", e);
        }

        myUser = (User) allParams.get(myUserId);
        LogManager.log("SessionManager", "Found my user object: " + myUser + " role: " + myUser.getProperty("role"));

        try {
            // Binding the role under "session_param/roles.current" publishes it to code that reads
            // the context.
            context.bind("session_param/roles.current", myUser.getProperty("role"));
        } catch (NamingException e) {
            LogManager.err("SessionManager", "Unable to bind my current role", e);
        }

        //Bind all entries from the configuration, except the participants list and my own user entry
        Enumeration eKeys = allParams.keys();
        while (eKeys.hasMoreElements()) {
            String key = (String) eKeys.nextElement();
            Object value = allParams.get(key);
            try {
                if (key.equals("?participants")) participants = (Vector) allParams.get(key);
                else if(key.equals(myUserId)) {
                }
                else {
                    context.bind("session_param/" + key, value);
                }
            } catch (NamingException e) {
                LogManager.warn("SessionManager", "Unable to bind " + key + ".  Parameter probably already exists");
            }
        }

        //Try to set logging level
        try {
            // The level arrives as a string under "session_param/loglevel". A missing key or a
            // non-numeric value is caught by the generic handler and leaves the level unchanged.
            LogManager.setLevel(Integer.parseInt((String)context.lookup("session_param/loglevel")));
        } catch (Exception e) {
            LogManager.err("SessionManager","Unable to set loglevels.");
        }

        // The flag is set only after all bindings are done, so waitForConfig never proceeds while
        // the configuration is half applied.
        configReceived = true;
    }


}
