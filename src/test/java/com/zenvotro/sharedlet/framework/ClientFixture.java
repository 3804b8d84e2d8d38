package com.zenvotro.sharedlet.framework;

import static org.junit.Assert.fail;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.appletframework.AppletVCMain;
import com.zenvotro.sonicmq.GMS_StreamFactoryImpl;
import com.zenvotro.stubs.StandInServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test helper: the stand-in server on a free port, a client started the way its user starts it
 * (conf/client.properties, overridden by system properties), and other clients played with the
 * product's GMS implementation.
 */
public class ClientFixture {
	public static final String MEETING = "demo";
	public static final String NOTES = "application/x-sharedlet-notes";
	public static StandInServer server;
	public static int port;
	/** The client's zenvotro.datadir and zenvotro.tempdir. */
	public static File dir;
	private static Hashtable factories = new Hashtable();

	/** Thrown in place of System.exit once forbidExit has run. */
	public static class ExitException extends SecurityException {
		public final int status;

		ExitException(int status) {
			super("exit " + status);
			this.status = status;
		}
	}

	public static void startServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new StandInServer("stubs/meeting.properties", port);
		server.start();
		dir = Files.createTempDirectory("client").toFile();
		System.setProperty("GMS.port", String.valueOf(port));
		System.setProperty("zenvotro.datadir", dir.getPath());
		System.setProperty("zenvotro.tempdir", dir.getPath());
	}

	/**
	 * The configuration file: conf/client.properties with the extra lines appended.
	 */
	public static String config(String... extraLines) throws Exception {
		File file = File.createTempFile("client", ".properties", dir);
		String text = new String(Files.readAllBytes(new File("conf/client.properties").toPath()));
		Files.write(file.toPath(), (text + "\n" + String.join("\n", extraLines) + "\n").getBytes());
		return file.getPath();
	}

	/** Starts the client as AppletVCMain does. */
	public static void startApplet(String... extraLines) throws Exception {
		AppletVCMain.main(new String[] {config(extraLines)});
	}

	public static Object lookup(String name) throws Exception {
		return ContextManager.getInitialContext().lookup(name);
	}

	/** Makes System.exit throw ExitException. */
	public static void forbidExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new ExitException(status);
			}

			public void checkPermission(Permission perm) {
			}
		});
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * The meeting's stream of that name, as the given user's client sees it.
	 */
	public static GMS_Stream peerStream(String user, String name) throws GXO_Exception {
		GMS_StreamFactoryImpl factory = (GMS_StreamFactoryImpl) factories.get(user + "/" + name);
		if (factory == null) {
			factory = new GMS_StreamFactoryImpl();
			factory.setProperty("host", "localhost");
			factory.setProperty("port", String.valueOf(port));
			factory.setProperty("userid", user);
			factories.put(user + "/" + name, factory);
		}
		return factory.createStream(MEETING + "/" + name, null);
	}

	/** A text message with the given text and property pairs. */
	public static GMS_TextMessage text(GMS_StreamPublisher publisher, String text, String... properties)
			throws GXO_Exception {
		GMS_TextMessage m = (GMS_TextMessage) publisher.createMessage((short) 0, (short) 1);
		m.setText(text);
		for (int i = 0; i < properties.length; i += 2)
			m.setProperty(properties[i], properties[i + 1]);
		return m;
	}

	/**
	 * Collects the messages of a stream; requests are answered with replyText when it is set.
	 */
	public static class Inbox implements GMS_MessageListener {
		private BlockingQueue messages = new LinkedBlockingQueue();
		public GMS_StreamPublisher publisher;
		public volatile String replyText;

		public Inbox(GMS_Stream stream) throws GXO_Exception {
			publisher = stream.createPublisher();
			stream.createSubscriber().setMessageListener(this);
		}

		public void onMessage(GMS_Message message) {
			messages.add(message);
		}

		public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
			messages.add(request);
			try {
				if (replyText != null)
					replyer.reply(request, text(publisher, replyText));
			} catch (GXO_Exception e) {
				throw new RuntimeException(e);
			}
		}

		/** The next message that matches, waiting up to 10 s; null when none came. */
		public GMS_Message next(Predicate<GMS_Message> matches) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				GMS_Message m = (GMS_Message) messages.poll(left, TimeUnit.MILLISECONDS);
				if (m != null && matches.test(m))
					return m;
			}
			return null;
		}

		/** A matcher for a message property's value. */
		public static Predicate<GMS_Message> property(String name, String value) {
			return m -> {
				try {
					return value.equals(m.getProperty(name));
				} catch (GXO_Exception e) {
					return false;
				}
			};
		}
	}
}
