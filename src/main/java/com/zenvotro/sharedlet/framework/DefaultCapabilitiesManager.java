/*
 * Tracks which capabilities the local sharedlets and sharedlet services hold in a collaborative
 * session, and lets peers query or change them over a messaging stream. init() must run first. It
 * looks up services, reads the current application role and the role definitions from session
 * parameters, and sets this manager's mode from its own entry. It then creates the token service,
 * loads each sharedlet's capability list and moderatable tables, and opens a publisher and
 * subscriber on a stream named by this service's MIME type. Commands go out through sendCommand as
 * private text requests and are answered in onRequest, while capability changes are broadcast as
 * object messages that onMessage relays to listeners. Atomic capabilities, those prefixed "1:",
 * are held as tokens named "<mime>;<capability>", and tokenGained and tokenLost keep the
 * capability lists and enabled moderatables in step with token ownership.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityList;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.ModeratableElementInfo;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRoleInfo;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sharedlet.TokenListener;
import com.zenvotro.sharedlet.TokenService;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Besides serving remote requests as a message listener, this class also implements
 * CapabilityListener, where roleChanged switches its mode, and TokenListener, where token
 * ownership drives capability state.
 */
public class DefaultCapabilitiesManager implements CapabilitiesManager, GMS_MessageListener,
					   CapabilityListener, TokenListener {

    /**
     * The three modes are ordered SLAVE < MODERATOR < MASTER, and onRequest relies on that order
     * when it compares a requestor's mode with "<".
     */
    private static final short SLAVE_MODE = 0;
    private static final short MODERATOR_MODE = 1;
    private static final short MASTER_MODE = 2;

    /**
     * Becomes true only at the end of a complete init(). registerCapabilities reads it to choose
     * between createToken, used while loading during init, and giveToken, used on later role
     * changes.
     */
    private boolean initialized = false;
    private SharedletManager sharedletManager;
    private SessionManager sessionManager;

    //note: these tables are keyed by mime type, except roleDefinitions which is keyed by application role
    private Hashtable roleModeratables = new Hashtable();
    /**
     * Per MIME type, roleModeratables holds the moderatable names the current role makes visible,
     * and enabledModeratables holds those currently enabled. loadSharedlet replaces both vectors
     * for its MIME, and applyApplicationRole clears both tables together.
     */
    private Hashtable enabledModeratables = new Hashtable();
    /**
     * Holds the CapabilityList registered by registerCapabilities for each MIME. isCapable
     * consults it for non-atomic capabilities, and the token callbacks update it for atomic ones.
     */
    private Hashtable capabilityLists = new Hashtable();
    /**
     * Maps a lowercased application role name to a table of MIME type to sharedlet role ID, as
     * built by parseRoles during init.
     */
    private Hashtable roleDefinitions = new Hashtable();
    private String currentApplicationRole;
    /**
     * Starts as slave. It changes in init, on a "set-mode" request and in roleChanged, and the
     * permission checks of the public remote methods read it.
     */
    private short mode = SLAVE_MODE;
    private Vector capabilityListeners = new Vector();
    /**
     * Passed to publisher.request in sendCommand. Every caller of sendCommand treats a null reply
     * as a failure.
     */
    private static final int REQUEST_TIMEOUT = 1000;
    private GMS_StreamPublisher publisher;
  private GMS_StreamSubscriber subscriber;  
    private GMS_Stream stream;
    private UserID myUserID;
    private TokenService tokenService;
    /**
     * This service's own MIME type, used as the stream name and as the key for its own entry in
     * each role definition. Several methods take a parameter of the same name that shadows this
     * field.
     */
    private static String sharedletMIME = "application/x-sharedletservice-capabilitiesmanager";
    
    /**
     * Get the role of a sharedlet in the current session
     */
    public String getRole(String s) {
	// Resolves the role in two steps: the current application role selects a MIME-to-role table
	// from roleDefinitions, and s then selects the role ID. A missing entry in the second step
	// only logs a warning, and the method returns null.
	Hashtable ht = (Hashtable)roleDefinitions.get(currentApplicationRole);
	String role = (String)ht.get(s);
	if (role == null) { 
	    LogManager.warn("CapabilitiesManager", "Found sharedlet " + s + " has no role."); 
	}
	return role;
    }

    /**
     * Add a listener to the capabilties framework
     */
    public void addCapabilityListener(CapabilityListener cl) {
	// Listeners are kept in registration order. Adding the same listener twice registers it twice,
	// and removeElement drops only its first occurrence.
	capabilityListeners.addElement(cl);
    }

    /**
     * Remove a listener from the capabilities framework
     */
    public void removeCapabilityListener(CapabilityListener cl) { 
	capabilityListeners.removeElement(cl); 
    }


    /**
     * Determines if the local sharedlet is capable of the passed capability
     */
    public boolean isCapable(String sharedletMIME, String cap) {
	// An atomic capability is answered by token ownership, not by the capability list. For
	// example, mime "application/x-sharedlet-chess" with cap "1:turn" checks ownership of the
	// token "application/x-sharedlet-chess;1:turn".
	if (isAtomic(cap)) { 
	    return tokenService.isOwned(sharedletMIME + ";" + cap); 
	}
	CapabilityList cl = (CapabilityList)capabilityLists.get(sharedletMIME);
	// A MIME with no registered list is capable of nothing non-atomic.
	if (cl == null) { return false; }
	return(cl.isCapableOf(cap));
    }

    /**
     * Determine if a remote session user has a capability.  A CapabilitiesManager
     * in slave mode can not make this query of a remote peer
     */
    public boolean isRemoteCapable(String sharedletMIME, String cap, UserID id) throws PermissionDeniedException {
	// Only a manager in moderator or master mode may question peers, and a slave throws before any
	// message is sent.
	if (mode == SLAVE_MODE) {
	    throw new PermissionDeniedException();
	} 
	try {
	    GMS_TextMessage reply = sendCommand("query-cap", sharedletMIME, cap, id);
	    // A missing reply and a messaging failure both fall back to "not capable", so the caller
	    // never sees an error.
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to get capability '" + cap + "' status for remote user '" + 
			       id.getID() + "'.  defaulting to not allowed.");
		return false;
	    }

	    // The remote onRequest answers "query-cap" from its own isCapable with "t" or "f". Any
	    // other text counts as not capable.
	    return reply.getText().equals("t");

	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to get remote capability setting for user: " + id + " sharedlet: " + 
			   sharedletMIME + " cap: " + cap,gxoe);
	    return false;
	}
    }

    /**
     * Determine if a remote user is moderatable.  Visible does not mean moderatable (i.e. Viewer)
     */
    public boolean isRemoteModeratable(String sharedletMIME, String moderatable, UserID id) throws PermissionDeniedException {
	if (mode == SLAVE_MODE) {
	    throw new PermissionDeniedException();
	} 
	try {
	    // The remote side answers from isLocalModeratable, so this reports whether the moderatable
	    // is currently enabled for that user, not merely visible to them.
	    GMS_TextMessage reply = sendCommand("query-mod", sharedletMIME, moderatable, id);
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to get modertable '" + moderatable + "' status for remote user '" + 
			       id.getID() + "'.  defaulting to not allowed.");
		return false;
	    }
	    
	    return reply.getText().equals("t");
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to get remote modertable setting for user: " + id + " sharedlet: " + 
			   sharedletMIME + " mod: " + moderatable,gxoe);
	    return false;
	}
    }

    /**
     * Set the mode of a remote CapabilitiesManager.  Only a CapabilitiesManager
     * in master mode can switch remote modes.
     */  
    public void setRemoteMode(short remoteMode, UserID id) throws PermissionDeniedException {
	// Only master mode may switch a peer's mode. On the receiving side, onRequest also demands
	// that the requestor's own role map to master.
	if (mode != MASTER_MODE) { 
	    throw new PermissionDeniedException(); 
	}
	
	String str="";
	// Turns the mode constant into one of the three words that onRequest recognizes for
	// "set-mode".
	switch (remoteMode) {
	case SLAVE_MODE: str="slave"; break;
	case MODERATOR_MODE: str="moderator"; break;
	case MASTER_MODE: str="master"; break;
	}
	

	try { 
	    // The target is empty because the mode belongs to the whole remote manager. Only a missing
	    // reply is logged here; the reply text is not read.
	    GMS_TextMessage reply = sendCommand("set-mode","",str,id);
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to set remote capability manager of remote user '" + id.getID() + 
			       "' to mode '" + str + "'.");
	    }
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to set remote capability manager of remote user '" + id.getID() + 
			   "' to mode '" + str + "'.");
	}

    }

    /**
     * Enable a moderatable in the remote sharedlet
     */
    public void enableRemoteModeratable(String sharedletMIME, String moderatable, UserID id) throws PermissionDeniedException {
	if (mode == SLAVE_MODE) { 
	    throw new PermissionDeniedException(); 
	}
	// Visibility is judged against this manager's own role for the MIME, not the remote user's.
	// This assumes loadSharedlet has already created an entry for that MIME.
	if (!((Vector)roleModeratables.get(sharedletMIME)).contains(moderatable)) {
	    throw new PermissionDeniedException(moderatable + " is not visible to this user in the role of " + getRole(sharedletMIME));
	}

	// Atomic capabilities travel as tokens because the remote enableModeratable path skips them in
	// enableCapabilityInternal. The "enable" command that follows therefore covers only the
	// non-atomic ones.
	grantModeratableTokens(sharedletMIME, moderatable, id);

	try {
	    // The receiver accepts "enable" only when the requestor's role gives it moderator mode or
	    // higher.
	    GMS_TextMessage reply = sendCommand("enable", sharedletMIME, moderatable, id);
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to enable moderatable '" + moderatable +
			       "' for remote user '" + id.getID() + "'.");
	    }
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to enable moderatable for user: " + id + " sharedlet: " + 
			   sharedletMIME + " mod: " + moderatable,gxoe);
	}
    }

    /**
     * Get current role name of the CapabilitiesManager
     */
    public String getCurrentApplicationRole() { return currentApplicationRole; }

    /**
     * Get vector of application roles (this is based off of application sharedlet client
     * definitions and might not be all possible arrangements of capability sets.  It is best
     * to get all possibile arrangements from a given sharedlet client.
     */
    public Vector getApplicationRoles() {
	// Lists the keys of roleDefinitions, which are the lowercased role names read during init, in
	// no defined order. The vector is empty if init stopped before building the definitions.
	Vector v = new Vector();

	//get them from the application definition
	Enumeration e = roleDefinitions.keys();
	while (e.hasMoreElements()) {
	    v.addElement(e.nextElement());
	}
	
	return v;
    }

    /**
     * Set the application role of a remote SessionManager Capability Manager
     */
    public void setRemoteApplicationRole(UserID id, String role) throws PermissionDeniedException {
	if (mode != MASTER_MODE) {
	    throw new PermissionDeniedException("You must be in master mode set application role");
	}
	
	try {
	    // The role is lowercased to match the roleDefinitions keys. A peer that gets this request
	    // accepts it only from a requestor whose role maps to master.
	    GMS_TextMessage reply = sendCommand("setapprole", "", role.toLowerCase(), id);
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to set remote application role '" + role +
			       "' status for remote user '" + id.getID() + "'.");
	    }
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to set remote application role: " + id + " application role: " + role, gxoe);
	}
    }

    /**
     * Get the remote session user's current application role.
     */
    public String getRemoteApplicationRole(UserID id) throws PermissionDeniedException {
	// On failure this returns an empty string rather than null.
	if (mode == SLAVE_MODE) {
	    throw new PermissionDeniedException("Can not get remote appliaction role in slave mode");
	}
	
	try {
	    // Neither target nor option is needed, because the peer simply replies with its own
	    // currentApplicationRole.
	    GMS_TextMessage reply = sendCommand("query-role", "", "", id);
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to get remote app role for remote user '" + id.getID());
		return "";
	    }
	    return reply.getText();
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to get remote application role for user: " + id, gxoe);
	    return "";
	}
    }


    /**
     * Disable a given moderatable in a remote session user's sharedlets
     */
    public void disableRemoteModeratable(String sharedletMIME, String moderatable,UserID id) throws PermissionDeniedException {
	// This mirrors enableRemoteModeratable: the same mode and visibility checks apply, and the
	// token step runs before the command is sent.
	if (mode == SLAVE_MODE) {
	    throw new PermissionDeniedException();
	}

	if (!((Vector)roleModeratables.get(sharedletMIME)).contains(moderatable)) {
	    throw new PermissionDeniedException(moderatable + " is not visible to this user in the role of " + getRole(sharedletMIME));
	}

	//revoke tokens before we unmoderate 
	revokeModeratableTokens(sharedletMIME,moderatable,id);

	try {
	    // Once its tokens have been handed back, the remote disableModeratable turns off only the
	    // non-atomic capabilities of the moderatable.
	    GMS_TextMessage reply = sendCommand("disable", sharedletMIME, moderatable, id);
	    if (reply == null) {
		LogManager.err("CapabilitiesManager", "Unable to disable moderatable '" + moderatable +
			       "' status for remote user '" + id.getID() + "'.");
	    }
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager", "Unable to disable moderatable for user: " + id + " sharedlet: " + 
			   sharedletMIME + " mod: " + moderatable,gxoe);
	}
    }


    /***********************************************************/
    //   Establish CapabilitiesManager as a SharedletService  //
    /***********************************************************/ 

    /**
     * Initialize the capabilities manager
     */
    public void init() {
	// Each early return below leaves initialized false and the stream unopened.
	Context ctx = ContextManager.getInitialContext();
	
	//get some services that we'll need
	try {
	    // Both managers are required. If the lookup fails, init aborts before tokenService exists.
	    sharedletManager = (SharedletManager)ctx.lookup("services/SharedletManager");
	    sessionManager = (SessionManager)ctx.lookup("services/SessionManager");
	    myUserID = sessionManager.getMyUser().getUserID();
	} catch (NamingException ne) { 
	    LogManager.err("CapabilitiesManager","Unable to locate a needed service",ne); 
	    return;
	}

	//get current role name
	try {
	    // The role is lowercased so it matches the roleDefinitions keys, which are lowercased when
	    // stored below.
	    currentApplicationRole = (String)ctx.lookup("session_param/roles.current");
	    currentApplicationRole = currentApplicationRole.toLowerCase();
	    LogManager.log(7,"CapabilitiesManager","Found current application role: " + currentApplicationRole);
	} catch (NamingException ne) {
	    LogManager.err("CapabilitiesManager","Unable to find current role.  Missing roles.current parameter");
	    return;
	}
	
	//build table of possible roles, m->role
	try {
	    // Each name under roles.possible is an application role, held in the variable mime, whose
	    // value is a comma-separated list. For example,
	    // "application/x-sharedlet-chess:player,application/x-sharedletservice-capabilitiesmanager:master"
	    // becomes a two-entry table.
	    Enumeration possibles = ctx.list("session_param/roles.possible");
	    while (possibles.hasMoreElements()) {
		String mime = (String)possibles.nextElement();
		Hashtable h = parseRoles((String)ctx.lookup("session_param/roles.possible/" + mime));
		roleDefinitions.put(mime.toLowerCase(),h);
	    }
	} catch (NamingException ne) {
	    // A naming failure here is only logged. The lookup below then decides whether init can go
	    // on.
	    LogManager.err("CapabilitiesManager","Unable to build application roles",ne);
	}
	
	//get my desired mode from the current application role
	Hashtable currentRoles = (Hashtable)roleDefinitions.get(currentApplicationRole);
	if (currentRoles == null) {
	    LogManager.err("CapabilitiesManager","Current role definition of " + currentApplicationRole + " not defined.");
	    return;
	}
	// This service's own entry sets the mode. For example, "Master" is lowercased to "master" and
	// gives MASTER_MODE. A word matching none of the three leaves the mode as it was.
	String role = (String)currentRoles.get(sharedletMIME);
	if (role == null) {
	    LogManager.log("CapabilitiesManager","No role defined for self.  Assuming slave");
	    mode = SLAVE_MODE;
	} else {
	    role = role.toLowerCase();
	    if (role.equals("master")) { mode = MASTER_MODE; }
	    else if (role.equals("moderator")) { mode = MODERATOR_MODE; }
	    else if (role.equals("slave")) { mode = SLAVE_MODE; }
	}
	
	// The token service is created only after the mode is settled, because registerCapabilities,
	// reached through loadSharedlet, checks the mode to decide whether to create tokens.
	tokenService = new DefaultTokenService(this);
	tokenService.addTokenListener(this);
	
	//load all sharedlet roles
	Enumeration e = sharedletManager.getSharedletInfos().elements();
	while (e.hasMoreElements()) {
	    SharedletInfo si = (SharedletInfo)e.nextElement();
	    loadSharedlet(si,(String)currentRoles.get(si.getMIMEType()));
	}
	
	//get communicator service
	try {
	    CommunicationService cs = (CommunicationService)ctx.lookup("services/CommunicationService");
	    // An existing stream with this MIME is reused, so all peers' managers share one stream and
	    // one is created only when none exists yet.
	    stream = cs.findStream(sharedletMIME);
	    if (stream == null) {
		stream = cs.createStream(sharedletMIME);
	    }
	    publisher = stream.createPublisher();
	    subscriber = stream.createSubscriber();
	    // Requests reach onRequest and broadcasts reach onMessage through this subscriber.
	    subscriber.setMessageListener(this);
	} catch (NamingException ne) {
	    LogManager.err("CapabilitiesManager","Unable to locate communication service",ne);
	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager","Unable to initialize stream",gxoe);
	}
	// Set last, so every token for capabilities loaded during init went through createToken, while
	// later role changes use giveToken.
	initialized = true;
    }
    
    /**
     * Return the atomic capability internal number to identify the current incarnation.
     */
    public long getAtomicCapabilityNumber(String mime, String atomicCapability) {
	// Returns 0 for a non-atomic capability or a token the service does not know; otherwise it
	// returns the token's ID.
	if (!isAtomic(atomicCapability)) {
	    return 0;
	}
	Token t = tokenService.getToken(mime + ";" + atomicCapability);
	if (t == null) { 
	    return 0; 
	}
	return t.getID();
    }

    /************************************************************************************/
    //                 GMS_MessageListener for CapabilitiesManager API                  //
    /***********************************************************************************/

    /**
     * This handles all remote CapabilitiesManager queries
     */
    public void onRequest(GMS_Message m, GMS_MessageReplyer replyer) {
	// cmd gets a placeholder so the error log in the catch can name something even if reading the
	// message fails.
	GMS_TextMessage reply = null; String cmd="<unknown>";
	try {
	    GMS_TextMessage tm = (GMS_TextMessage)m;
	    // These properties are the ones sendCommand sets. The requestor is the sender's UserID in
	    // its toString form.
	    String target = (String)tm.getProperty("sharedlet");
	    String option = (String)tm.getProperty("element");
	    String requestor = (String)tm.getProperty("requestor");
	    cmd = tm.getText();
	    LogManager.log("CapabilitiesManager","Request '" + cmd + "' for sharedlet '" + target + "', element '" + option + "'");
	    
	    // The reply is created the same way sendCommand creates its request.
	    reply = (GMS_TextMessage)publisher.createMessage((short)0,(short)1);
	    //a mode or role is set by a master, a moderatable changed by a master or moderator
	    short needed = (cmd.equals("set-mode") || cmd.equals("setapprole")) ? MASTER_MODE : MODERATOR_MODE;
	    // Query commands skip the check. For other commands, the requestor's mode must reach the
	    // needed level: a moderator sending "set-mode" has 1 < 2 and is refused with "f", while
	    // the same moderator sending "enable" passes because 1 < 1 is false.
	    if (!cmd.startsWith("query-") && getParticipantMode(requestor) < needed) {
		LogManager.err("CapabilitiesManager","Refused '" + cmd + "' from " + requestor);
		reply.setText("f");
	    } else if (cmd.equals("set-mode")) {
		// An option other than the three words leaves the mode unchanged, and the reply is "t"
		// either way.
		if (option.equals("master")) {
		    mode = MASTER_MODE;
		} else if (option.equals("slave")) {
		    mode = SLAVE_MODE;
		} else if (option.equals("moderator")) {
		    mode = MODERATOR_MODE;
		}
		reply.setText("t");
	    } else if (cmd.equals("setapprole")) {
		// The reply is "t" even when applyApplicationRole ignores a role that is already current
		// or undefined.
		applyApplicationRole(option, requestor);
		reply.setText("t");
	    } else if (cmd.equals("query-cap")) {
		if (isCapable(target,option)) { 
		    reply.setText("t"); 
		} else { 
		    reply.setText("f"); 
		}
	    } else if (cmd.equals("query-mod")) {
		if (isLocalModeratable(target,option)) {
		    reply.setText("t");
		} else {
		    reply.setText("f");
		}
	    } else if (cmd.equals("query-role")) {
		LogManager.log(7,"CapabilitiesManager","Queried my app role of: " + currentApplicationRole);
		reply.setText(currentApplicationRole);
	    } else if (cmd.equals("enable")) {
		// This changes only the local tables and non-atomic capabilities; atomic ones were already
		// handed over as tokens by the sender.
		enableModeratable(target, option);
		reply.setText("t");
	    } else if (cmd.equals("disable")) {
		disableModeratable(target, option);
		reply.setText("t");
	    } 
	    // A command matching no branch is still answered, with no text set on the reply.
	    replyer.reply(m,reply);

	} catch (GXO_Exception gxoe) {
	    LogManager.err("CapabilitiesManager","Error while handling request '" + cmd + "'",gxoe);
	}
    }

    /**
     * Receives broadcasts of remote capability changes
     */
    public void onMessage(GMS_Message message) {
        try {
            // These are the keys sendRemoteCapabilityChanged writes: "s" is the MIME, "c" the
            // capability, "e" is "1" or "0", and the object is the sender's UserID.
            GMS_ObjectMessage oMsg = (GMS_ObjectMessage)message;  
            
            String mime = (String)oMsg.getProperty("s");
            String cap = (String)oMsg.getProperty("c");
            boolean enabled = ((String)oMsg.getProperty("e")).equals("1");
            UserID remoteUserID = (UserID)oMsg.getObject();
            
            LogManager.log("CapabilitiesManager","Got remote cap changed: sharedlet=" + mime + 
                           ", capability=" + cap + ",enabled=" + enabled + ",userID=" + remoteUserID);
            
            // Only listeners registered for exactly that MIME hear about it.
            fireRemoteCapabilityChanged(mime,cap,enabled,remoteUserID);

        } catch (GXO_Exception gxoe) {
            LogManager.err("CapabilityManager","Error in receiving remote cap changed",gxoe);
        }
    }



    /**
     * These lifecycle hooks leave the stream, the token service and all tables untouched.
     */
    public void suspend() { }
    public void shutdown() { }
    public void resume() { }


    /************************************************************************************/
    //               CapabilityListener stubs for the CapabilitiesManager               //
    /***********************************************************************************/ 
    

    public String getSharedletMIME() { return sharedletMIME; }
    /**
     * These two capability callbacks take no action here.
     */
    public void remoteCapabilityChanged(String capability, boolean enabled, UserID remoteID) { }    
    public void capabilityChanged(String capability, boolean enabled) { }
    public void roleChanged(String role) { 
	// The word comes from a role table. For example, "Moderator" becomes "moderator" and gives
	// MODERATOR_MODE, while an unknown word is logged and the mode is kept.
	String lcrole = role.toLowerCase();
	if (lcrole.equals("master")) {
	    mode = MASTER_MODE;
	} else if (lcrole.equals("moderator")) {
	    mode = MODERATOR_MODE;
	} else if (lcrole.equals("slave")) {
	    mode = SLAVE_MODE;
	} else {
	    LogManager.err("CapabilityManager","Unrecognized capability mode: " + lcrole);
	}
    }


    /************************************************************************************/
    //                     Internal APIs & Events of CapabilitiesManager                //
    /***********************************************************************************/ 

    /**
     * Internal API that returns whether the passed moderatable is enabled or not
     */
    public boolean isLocalModeratable(String sharedletMime, String element) {
	// Returns false for a MIME that was never loaded, or that was cleared by applyApplicationRole
	// and not reloaded for the new role.
	Vector enabled = (Vector)enabledModeratables.get(sharedletMime);
	if (enabled == null) { return false; }
	return enabled.contains(element);
    }


    /**
     * Distribute to client of a remote capability change
     */
    protected void sendRemoteCapabilityChanged(String sharedletMIME, String capability, boolean enabled) {	
	try {
	    GMS_ObjectMessage gom = (GMS_ObjectMessage)publisher.
		createMessage((short)0,(short)3);
	    // The single-letter keys must match the ones onMessage reads.
	    gom.setProperty("s",sharedletMIME);
	    gom.setProperty("c",capability);
	    gom.setProperty("e",(enabled) ? "1" : "0");
	    gom.setObject(myUserID);
	    LogManager.log(10,"CapabilitiesManager","Sent broadcast 'remote cap change',sharedlet=" + 
			   sharedletMIME + ",cap=" + capability + ",enable=" + enabled);
	    // The message goes to the whole stream, so peers learn of the change as a remote change by
	    // this user.
	    publisher.broadcast(gom);
	} catch (GXO_Exception gxoe) { 
	    LogManager.err(10,"CapabilitiesManager","Unable to send 'remote cap change',sharedlet=" + 
			  sharedletMIME + ",cap=" + capability + ",enable=" + enabled, gxoe);
	}
    }
    /**
     * For internal use by DefaultCababilitiesManager to manipulate a remote
     * capability change.
     */
    protected void fireRemoteCapabilityChanged(String s, String cap, boolean enabled, UserID id) {
	// The match on MIME is an exact equals, unlike the substring match in
	// fireApplicationRoleChange.
	for (Enumeration e = capabilityListeners.elements() ; e.hasMoreElements() ;) {
	    CapabilityListener l = (CapabilityListener)e.nextElement();
	    if (l.getSharedletMIME().equals(s)) { l.remoteCapabilityChanged(cap, enabled, id); }
	}
    }

    /**
     * For use by sub classes to reliably change a capability based on internal events
     */
    protected void fireCapabilityChange(String sharedlet, String capability, boolean enabled) {
	// Local listeners are told first, and then the same change is broadcast to peers. Every local
	// capability change made through this method is therefore announced remotely too.
	for (Enumeration e = capabilityListeners.elements() ; e.hasMoreElements() ;) {
	    CapabilityListener l = (CapabilityListener)e.nextElement();
	    if (l.getSharedletMIME().equals(sharedlet)) { 
		l.capabilityChanged(capability,enabled); 
	    }
	}	
	sendRemoteCapabilityChanged(sharedlet,capability,enabled); 
    }


    /**
     * Sends role changes to listeners 
     */
    protected void fireApplicationRoleChange(String sharedletClass) {
	Enumeration e = capabilityListeners.elements();
	// Each notified listener receives its own role word from the current application role's table.
	Hashtable ht = (Hashtable)roleDefinitions.get(currentApplicationRole);

	//only listeners whose mime type contains the passed class are notified,
	//unless the class is "*"
	while (e.hasMoreElements()) {
	    CapabilityListener cl = (CapabilityListener)e.nextElement();
	    // The match is a substring match. "x-sharedletservice-" selects services, and
	    // "x-sharedlet-" selects only sharedlets, because in a service MIME "x-sharedlet" is
	    // followed by "s", not "-". "*" selects all listeners.
	    if (!sharedletClass.equals("*") && cl.getSharedletMIME().indexOf(sharedletClass) < 0) { continue; }
	    
	    String role = (String)ht.get(cl.getSharedletMIME());
	    // Listeners whose MIME has no entry in the role table are skipped.
	    if (role != null) {
		cl.roleChanged(role);
	    } 
	}
    }


    /********************************************************************/
    //                 Internal Methods of CapabilitiesManager          //
    /*******************************************************************/ 


    /**
     * Move from current application role to passed application role
     **/
    private void applyApplicationRole(String newRole, String requestor) {
	// Names are compared in lowercase. Asking for the current role does nothing.
	newRole = newRole.toLowerCase();
	if (newRole.equals(currentApplicationRole)) {
	    LogManager.log(7,"CapabilityManager","Already in " + currentApplicationRole + ".  Ignoring request");
	    return;
	}

	Hashtable ht = (Hashtable)roleDefinitions.get(newRole);
	// An undefined role is rejected before any state changes, so the old role stays fully in
	// force.
	if (ht == null) {
	    LogManager.err("CapabilityManager","Application role " + newRole + " not defined.  Ignoring request");
	    return;
	}
	// Both tables are emptied because loadSharedlet rebuilds entries only for MIMEs named in the
	// new role. Any other MIME then reports no visible or enabled moderatables.
	enabledModeratables.clear();
	roleModeratables.clear();
	// This must be set before the fire calls below, since fireApplicationRoleChange looks up the
	// table through currentApplicationRole.
	currentApplicationRole = newRole;
	
	//services first, then sharedlets
	Enumeration e = ht.keys();
	while (e.hasMoreElements()) {
	    String mime = (String)e.nextElement();
	    // The first pass reloads only services, and their listeners are told before any sharedlet
	    // changes role.
	    if (mime.indexOf("x-sharedletservice") < 0) { continue; }
	    String role = (String)ht.get(mime);
	    if (role == null) { continue; }
	    changeSharedletRole(mime,role,requestor);
	}
	fireApplicationRoleChange("x-sharedletservice-");
	
	e = ht.keys();
	while (e.hasMoreElements()) {
	    String mime = (String)e.nextElement();
	    // The second pass takes sharedlet MIMEs only. A MIME matching neither pattern is never
	    // reloaded.
	    if (mime.indexOf("x-sharedlet-") < 0) { continue; }
	    String role = (String)ht.get(mime);
	    if (role == null) { continue; }
	    changeSharedletRole(mime,role,requestor);
	}
	fireApplicationRoleChange("x-sharedlet-");
    }    

    /**
     * The mode that the application role of a session participant gives its capabilities manager
     */
    private short getParticipantMode(String userID) {
	// The participant whose ID string equals userID is found, its "role" property is turned into a
	// lowercase application role, and that role's entry for this service's MIME decides the mode.
	// For example, role "Teacher" gives table "teacher", whose entry "master" gives MASTER_MODE.
	Enumeration e = sessionManager.getParticipants().elements();
	while (e.hasMoreElements()) {
	    User u = (User)e.nextElement();
	    if (u.getUserID().getID().equals(userID)) {
		// String.valueOf turns a missing property into "null", which normally has no definition,
		// so the ht == null branch applies.
		Hashtable ht = (Hashtable)roleDefinitions.get(String.valueOf(u.getProperty("role")).toLowerCase());
		String role = (ht == null) ? null : (String)ht.get(sharedletMIME);
		if ("master".equalsIgnoreCase(role)) { return MASTER_MODE; }
		if ("moderator".equalsIgnoreCase(role)) { return MODERATOR_MODE; }
	    }
	}
	// An unknown user, an undefined role, a missing entry or any other word all yield SLAVE_MODE,
	// the least privileged result.
	return SLAVE_MODE;
    }

    /**
     * Send a remote command.  This is a shorthand method for sending private messages to
     * Capabilities Manager listeners on other clients
     */
    private GMS_TextMessage sendCommand(String cmd, String target, String option, UserID userID) throws GXO_Exception {
	GMS_TextMessage message = (GMS_TextMessage)publisher.createMessage((short)0,(short)1);
	message.setProperty("sharedlet",target);
	message.setProperty("element",option);
	// The receiver passes this string to getParticipantMode to decide whether the command is
	// allowed.
	message.setProperty("requestor",myUserID.toString());
	message.setText(cmd);
	LogManager.log(10,"CapabilitiesManager","Sent command '" + cmd + "',sharedlet=" + 
		       target + ",param=" + option);
	
	// A user destination selector makes the request private to that one peer instead of a
	// broadcast.
	GMS_UserDestinationSelector dest = 
	    (GMS_UserDestinationSelector)publisher.createDestinationSelector("GMS_UserDestinationSelector");
	dest.setUserID(userID);
	GMS_Destination destination = stream.findDestination(dest);
	
	// A null reply is returned as it is; every caller checks for it and logs.
	GMS_TextMessage replyMsg = (GMS_TextMessage)publisher.request(message, destination, REQUEST_TIMEOUT);
	
	if (replyMsg != null) { 
	    LogManager.log(10,"CapabilitiesManager","Received reply '" + replyMsg.getText() + "'"); 
	} else {
	    LogManager.err("CapabilitiesManager","No reply.");
	}
	return replyMsg;
    }

    private void disableModeratable(String mime, String moderatable) {
	Vector enabled = (Vector)enabledModeratables.get(mime);
	// Nothing happens when the MIME was never loaded or the moderatable is not enabled.
	int index = (enabled == null) ? -1 : enabled.indexOf(moderatable);
	if (index < 0) { return; }

	//revoke capabilities
	Enumeration e = sharedletManager.getInfo(mime).getModeratableInfos().elements();
	while (e.hasMoreElements()) {
	    ModeratableElementInfo mei = (ModeratableElementInfo)e.nextElement();
	    
	    if (mei.getName().equals(moderatable)) {
		Enumeration caps = mei.getCapabilities().elements();
		while (caps.hasMoreElements()) {
		    disableCapabilityInternal(mime,(String)caps.nextElement(),true);
		}
	    }
	}

	//disable moderatable
	enabled.removeElementAt(index);
    }

    private void enableModeratable(String mime, String moderatable) {
	Vector enabled = (Vector)enabledModeratables.get(mime);
	// Nothing happens for an unloaded MIME, and nothing is added twice, so the vector holds no
	// duplicates.
	if (enabled == null || enabled.indexOf(moderatable) >= 0) { return; }
	
	Enumeration e = sharedletManager.getInfo(mime).getModeratableInfos().elements();
	while (e.hasMoreElements()) {
	    ModeratableElementInfo mei = (ModeratableElementInfo)e.nextElement();

	    if (mei.getName().equals(moderatable)) {
		Enumeration caps = mei.getCapabilities().elements();
		while (caps.hasMoreElements()) {
		    enableCapabilityInternal(mime,(String)caps.nextElement(),true);
		}
	    }
	}
	// The name is recorded after its capabilities are on, matching the order of
	// disableModeratable.
	enabled.addElement(moderatable);
    }

    /**
     * Internal only method that allows explicit capability changes.  Atomic
     * capabilities are ignored.
     */
    private void enableCapabilityInternal(String s, String capability, boolean force) {
	// Atomic capabilities change only through token ownership, in tokenGained and tokenLost, so
	// they are ignored here.
	if (isAtomic(capability)) { return; }
	CapabilityList cl = (CapabilityList)capabilityLists.get(s);
	if (cl == null) {
	    LogManager.warn("CapabilitiesManager","Sharedlet " + s + " does not have a capability list");
	} else {
	    // The list is updated before notifying, so a listener that calls isCapable already sees
	    // the new state.
	    cl.enableCapability(capability);
	    fireCapabilityChange(s,capability,true);
	}
    }

   /**
     * Internal only method that allows explicit capability changes.  Atomic
     * capabilities are ignored.
     */
    private void disableCapabilityInternal(String s, String capability, boolean force) {
	if (isAtomic(capability)) { return; }
	CapabilityList cl = (CapabilityList)capabilityLists.get(s);
	if (cl == null) {
	    LogManager.warn("CapabilitiesManager","Sharedlet " + s + " does not have a capability list");
	} else {
	    cl.disableCapability(capability);
	    fireCapabilityChange(s,capability,false);
	}
    }

    /**
     * Enable this capability for the given sharedlet.
     */
    public void enableCapability(String sharedletMIME, String capability) throws PermissionDeniedException {
	// Direct changes need master mode. Moderatable changes arriving through onRequest reach the
	// internal methods without this check.
	if (mode != MASTER_MODE) { 
	    throw new PermissionDeniedException("You must be in master mode to enable capability"); 
	}
	enableCapabilityInternal(sharedletMIME,capability,false);
    }
    
    /**
     * Disable this capability for the given sharedlet.
     */
    public void disableCapability(String sharedletMIME, String capability) throws PermissionDeniedException {
	if (mode != MASTER_MODE) {
	    throw new PermissionDeniedException("You must be in master mode to disable capability");
	}
	disableCapabilityInternal(sharedletMIME,capability,false);
    }        


    
    /**
     * Parse roles parameter. i.e. 
     * m1:role01,m2:role02,m3:role03
     */
    private Hashtable parseRoles(String roles) {
	// Returns null for a missing value, and callers receive that null.
	if (roles == null) { 
	    LogManager.log("CapabilitiesManager","No roles definied using first defined role");
	    return null; 
	}
	
	Hashtable h = new Hashtable();
	// For example, "m1:role01,m2:role02" becomes {m1=role01, m2=role02}. A definition is split at
	// its first colon, so "a:b:c" maps "a" to "b:c". A definition without a colon is logged and
	// skipped, and a repeated key keeps its last value.
	StringTokenizer defs = new StringTokenizer(roles,",");
	while (defs.hasMoreTokens()) {
	    String def = defs.nextToken();
	    int sepindex = def.indexOf(':');
	    if (sepindex < 0) {
		LogManager.err("CapabilitiesManager","Roles parameter syntax error " + roles);
		continue;
	    }
	    h.put(def.substring(0,sepindex),def.substring(sepindex+1,def.length()));
	}
	return h;
    }


    /**
     * Determine whether moderatable is visible in moment.  For use with non-controlling token-based
     * capabilities (e.g. move turn capability)
     */
    private  void updateModeratableState(String sharedlet) {
	// Recomputes the enabled set for one MIME after a token change: a visible moderatable is
	// enabled only when every capability it lists is currently held.
	Vector config = (Vector)roleModeratables.get(sharedlet);
	if (config == null) { return; }
	
	// Whenever config exists, state exists too, because loadSharedlet creates both vectors
	// together and applyApplicationRole clears them together.
	Vector state =  (Vector)enabledModeratables.get(sharedlet);
	Enumeration mes = sharedletManager.getInfo(sharedlet).getModeratableInfos().elements();
	while (mes.hasMoreElements()) {
	    ModeratableElementInfo md = (ModeratableElementInfo)mes.nextElement();
	    // Moderatables not visible in the current role are left exactly as they were.
	    if (!config.contains(md.getName())) { continue; }
	    boolean capable = true;
	    Enumeration caps = md.getCapabilities().elements();
	    while (caps.hasMoreElements()) {
		// The first missing capability disables the moderatable and ends the scan. For example,
		// with capabilities "draw" and "1:turn", losing the "1:turn" token removes it.
		if (!isCapable(sharedlet,(String)caps.nextElement())) {
		    capable = false;
		    if (state.contains(md.getName())) { 
			state.removeElement(md.getName()); 
		    }
		    break;
		}
	    }
	    if (capable) {
		if (!state.contains(md.getName())) 
		    { state.addElement(md.getName()); }
	    } 
	}
    }

    /**
     * A role change has taken place in some sharedlet.  Load the new capabilitis.
     */
    private void loadSharedlet(SharedletInfo sharedlet, String currentRole) {
	String mime = sharedlet.getMIMEType();
	Vector enabledRoleCapList = new Vector();
	// Fresh vectors replace any earlier ones for this MIME, even when the sharedlet turns out to
	// have no roles.
	enabledModeratables.put(sharedlet.getMIMEType(),enabledRoleCapList);
	Vector initialRoleModeratableList = new Vector();
	roleModeratables.put(sharedlet.getMIMEType(), initialRoleModeratableList);
	
	//Step 1: Load capabilities of initial role
	Enumeration roles = sharedlet.getRoleInfos().elements();
	SharedletRoleInfo assignedSharedletRole = null;
	SharedletRoleInfo defaultRole = null;
	boolean first = true;
	while (roles.hasMoreElements()) {
	    SharedletRoleInfo role = (SharedletRoleInfo)roles.nextElement();
	    // The first role is remembered as the fallback when no ID matches.
	    if (first) { defaultRole = role; first = false; }
	    
	    // A null currentRole never matches, so it always leads to the fallback.
	    if (role.getID().equals(currentRole)) {
		// Registering creates or gives the tokens for the role's atomic capabilities and stores
		// the list for later isCapable checks.
		registerCapabilities(mime,new CapabilityList(role.getRoleCapabilities()));
		assignedSharedletRole = role;
		LogManager.log("CapabilitiesManager","Found matching role " + currentRole + " for sharedlet " + mime);
		break;
	    } 
	}
	//No assigned role.  Must warn the developer.
	if (assignedSharedletRole == null && defaultRole != null) {
	    LogManager.warn("CapabilitiesManager","Unable to find a matching role '" + currentRole + "' for sharedlet '" + 
			    mime + "'...using first role: " + defaultRole.getID());
	    registerCapabilities(mime,new CapabilityList(defaultRole.getRoleCapabilities()));
	    assignedSharedletRole = defaultRole;
	} else if (assignedSharedletRole == null && defaultRole == null) {
	    // With no roles, the MIME keeps empty moderatable vectors, and capabilityLists keeps
	    // whatever entry it already had.
	    LogManager.warn("CapabilitiesManager","No roles defined for sharedlet '" + mime);
	    return;
	}

	//build moderatable map
	Vector invalidModeratables = new Vector();
	// The role's declared names are matched against the moderatables the sharedlet defines.
	// Matches become visible, and names left over have no definition and are reported below.
	Enumeration modes = assignedSharedletRole.getRoleModeratableElements().elements();
	while (modes.hasMoreElements()) {
	    invalidModeratables.addElement(modes.nextElement());
	}
	modes = sharedlet.getModeratableInfos().elements();
	while (modes.hasMoreElements()) {
	    ModeratableElementInfo md = (ModeratableElementInfo)modes.nextElement();
	    if (invalidModeratables.contains(md.getName())) {
		initialRoleModeratableList.addElement(md.getName());
		invalidModeratables.removeElement(md.getName());
	    }
	    
	    // Enabled state is computed for every moderatable the sharedlet defines, whether or not
	    // this role makes it visible.
	    boolean capable = true;
	    Enumeration caps = md.getCapabilities().elements();
	    while (caps.hasMoreElements()) {
		// isCapable reads the list just registered above and, for atomic capabilities, the token
		// service.
		if (!isCapable(mime,(String)caps.nextElement())) {
		    capable = false;
		    break;
		}
	    }
	    if (capable) {
		if (!enabledRoleCapList.contains(md.getName())) 
		    { enabledRoleCapList.addElement(md.getName()); }
	    } 
	}
	if (invalidModeratables.size() > 0) {
	    LogManager.err("CapabilitiesManager","Invalid moderatable element definitions for " + sharedlet.getMIMEType());
	    Enumeration e = invalidModeratables.elements();
	    while (e.hasMoreElements()) {
		LogManager.err("CapabilitiesManager","  - " + e.nextElement());
	    }
	}
    }

    /**
     * Returns vector of moderatable elements in the passed sharedlet.
     */
    public Vector getModeratableElements(String mime) {
	// This returns the stored vector itself, so later role changes show through it and any change
	// a caller makes alters this manager's state.
	Vector v = (Vector)roleModeratables.get(mime);
	if (v == null) { 
	    LogManager.warn("CapabilitiesManager","Requesting modertable elements for " + mime + " but it doesn't not exist");
	    return new Vector(); 
	} else {
	    return v;
	}
    }

    /****************************************************************
    //                 TokenListener  Interface Methods              //
    /*****************************************************************/ 

    /** 
     * Method recieves notification when the Token Service successfully places
     * ownership (or co-ownership) of an instance of a capability in the calling
     * JVM.  This method assumes that the naming convention of tokens for
     * capabilities is <mimetype>;<capability>
     */
    public void tokenGained(Token token) {
	// A token name is split at its first ';'. For example, "application/x-sharedlet-chess;1:turn"
	// gives the MIME "application/x-sharedlet-chess" and the capability "1:turn". Names without
	// ';' and MIMEs with no list are ignored.
	int pos = token.getName().indexOf(';');
	if (pos < 0) { return; } 
	String name = token.getName();
	String mime = name.substring(0,pos);
	String capability = name.substring(pos+1,name.length());
	CapabilityList cl = (CapabilityList)capabilityLists.get(mime);
	if (cl == null) { return; }
	// The list is updated first so that updateModeratableState and the listeners see the gained
	// capability. The change is then broadcast as well.
	cl.enableCapability(capability);

	updateModeratableState(mime);
	fireCapabilityChange(mime,capability,true);
    }
    
    /**
     * Method recieves notification when the Token Service does not have
     * a particular atomic capability in the calling JVM.  This method assumes that the naming convention 
     * of tokens for capabilities is <mimetype>;<capability>
     */
    public void tokenLost(Token token) {
	int pos = token.getName().indexOf(';');
	if (pos < 0) { return; } 
	String name = token.getName();
	String mime = name.substring(0,pos);
	String capability = name.substring(pos+1,name.length());
	CapabilityList cl = (CapabilityList)capabilityLists.get(mime);
	if (cl == null) { return; }
	// This mirrors tokenGained: the list is changed before moderatables are recomputed and the
	// loss is announced.
	cl.disableCapability(capability);

	updateModeratableState(mime);
	fireCapabilityChange(mime,capability,false);
    }

    /** 
     * Notification from the Token Service that a request token operation has been denied (
     * i.e. some other process already has the passed token allocated).
     */
    public void tokenRequestDenied(String token) {
	// A denial is only logged, and no capability state changes.
	LogManager.err("CapabilitiesManager","Strange.  A token request for " + 
		       token + " was denied.  This is unexpected.");
    }

    /**
     * Give the tokens of the atomic capabilities of a moderatable to the given user
     */
    private void grantModeratableTokens(String mime, String moderatable, UserID id) {
	// Every atomic capability of the named moderatable has its token given to the target user's
	// ID. Non-atomic ones are left to the "enable" command.
	Enumeration mes = sharedletManager.getInfo(mime).getModeratableInfos().elements();
	while (mes.hasMoreElements()) {
	    ModeratableElementInfo md = (ModeratableElementInfo)mes.nextElement();
	    if (md.getName().equals(moderatable)) {
		Enumeration caps = md.getCapabilities().elements();
		while (caps.hasMoreElements()) {
		    String c = (String)caps.nextElement();
		    if (isAtomic(c)) { 
			tokenService.giveToken(mime + ";" + c,id.getID());
		    }
		}
	    }
	}
    }

    /**
     * Take the tokens of the capabilities of a moderatable back to the local user
     */
    private void revokeModeratableTokens(String mime, String moderatable, UserID id) {
	// The tokens are given back to the local user's ID, so ownership returns here before the
	// "disable" command is sent.
	Enumeration mes = sharedletManager.getInfo(mime).getModeratableInfos().elements();
	while (mes.hasMoreElements()) {
	    ModeratableElementInfo md = (ModeratableElementInfo)mes.nextElement();
	    if (md.getName().equals(moderatable)) {
		Enumeration caps = md.getCapabilities().elements();
		while (caps.hasMoreElements()) {
		    String c = (String)caps.nextElement();
		    if (isAtomic(c)) { 
			tokenService.giveToken(mime + ";" + c,myUserID.getID());
		    }
		}
	    }
	}
    }


    /**
     * Is this an atomic capability?
     */
    private boolean isAtomic(String capability) { return capability.startsWith("1:"); }



    /**
     * Register a list of capabilities with the capabilities manager
     */
    private void registerCapabilities(String mime, CapabilityList cl) {
	//create tokens for all atomic capabilities
	Enumeration caps = cl.getCapabilities();
	// In master or moderator mode, each "1:" capability gets a token named "<mime>;<capability>":
	// it is created during init and given to this user afterwards. A slave makes no tokens.
	while (caps.hasMoreElements()) {
	    String capability = (String)caps.nextElement();
	    if (capability.startsWith("1:")) {
		try {
		    if (mode != SLAVE_MODE) {
			String token = mime + ";" + capability;
			if (initialized) {
			    tokenService.giveToken(token,myUserID.toString());
			} else {
			    tokenService.createToken(token);
			}
		    }
		} catch (Exception e) {
		    // Any failure from the token service is logged, and the remaining capabilities are
		    // still processed.
		    LogManager.err("CapabilitiesManager","Strange.  Capability Manager is in MASTER mode but Token " +
				   "Service is not.  Can't create token for atomic capability " + capability);
		}
	    }
	}
	// The list is stored in every mode, replacing the MIME's previous list.
	capabilityLists.put(mime,cl);
    }

 
    /**
     * A role change has taken place in some sharedlet.  Change the internal states
     * to reflect the new role.  (This calls loadSharedlet() to do the nasty part)
     */
    private void changeSharedletRole(String mime, String role, String requestor) {
	// A MIME the SharedletManager does not know is skipped with an error.
	SharedletInfo si = sharedletManager.getInfo(mime);
	if (si == null) {
	    LogManager.err("CapabilityManager","Found sharedet " + mime + " but no info");
	    return;
	}
	LogManager.log(7,"CapabilityManager","Changing " + si.getMIMEType() + " to " + role);

	//Step 1: Compute delta in capabilities between old role, and new role
	CapabilityList oldCapabilities;
	// The old list must be captured before loadSharedlet replaces it, or the differences below
	// could not be computed.
	oldCapabilities = (CapabilityList)capabilityLists.get(mime);
	CapabilityList newCapabilities;

	loadSharedlet(si,role);
	newCapabilities = (CapabilityList)capabilityLists.get(mime);

	//request missing atomic capabilities of the new role, announce the others;
	//then revoke what the old role had and the new role lacks
	if (newCapabilities != null) {
	    Enumeration caps = newCapabilities.getCapabilities();
	    while (caps.hasMoreElements()) {
		String capability = (String)caps.nextElement();
		
		// Each capability of the new list that is already held is announced as enabled. An atomic
		// one not yet held has its token given to this user, and the token callback announces it
		// later.
		if (!isCapable(mime,capability)) {
		    if (isAtomic(capability)) {
			String tokenName = mime + ";" + capability;
			LogManager.log("CapabilityManager","Need new atomic capability: " + capability + " reqeusting...");
			tokenService.giveToken(tokenName,myUserID.getID());
		    } 
		} else {
		    fireCapabilityChange(mime,capability,true);
		}
	    }
	}
	if (oldCapabilities != null) {
	    Enumeration caps = oldCapabilities.getCapabilities();
	    while (caps.hasMoreElements()) {
		String capability = (String)caps.nextElement();
		// A capability the old list enabled but the new one does not is taken away. For example,
		// if the old list has "erase" and the new one lacks it, listeners hear "erase" disabled.
		if ((oldCapabilities.isCapableOf(capability) && !newCapabilities.isCapableOf(capability))) {
		    if (isAtomic(capability)) { 
			// The token goes to the requesting user, not back to the local user.
			tokenService.giveToken(mime + ";" + capability,requestor); 
		    } else {
			fireCapabilityChange(mime,capability,false);
		    }
		}
	    }
	}
    }

}
