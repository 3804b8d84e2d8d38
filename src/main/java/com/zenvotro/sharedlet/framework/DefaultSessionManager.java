package com.zenvotro.sharedlet.framework;

import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks session membership, per-session parameters and roles, and server liveness. Incoming
 * messages arrive through onMessage on the public session-manager stream. Outgoing messages go out
 * on the private stream.
 */
public class DefaultSessionManager implements com.zenvotro.sharedlet.SessionManager, com.zenvotro.gxo.GMS_MessageListener {
    private static final String SESSION_MANAGER_MIME_TYPE = "application/x-sharedletservice-sessionmanager";
    private com.zenvotro.gxo.GMS_StreamPublisher publicPublisher;
    private com.zenvotro.gxo.GMS_StreamPublisher privatePublisher;
    private com.zenvotro.gxo.GMS_StreamSubscriber publicSubscriber;
    private com.zenvotro.gxo.GMS_Stream publicStream;
    private com.zenvotro.gxo.GMS_Stream privateStream;
    private com.zenvotro.naming.Context context;
    private volatile boolean configReceived = false;
    private Hashtable sessionParameters = new Hashtable();
    private Hashtable sessionRoles = new Hashtable();
    private Vector participants = new Vector();
    private Vector sessionListeners = new Vector();
    private com.zenvotro.concepts.SessionID sessionID;
    private com.zenvotro.concepts.User myUser;
    private String myUserId;
    private long lastAliveResponseTime = 0;
    private javax.swing.Timer aliveTimer = null;
    private javax.swing.JDialog shutdownDialog = null;
    private boolean shuttingDown = false;
    private com.zenvotro.sharedlet.PersistentStoreService persistentStoreService;
    private String width = "1024";
    private String height = "768";

    public void setSessionParameter(String parameterName, Object parameterValue) {
        sessionParameters.put(parameterName, parameterValue);
    }

    public void setSessionRole(String roleType, String roleId) {
        sessionRoles.put(roleType, roleId);
    }

    public void addSessionListener(com.zenvotro.sharedlet.SessionListener l) {
        sessionListeners.addElement(l);
    }

    public void removeSessionListener(com.zenvotro.sharedlet.SessionListener l) {
        sessionListeners.removeElement(l);

    }

    public com.zenvotro.concepts.User getMyUser() {
        return myUser;
    }

    public Object getSessionParameter(String parameterName) {
        return sessionParameters.get(parameterName);
    }

    public Vector getParticipants() {
        return participants;
    }

    public String getSessionRoleID(String roleType) {
        return (String) sessionRoles.get(roleType);
    }

    public com.zenvotro.concepts.SessionID getSessionID() {
        return sessionID;
    }

    /**
     * Every outgoing control message has the same shape: the type is in property "t", the body is
     * this user's ID, and the priority is 9.
     */
    private void sendMessage(String messageType) {
        com.zenvotro.gxo.GMS_TextMessage message = null;
        try {
            message = (com.zenvotro.gxo.GMS_TextMessage) (privatePublisher.createMessage((short) 0, (short) 1));
            message.setProperty("t", messageType);
            message.setText(myUserId);
            message.setPriority(9);
            privatePublisher.broadcast(message);

        } catch (com.zenvotro.gxo.GXO_Exception g1) {
            LogManager.err("SessionManager", "Unable to send '" + messageType + " message", g1);
        }
    }

