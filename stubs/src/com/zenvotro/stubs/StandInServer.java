// Stand-in for the conferencing server: not part of the product, only lets its clients run (embedded broker, session and token servers).
package com.zenvotro.stubs;

import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.framework.DefaultJSPConfiguration;
import com.zenvotro.sonicmq.GMS_StreamFactoryImpl;
import com.zenvotro.sonicmq.GND_InitialContext;
import org.apache.activemq.broker.BrokerService;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs an embedded broker on the meeting's GMS.port and serves one meeting: the session manager's
 * config/join/leave/alive traffic here, the tokens in TokenServer. State is kept in memory.
 */
public class StandInServer implements GMS_MessageListener {

	static final String SESSION = "application/x-sharedletservice-sessionmanager";

	static final long ALIVE_INTERVAL = 15000;

	private final Context context = new GND_InitialContext();

	private final Hashtable parameters = new Hashtable();

	private final String meetingID;

	private final int port;

	private final Map present = new LinkedHashMap(); // user id -> User

	private final Map heard = new Hashtable(); // user id -> Long, when it joined or last answered alive?

	private BrokerService broker;

	private GMS_StreamFactoryImpl factory;

	private GMS_Stream publicStream;

	private GMS_StreamPublisher publisher;

	private TokenServer tokens;

	private Timer aliveTimer;

	/**
	 * @param port the broker port, or 0 for the meeting file's GMS.port
	 */
	public StandInServer(String meetingFile, int port) throws Exception {
		DefaultJSPConfiguration config = new DefaultJSPConfiguration(new File(meetingFile).toURI().toString());
		if (!config.isValid())
			throw new Exception("Cannot read meeting file " + meetingFile);
		config.buildGND(context);
		for (Enumeration en = config.getParameterNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			if (key.startsWith("invitee/") || key.startsWith("host/"))
				continue;
			try {
				parameters.put(key, context.lookup("session_param/" + key));
			} catch (NamingException e) {
				log("Parameter " + key + " not bound, left out");
			}
		}
		meetingID = (String) parameters.get("meetingID");
		this.port = port != 0 ? port : Integer.parseInt((String) parameters.get("GMS.port"));
	}

	public void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("standin-" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		broker.waitUntilStarted();
		log("Broker listening on tcp://localhost:" + port + ", meeting " + meetingID);

		factory = new GMS_StreamFactoryImpl();
		factory.setProperty("host", "localhost");
		factory.setProperty("port", String.valueOf(port));
		factory.setProperty("userid", "stand-in-server");
		publicStream = factory.createStream(meetingID + "/" + SESSION + "/public", null);
		publisher = publicStream.createPublisher();
		factory.createStream(meetingID + "/" + SESSION + "/private", null).createSubscriber().setMessageListener(this);
		tokens = new TokenServer(factory, meetingID);

		aliveTimer = new Timer("alive", true);
		aliveTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				sendAlive();
			}
		}, ALIVE_INTERVAL, ALIVE_INTERVAL);
	}

	public void stop() throws Exception {
		aliveTimer.cancel();
		factory.dispose();
		broker.stop();
		broker.waitUntilStopped();
		log("Stopped");
	}

	public synchronized void onMessage(GMS_Message m) {
		try {
			String type = (String) m.getProperty("t");
			String id = ((GMS_TextMessage) m).getText();
			if ("config".equals(type))
				config(id);
			else if ("leave".equals(type))
				leave(id);
			else if ("yes".equals(type)) {
				if (present.containsKey(id))
					heard.put(id, Long.valueOf(System.currentTimeMillis()));
			} else
				log("Ignored session message " + type + " from " + id);
		} catch (Exception e) {
			log("Bad session message " + m + ": " + e);
		}
	}

	public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
	}

	/**
	 * Announces the user to everyone, then answers the user alone with its User, the users
	 * present before it and the meeting parameters. The joining client is not configured yet when
	 * its own join arrives, so it drops it and checks its login against the others only. A second
	 * login of a present user gets the config only.
	 */
	private void config(String id) throws GXO_Exception {
		User user;
		try {
			user = (User) context.lookup("session_param/invitee/" + id);
		} catch (NamingException e) {
			log("Config asked by " + id + ", who is not invited: no answer");
			return;
		}
		Hashtable config = new Hashtable(parameters);
		config.put(id, user);
		config.put("?participants", new Vector(present.values()));

		if (present.containsKey(id)) {
			log(id + " is already present");
		} else {
			present.put(id, user);
			heard.put(id, Long.valueOf(System.currentTimeMillis()));
			publisher.broadcast(object("join", (Serializable) user));
			log(id + " joined; present: " + present.keySet());
		}

		GMS_UserDestinationSelector selector =
			(GMS_UserDestinationSelector) publisher.createDestinationSelector("GMS_UserDestinationSelector");
		selector.setUserID(id);
		GMS_Destination destination = publicStream.findDestination(selector);
		publisher.sendMessage(object("config", config), destination);
		log("Config sent to " + id);
	}

	private void leave(String id) throws GXO_Exception {
		User user = (User) present.remove(id);
		heard.remove(id);
		if (user == null) {
			log("Leave from " + id + ", who is not present");
			return;
		}
		publisher.broadcast(object("leave", (Serializable) user));
		log(id + " left; present: " + present.keySet());
	}

	/** Drops, as a leave would, each present user silent for over two intervals; asks "alive?". */
	private synchronized void sendAlive() {
		try {
			Object[] ids = present.keySet().toArray();
			for (int i = 0; i < ids.length; i++)
				if (System.currentTimeMillis() - ((Long) heard.get(ids[i])).longValue() > 2 * ALIVE_INTERVAL) {
					log(ids[i] + " has not answered alive? for over " + 2 * ALIVE_INTERVAL / 1000 + " s");
					leave((String) ids[i]);
				}
			GMS_TextMessage m = (GMS_TextMessage) publisher.createMessage((short) 0, (short) 1);
			m.setProperty("t", "alive?");
			m.setProperty("time", String.valueOf(System.currentTimeMillis()));
			m.setText("alive?");
			publisher.broadcast(m);
		} catch (GXO_Exception e) {
			log("Cannot send alive?: " + e);
		}
	}

	private GMS_ObjectMessage object(String type, Serializable o) throws GXO_Exception {
		GMS_ObjectMessage m = (GMS_ObjectMessage) publisher.createMessage((short) 0, (short) 3);
		m.setProperty("t", type);
		m.setObject(o);
		return m;
	}

	static void log(String msg) {
		System.out.println("[StandInServer] " + msg);
	}

	public static void main(String[] args) throws Exception {
		final StandInServer server = new StandInServer(args[0], 0);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					log("Stop failed: " + e);
				}
			}
		});
		Thread.currentThread().join();
	}
}
