// Stand-in for the conferencing server: not part of the product, only lets its clients run (the token server).
package com.zenvotro.stubs;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.sharedlet.framework.TokenImpl;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves DefaultTokenService: commands come in on the token's private stream (text = command,
 * properties "1", "2" and "id" = sender) and the answers go out on its public stream (property
 * "c" = command, "id" = the user they are for). Every grant carries the token with a higher id.
 */
class TokenServer implements GMS_MessageListener {

	static final String TOKEN = "application/x-sharedletservice-token";

	private final Hashtable tokens = new Hashtable(); // name -> TokenImpl

	private final Hashtable owners = new Hashtable(); // name -> user id; absent when free

	private final GMS_StreamPublisher publisher;

	TokenServer(GMS_StreamFactory factory, String meetingID) throws GXO_Exception {
		publisher = factory.createStream(meetingID + "/" + TOKEN + "/public", null).createPublisher();
		factory.createStream(meetingID + "/" + TOKEN + "/private", null).createSubscriber().setMessageListener(this);
	}

	public synchronized void onMessage(GMS_Message m) {
		try {
			String command = ((GMS_TextMessage) m).getText();
			String p1 = (String) m.getProperty("1");
			String p2 = (String) m.getProperty("2");
			String sender = (String) m.getProperty("id");
			StandInServer.log("Token " + command + "(" + p1 + ", " + p2 + ") from " + sender);
			if (command.equals("create")) {
				if (tokens.get(p1) == null)
					tokens.put(p1, new TokenImpl(p1));
				grant(p1, sender);
			} else if (command.equals("request")) {
				String owner = (String) owners.get(p1);
				if (tokens.get(p1) != null && (owner == null || owner.equals(sender)))
					grant(p1, sender);
				else
					deny(p1, sender);
			} else if (command.equals("give")) {
				if (tokens.get(p1) == null)
					tokens.put(p1, new TokenImpl(p1));
				grant(p1, p2);
			} else if (command.equals("release")) {
				if (sender.equals(owners.get(p1)))
					owners.remove(p1);
			} else if (command.equals("status")) {
				GMS_ObjectMessage reply = (GMS_ObjectMessage) publisher.createMessage((short) 0, (short) 3);
				reply.setProperty("c", "status");
				reply.setProperty("id", sender);
				reply.setObject(new Vector(tokens.values()));
				publisher.broadcast(reply);
			}
		} catch (Exception e) {
			StandInServer.log("Bad token message " + m + ": " + e);
		}
	}

	public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
	}

	private void grant(String name, String owner) throws GXO_Exception {
		TokenImpl token = (TokenImpl) tokens.get(name);
		token.incrementID();
		owners.put(name, owner);
		GMS_ObjectMessage m = (GMS_ObjectMessage) publisher.createMessage((short) 0, (short) 3);
		m.setProperty("c", "grant");
		m.setProperty("id", owner);
		m.setObject((Serializable) token);
		publisher.broadcast(m);
		StandInServer.log("Granted " + token + " to " + owner);
	}

	private void deny(String name, String requester) throws GXO_Exception {
		GMS_TextMessage m = (GMS_TextMessage) publisher.createMessage((short) 0, (short) 1);
		m.setProperty("c", "denied");
		m.setProperty("id", requester);
		m.setText(name);
		publisher.broadcast(m);
	}
}