    public void onMessage(com.zenvotro.gxo.GMS_Message m) {
        String messageType = null;
        try {
            messageType = (String) m.getProperty("t");
        } catch (com.zenvotro.gxo.GXO_Exception e) {
            LogManager.err("SessionManager", "Unable to get property of the message", e);
        }
        // Until handleConfig has run, myUser and participants are not filled in. Join, leave and
        // alive traffic is therefore dropped rather than applied to incomplete state.
        if (!configReceived) {
            if(messageType.equals("config")) {
                LogManager.log("SessionManager", "Got config from server. Process it......");
                handleConfig(m);
            }
            else
                LogManager.warn("SessionManager", "I am not ready yet, will only consider config message, ignore this message " + m);
            return;
        }
        // Object messages carry a User; their "t" property chooses between join and leave.
        if (m instanceof com.zenvotro.gxo.GMS_ObjectMessage) {
            com.zenvotro.gxo.GMS_ObjectMessage om = (com.zenvotro.gxo.GMS_ObjectMessage) m;
            try {
                com.zenvotro.concepts.User u = (com.zenvotro.concepts.User) om.getObject();
                if (messageType.equals("join")) {
                    addUser(u);
                } else if (messageType.equals("leave")) {
                    removeUser(u);
                } else {
                    LogManager.warn("SessionManager", "Received unrecognized message " + messageType);
                }
            } catch (com.zenvotro.gxo.GXO_Exception g1) {
                LogManager.err("SessionManager", "Unable to extract join message user object", g1);
            }
        } else if (m instanceof com.zenvotro.gxo.GMS_TextMessage) {
            com.zenvotro.gxo.GMS_TextMessage tm = (com.zenvotro.gxo.GMS_TextMessage) m;
            try {
                String s = tm.getText();

                // Text messages are the server's liveness probe. "alive?" gets a "yes" reply, and
                // a plain "yes" is accepted without action.
                if (s.equals("alive?")) {
                    // After shutdown the client stays silent, so the server stops receiving
                    // replies from it.
                    if (shuttingDown) {
                        LogManager.warn("SessionManager",
                                "Shutdown but still receiving keep alive.  Not responding");
                        return;
                    }
                    String sendTime = (String) tm.getProperty("time");
                    // The time is stamped when the query arrives, not when the reply is sent. The
                    // alive timer measures silence from the server's side.
                    lastAliveResponseTime = System.currentTimeMillis();
                    LogManager.log("SessionManager",
                            "Responding to alive query for @ " + sendTime);
                    sendMessage("yes");
                } else if (!s.equals("yes")) {
                    LogManager.warn("SessionManager", "Received unrecognized text message " + tm);
                }

            } catch (com.zenvotro.gxo.GXO_Exception g1) {
                LogManager.err("SessionManager", "Unable to extract server querying message", g1);

            }

        }
    }

    public void onRequest(com.zenvotro.gxo.GMS_Message m, com.zenvotro.gxo.GMS_MessageReplyer r) {
    }

