/*
 * Tracks which named tokens this peer holds and which are known to be held elsewhere, and
 * exchanges token commands with other peers over two message streams. Commands go out through
 * sendCommand as text messages on the private stream, stamped with this peer's id. Messages arrive
 * from the public stream in onMessage, which moves tokens between ownedTokens and otherTokens and
 * notifies TokenListeners. initBasic must run first to open the streams; LazyInit then fills in
 * m_id and the mode, and sends the opening status request.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.UserID;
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
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sharedlet.TokenListener;
import com.zenvotro.sharedlet.TokenService;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DefaultTokenService implements TokenService, CapabilityListener, GMS_MessageListener {

	/**
	 * Base of both stream names, with "/private" and "/public" suffixes, and the key LazyInit uses
	 * to ask the capabilities manager for this service's role.
	 */
	public static final String s_selfMIMEType = "application/x-sharedletservice-token";

	/**
	 * This peer's user id, set by LazyInit; it is stamped on outgoing commands and compared with
	 * each incoming message's "id" to decide whether the message is addressed here.
	 */
	protected String m_id = null;

	/**
	 * Index into TokenService.s_modeNames; mode 0 is the one announced as "master" and the only
	 * one allowed to create tokens.
	 */
	private short mode = 1; // default to slave

	/**
	 * Tokens this peer holds, keyed by name; a name present here is what isOwned reports.
	 */
	private Hashtable ownedTokens = new Hashtable();

	/**
	 * Tokens known but not held here, keyed by name; giving, releasing or losing a token moves it
	 * here.
	 */
	private Hashtable otherTokens = new Hashtable();

	private Vector tokenListeners = new Vector();

	private Context context;

	private CommunicationService commService;

	private GMS_Stream privateStream, publicStream;

	private GMS_StreamPublisher privatePublisher;

	private GMS_StreamSubscriber publicSubscriber;

	public DefaultTokenService() {
	}

	/**
	 * Runs LazyInit on the calling thread, so this constructor can block for up to LazyInit's
	 * 10-second retry window; init does the same work on a new thread.
	 */
	public DefaultTokenService(CapabilitiesManager cm) {
		initBasic();
		new LazyInit(this, cm).run();
	}

	public boolean isOwned(String tokenName) {
		synchronized (ownedTokens) {
			return ownedTokens.get(tokenName) != null;
		}
	}

	/**
	 * The token is not owned when this returns; it is added only when a "grant" for this id
	 * arrives in onMessage.
	 */
	public void createToken(String tokenName) throws PermissionDeniedException {
		if (mode != 0)
			throw new PermissionDeniedException();
		LogManager.log(7, "TokenService", "Sending create token request for " + tokenName);
		sendCommand("create", tokenName, null);
	}

	/**
	 * ownedTokens is checked first, so a name stored in both tables returns the owned copy; an
	 * unknown name gives null.
	 */
	public Token getToken(String tokenName) {
		Token token = (Token) ownedTokens.get(tokenName);
		if (token == null)
			token = (Token) otherTokens.get(tokenName);
		return token;
	}

	public void giveToken(String tokenName, String recipientID) {
		// either way, we tell everyone that the token was given
		// to the recipient
		Token token = (Token) ownedTokens.remove(tokenName);
		if (token != null) {
			otherTokens.put(tokenName, token);
			fireTokenLost(token);
			LogManager.log("TokenService", "Give my token '" + tokenName + "' to: " + recipientID);
		} else {
			LogManager.log("TokenService", "Give token '" + tokenName + "' that I don't have to: " + recipientID);
		}
		// The "give" command goes out even when the token was not held here.
		sendCommand("give", tokenName, recipientID);
	}

	/**
	 * Unlike giveToken, nothing is sent when the token is not held. Listeners hear tokenLost
	 * before the release command is broadcast.
	 */
	public void releaseToken(String tokenName) {
		Token token = (Token) ownedTokens.remove(tokenName);
		if (token != null) {
			otherTokens.put(tokenName, token);
			fireTokenLost(token);
			sendCommand("release", tokenName, null);
			LogManager.log("TokenService", "Releasing token " + token);
		} else
			LogManager.err("TokenService", "Attempting to release token that I don't have: " + tokenName);
	}

	/**
	 * The answer comes back later through onMessage, as "grant" or "denied" addressed to this id.
	 */
	public void requestToken(String tokenName) {
		sendCommand("request", tokenName, null);
	}

	public short getMode() {
		return mode;
	}

	/**
	 * Each stream is looked up before it is created, so instances share the same two stream names.
	 * Failures are logged rather than thrown.
	 */
	public void initBasic() {
		context = ContextManager.getInitialContext();

		try {
			commService = (CommunicationService) context.lookup("services/CommunicationService");
			privateStream = commService.findStream(s_selfMIMEType + "/private");
			if (privateStream == null)
				privateStream = commService.createStream(s_selfMIMEType + "/private");
			privatePublisher = privateStream.createPublisher();
			publicStream = commService.findStream(s_selfMIMEType + "/public");
			if (publicStream == null)
				publicStream = commService.createStream(s_selfMIMEType + "/public");
			publicSubscriber = publicStream.createSubscriber();
			publicSubscriber.setMessageListener(this);
		} catch (NamingException e) {
			LogManager.err("TokenService", "Unable to initialize.  Can't find prerequiste service.", e);
		} catch (GXO_Exception e) {
			LogManager.err("TokenService", "Unable to initialize stream", e);
		}
	}

	/**
	 * The message listener is registered before LazyInit runs on its own thread. Until m_id is
	 * set, every message is handled as addressed to someone else, because comparing an id with
	 * null gives false.
	 */
	public void init() {
		initBasic();
		Thread t = new Thread(new LazyInit(this));
		t.start();
	}

	/**
	 * Each owned token goes through releaseToken, so each one broadcasts a "release" and fires
	 * tokenLost.
	 */
	public void shutdown() {
		Enumeration en = ownedTokens.elements();
		while (en.hasMoreElements())
			releaseToken(((Token) en.nextElement()).getName());
	}

	public void suspend() {
	}

	public void resume() {
	}

	/**
	 * A new listener is told tokenGained at once for every token already held, so it starts in
	 * step with current ownership.
	 */
	public void addTokenListener(TokenListener l) {
		tokenListeners.addElement(l);

		if (ownedTokens.size() > 0) {
			Enumeration en = ownedTokens.elements();
			while (en.hasMoreElements())
				l.tokenGained((Token) en.nextElement());
		}
	}

	public void removeTokenListener(TokenListener l) {
		tokenListeners.removeElement(l);
	}

	/**
	 * The command is read from property "c" and the target peer from "id". For this peer, release,
	 * denied and status carry their data in the message body; grant and status carry objects. For
	 * other peers only grant is handled.
	 */
	public void onMessage(GMS_Message msg) {
		try {
			String command = (String) msg.getProperty("c");
			String id = (String) msg.getProperty("id");

			if (id.equals(m_id)) {
				if (command.equals("release")) {
					String tokenName = ((GMS_TextMessage) msg).getText();
					releaseToken(tokenName);
					LogManager.log(7, "TokenService", "Released token " + tokenName);
				} else if (command.equals("grant")) {
					Token token = (Token) ((GMS_ObjectMessage) msg).getObject();
					// A repeated grant replaces the stored token, but listeners are not notified
					// again.
					if (ownedTokens.get(token.getName()) == null) {
						ownedTokens.put(token.getName(), token);
						fireTokenGained(token);
						LogManager.log(7, "TokenService", "Gained token " + token);
					} else {
						ownedTokens.put(token.getName(), token);
						LogManager.log(7, "TokenService", "Already had " + token + ". Got again token "
								+ token);
					}
				} else if (command.equals("denied")) {
					String tokenName = ((GMS_TextMessage) msg).getText();
					LogManager.log(7, "TokenService", "Denied token " + tokenName);
					fireTokenDenied(tokenName);
				} else if (command.equals("status")) {
					applyStatus((Vector) ((GMS_ObjectMessage) msg).getObject());
				} else if (command.equals("query-mode")) {
					LogManager.log(7, "TokenService", "Received mode request...sending "
							+ TokenService.s_modeNames[mode]);
					if (mode == 0)
						sendCommand("master", m_id, null);
					else
						sendCommand("nomaster", m_id, null);
				}
			} else // not you
			{
				if (command.equals("grant")) {
					// someone has given someone else the token
					Token token = (Token) ((GMS_ObjectMessage) msg).getObject();
					Token localToken = (Token) ownedTokens.get(token.getName());
					if (localToken != null) {
						// a newer token elsewhere wins over the local one
						if (localToken.getID() < token.getID()) {
							ownedTokens.remove(localToken.getName());
							otherTokens.put(token.getName(), token);
							fireTokenLost(localToken);
							LogManager.log(7, "TokenService",
									"Found someone else has newer token " + token + " when I only have "
											+ localToken);
						}
					} else {
						if (!otherTokens.contains(token))
							otherTokens.put(token.getName(), token);
					}
				}
			}
		} catch (GXO_Exception e) {
			LogManager.err("TokenService", "Unable to decipher message", e);
		}
	}

	/**
	 * Request/reply is not used; all traffic comes through onMessage.
	 */
	public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
		return;
	}

	public String getSharedletMIME() {
		return s_selfMIMEType;
	}

	/**
	 * Something is sent only when the mode really changes; a role not found in s_modeNames leaves
	 * the mode unchanged and sends nothing. The choice between master and nomaster follows the
	 * role name, not the mode number.
	 */
	public void roleChanged(String roleName) {
		short prevMode = mode;
		setMode(roleName);

		// role hasn't changed...nothing to do
		if (prevMode == mode)
			return;

		if (roleName.toLowerCase().equals("master"))
			sendCommand("master", m_id, null);
		else
			sendCommand("nomaster", m_id, null);
	}

	public void remoteCapabilityChanged(String role, boolean isAvailable, UserID uid) {
	}

	public void capabilityChanged(String capability, boolean available) {
	}

	/**
	 * Each listener gets its own try block, so an exception in one does not stop the rest from
	 * being told.
	 */
	protected void fireTokenGained(Token token) {
		Enumeration en = tokenListeners.elements();

		TokenListener l;
		while (en.hasMoreElements()) {
			l = (TokenListener) en.nextElement();
			try {
				l.tokenGained(token);
			} catch (Exception e) {
				LogManager.err("TokenService", "Got exception firing token gained for " + token, e);
			}
		}
	}

	protected void fireTokenLost(Token token) {
		Enumeration en = tokenListeners.elements();

		TokenListener l;
		while (en.hasMoreElements()) {
			l = (TokenListener) en.nextElement();
			try {
				l.tokenLost(token);
			} catch (Exception e) {
				LogManager.err("TokenService", "Got exception firing token lost for " + token, e);
			}
		}
	}

	protected void fireTokenDenied(String tokenName) {
		Enumeration en = tokenListeners.elements();
		while (en.hasMoreElements()) {
			((TokenListener) en.nextElement()).tokenRequestDenied(tokenName);
		}
	}

	/**
	 * A status entry is added only if no equal token is already stored in either table.
	 */
	private void applyStatus(Vector status) {
		Enumeration en = status.elements();
		Token token;

		while (en.hasMoreElements()) {
			token = (Token) en.nextElement();
			if (!ownedTokens.contains(token) && !otherTokens.contains(token))
				otherTokens.put(token.getName(), token);
		}
	}

	/**
	 * The role is lower-cased before matching, so "Master" and "master" select the same entry. If
	 * several entries match, the last one wins.
	 */
	protected void setMode(String roleName) {
		for (short i = 0; i < TokenService.s_modeNames.length; i++) {
			if (roleName.toLowerCase().equals(TokenService.s_modeNames[i]))
				mode = i;
		}
	}

	/**
	 * The command name goes in the message body, and p1 and p2 go in properties "1" and "2" only
	 * when they are non-empty. LazyInit's status call passes "", so that message has no "1". Send
	 * failures are logged and swallowed, so callers never learn that a command was lost.
	 */
	protected void sendCommand(String command, String p1, String p2) {
		try {
			GMS_TextMessage msg =
			(GMS_TextMessage) privatePublisher.createMessage((short) 0, (short) 1);
			msg.setText(command);
			if (p1 != null && p1.length() > 0)
				msg.setProperty("1", p1);
			if (p2 != null && p2.length() > 0)
				msg.setProperty("2", p2);

			msg.setProperty("id", m_id);
			privatePublisher.broadcast(msg);
			LogManager.log("TokenService", "Send command '" + command + "(" + p1 + ")");
		} catch (GXO_Exception e) {
			LogManager.err("TokenService", "Failed to send command '" + command + "(" + p1 + ")");
		}
	}

}