    /**
     * Order matters. Identity lookups come first, then the streams, then the subscriber
     * registration, and only then the config request. The config reply reaches handleConfig
     * through onMessage, so the listener must be registered before waitForConfig sends.
     */
    public void init() throws Exception {
        context = com.zenvotro.naming.ContextManager.getInitialContext();


        try {
            myUserId = (String) context.lookup("session_param/user.ID");
            sessionID = new SessionIDImpl((String) context.lookup("session_param/meetingID"));
        } catch (com.zenvotro.naming.NamingException n1) {
            LogManager.err("SessionManager", "Unable to get my user object or meeting id", n1);
        }

        try {
            com.zenvotro.sharedlet.CommunicationService commService = (com.zenvotro.sharedlet.CommunicationService) context.lookup("services/CommunicationService");
            publicStream = commService.findStream(SESSION_MANAGER_MIME_TYPE + "/public");
            privateStream = commService.findStream(SESSION_MANAGER_MIME_TYPE + "/private");

            // Streams are found first and created only if missing, so every client in the session
            // shares the same two named streams.
            if(publicStream == null)
                publicStream = commService.createStream(SESSION_MANAGER_MIME_TYPE + "/public");
            if(privateStream == null)
                privateStream = commService.createStream(SESSION_MANAGER_MIME_TYPE + "/private");

            publicPublisher = publicStream.createPublisher();
            privatePublisher = privateStream.createPublisher();

            publicSubscriber = publicStream.createSubscriber();
            publicSubscriber.setMessageListener(this);

        } catch (com.zenvotro.naming.NamingException n1) {
            LogManager.err("SessionManager", "Unable to locate communication service", n1);
        } catch (com.zenvotro.gxo.GXO_Exception g1) {
            LogManager.err("SessionManager", "Unable to initialize stream", g1);
        }

        // Blocks the calling thread and throws if no config arrives or this user is already in the
        // meeting. In either case no alive timer is started.
        waitForConfig();

        //Set timer to fire every fifteen seconds
        aliveTimer = new javax.swing.Timer(15000, new java.awt.event.ActionListener() {
            private final DefaultSessionManager manager = DefaultSessionManager.this;

            public void actionPerformed(java.awt.event.ActionEvent e) {
                long now = System.currentTimeMillis();
                // Zero means no alive query has been seen yet. The server is not considered silent
                // before its first probe.
                if (manager.lastAliveResponseTime != 0) {
                    // 150000 ms is 150 s, which is ten 15-second ticks without an alive query.
                    if (now - manager.lastAliveResponseTime > 150000) {
                        // Resetting to now limits the warning to at most one per 150 s of
                        // continued silence instead of one every tick.
                        manager.lastAliveResponseTime = now;
                        // A Swing Timer fires on the event dispatch thread, so the modal dialog
                        // blocks further ticks until it is dismissed.
                        javax.swing.JOptionPane.showMessageDialog(null,
                                "You may have lost network connection", "Warning",
                                javax.swing.JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });

        aliveTimer.start();

        // A missing logfile entry is not an error; logging stays on the console.
        try {
            String logFile = (String) context.lookup("session_param/logfile");
            LogManager.setLogFile(logFile);
            LogManager.log("SessionManager", "Logfile set to: " + logFile);
        } catch (com.zenvotro.naming.NamingException n1) {
            LogManager.log("SessionManager", "No logfile specified.  Outputting to console");
        }
    }

    /**
     * Stopping the timer and setting shuttingDown before sending "leave" ensures no later "alive?"
     * gets a "yes" after the leave announcement.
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
     * Participants are matched by user ID, not by object identity.
     */
    protected void removeUser(com.zenvotro.concepts.User u) {
        Enumeration participantEnum = participants.elements();
        com.zenvotro.concepts.User removedParticipant = null;

        while (participantEnum.hasMoreElements()) {
            com.zenvotro.concepts.User tempUser = (com.zenvotro.concepts.User) participantEnum.nextElement();
            if (tempUser.getUserID().equals(u.getUserID())) {
                removedParticipant = tempUser;
                participants.removeElement(removedParticipant);
                LogManager.log("SessionManager", "User " + removedParticipant.getUserID() + " has left.");
            }

        }
        // Listeners are told the user left even when no entry was found, so their views stay in
        // step with the server.
        if (removedParticipant == null) LogManager.err("SessionManager", "Received user left " + u.getUserID() + " and could not find in internal table.  Firing leave anyways");
        fireUserLeft(u);
    }

    /**
     * A user already present under the same ID is replaced by the new object.
     */
    protected void addUser(com.zenvotro.concepts.User u) {
        Enumeration participantEnum = participants.elements();
        boolean found = false;
        while (participantEnum.hasMoreElements()) {
            com.zenvotro.concepts.User tempUser = (com.zenvotro.concepts.User) participantEnum.nextElement();
            if (tempUser.getUserID().equals(u.getUserID())) {
                found = true;
                participants.removeElement(tempUser);
                LogManager.err("SessionManager", "User " + tempUser +  " is duplicate.  Using new user info.");
            }
        }
        LogManager.log(8,"SessionManager", "Added user " + u);
        participants.addElement(u);
        // userJoined fires only for IDs not already listed. A repeated join just refreshes the
        // stored user info.
        if (!found) fireUserJoined(u);

    }

    private void fireUserJoined(com.zenvotro.concepts.User u) {
        Enumeration listenerEnum = sessionListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            ((com.zenvotro.sharedlet.SessionListener) (listenerEnum.nextElement())).userJoined(new com.zenvotro.sharedlet.SessionEvent(u));
        }
    }

    private void fireUserLeft(com.zenvotro.concepts.User u) {
        Enumeration listenerEnum = sessionListeners.elements();
        while (listenerEnum.hasMoreElements()) {
            ((com.zenvotro.sharedlet.SessionListener) (listenerEnum.nextElement())).userLeft(new com.zenvotro.sharedlet.SessionEvent(u));
        }
    }

    private void requestParticipants() {
        com.zenvotro.gxo.GMS_TextMessage tm = null;
        com.zenvotro.gxo.GMS_ObjectMessage dataMessage = null;
        try {
            tm = (com.zenvotro.gxo.GMS_TextMessage) (privatePublisher.createMessage((short) 0, (short) 1));
            tm.setText("request");
            com.zenvotro.sonicmq.GMS_MulticastDestinationSelector selector = new com.zenvotro.sonicmq.GMS_MulticastDestinationSelector();
            com.zenvotro.gxo.GMS_Destination destination = privateStream.findDestination(selector);
            dataMessage = (com.zenvotro.gxo.GMS_ObjectMessage) privatePublisher.request(tm, destination, 1000);
            if (dataMessage != null) {
                participants = (Vector) dataMessage.getObject();
            }
            LogManager.log("SessionManager", "Found " + participants.size() + " in room already.");
        } catch (com.zenvotro.gxo.GXO_Exception g1) {
            LogManager.err("SessionManager", "Unable to update session state", g1);
        }
    }

    /**
     * Polls every 100 ms for the flag set by handleConfig on the listener thread.
     */
    private void waitForConfig() throws Exception {
        com.zenvotro.gxo.GMS_ObjectMessage dataMessage = null;
        com.zenvotro.gxo.GMS_TextMessage tm = null;
        com.zenvotro.gxo.GMS_Destination destination = null;
        LogManager.log("SessionManager", "Sending message to request configuration");
        sendMessage("config");
        //Wait up to 20 seconds for the config message to be processed
        for (int i = 0; i < 200; i++) {
            Thread.currentThread().sleep(100);
            if(configReceived) {
                LogManager.log("SessionManager", "Already got config from server..........");
                break;
            }
            // Elapsed time is (i + 1) * 100 / 1000.0 seconds; for example, i = 4 logs 0.5 seconds.
            LogManager.warn("SessionManager", "Failed to get config from server or still process the received config after " + (i + 1) * 100 / 1000.0 + " seconds, waiting ......");
        }
        if(!configReceived) {
            LogManager.err("SessionManager", "Unable to get config from server after 20 seconds, GIVE UP");
            throw new Exception("Cannot get configuration from server.\n\nPlease try again later.");
        }
        // The participant list comes from the config. If it already contains this user, the login
        // is refused.
        if(participants.contains(myUser)) {
            LogManager.err("SessionManager", myUser.getUserID() + " is already in this meeting");
            throw new Exception("You've already logged in this meeting somewhere else");
        }
    }

    /**
     * The config is an object message holding a Hashtable. The key equal to myUserId maps to this
     * user's User object, "?participants" maps to the participant Vector, and every other key is
     * bound as a session parameter.
     */
    private void handleConfig(com.zenvotro.gxo.GMS_Message message) {
        com.zenvotro.gxo.GMS_ObjectMessage configuration = (com.zenvotro.gxo.GMS_ObjectMessage) message;
        Hashtable allParams = null;
        try {
            allParams = (Hashtable) configuration.getObject();
        } catch (com.zenvotro.gxo.GXO_Exception g2) {
            LogManager.err("SessionManager", "Unable to parse response from server", g2);
        }

        myUser = (com.zenvotro.concepts.User) allParams.get(myUserId);
        LogManager.log("SessionManager", "Found my user object: " + myUser + " role: " + myUser.getProperty("role"));

        try {
            context.bind("session_param/roles.current", myUser.getProperty("role"));
        } catch (com.zenvotro.naming.NamingException n1) {
            LogManager.err("SessionManager", "Unable to bind my current role", n1);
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
                    // Each remaining config entry becomes visible to others as "session_param/"
                    // plus its key.
                    context.bind("session_param/" + key, value);
                }
            } catch (com.zenvotro.naming.NamingException n1) {
                // A bind failure skips only that one key; the rest of the config is still applied.
                LogManager.warn("SessionManager", "Unable to bind " + key + ".  Parameter probably already exists");
            }
        }

        //Try to set logging level
        try {
            // loglevel must be an integer string. If it is missing or not numeric, the current
            // level is kept.
            LogManager.setLevel(Integer.parseInt((String)context.lookup("session_param/loglevel")));
        } catch (Exception e) {
            LogManager.err("SessionManager","Unable to set loglevels.");
        }

        // Set last, so waitForConfig and onMessage see the flag only after myUser, participants
        // and the bindings are in place.
        configReceived = true;
    }


}
