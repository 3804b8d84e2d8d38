/*
 * These tests run an embedded ActiveMQ broker, started once per class on a free port, and drive it
 * through the GMS stream API. Before each test, factories for alice and bob both open stream
 * m1/chat. Each stream subscribes an Inbox that queues plain messages and answers requests. After
 * each test both factories are disposed. The tests check that broadcasts reach every subscriber,
 * that user-addressed sends and requests reach only that user, and how stream names are handled
 * per factory.
 */
package com.zenvotro.sonicmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two users, alice and bob, on one stream of an embedded broker.
 */
public class GMSTest {
    /**
     * Shared by every test; started in startBroker and stopped in stopBroker.
     */
    private static BrokerService broker;
    private static int port;

    /**
     * Rebuilt before each test by connect and disposed by dispose.
     */
    private GMS_StreamFactory alice, bob;
    private GMS_StreamPublisher alicePublisher;
    private Inbox aliceInbox, bobInbox;
    private GMS_Stream aliceStream;

    /** Keeps what arrives; answers requests with "re: " and the request's text. */
    static class Inbox implements GMS_MessageListener {
        /**
         * The listener thread fills this queue and the test thread drains it through next, so a
         * blocking queue hands messages across.
         */
        final BlockingQueue<GMS_Message> messages = new LinkedBlockingQueue<>();

        public void onMessage(GMS_Message message) {
            messages.add(message);
        }

        /**
         * The request is cast to a text message, and the reply is its text with "re: " in front,
         * e.g. "ping" gives "re: ping". A GXO_Exception is rethrown unchecked.
         */
        public void onRequest(GMS_Message request, GMS_MessageReplyer replyer) {
            try {
                GMS_TextMessage reply = new GMS_TextMessageImpl("re: " + ((GMS_TextMessage) request).getText());
                replyer.reply(request, reply);
            } catch (GXO_Exception e) {
                throw new RuntimeException(e);
            }
        }

        GMS_Message next() throws InterruptedException {
            // Waits up to 5 seconds. On timeout, fail throws, so the return is reached only with a
            // message.
            GMS_Message message = messages.poll(5, TimeUnit.SECONDS);
            if (message == null) {
                fail("no message arrived");
            }
            return message;
        }
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        // Binding port 0 picks a free port. The socket is closed at once so the broker can bind
        // the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        broker = new BrokerService();
        // The broker keeps nothing on disk and registers no JMX beans, so runs leave no state
        // behind.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        // start may return before the connector accepts connections; this waits until the broker
        // is ready.
        broker.waitUntilStarted();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    private static GMS_StreamFactory factory(String user) {
        // Each call returns a new factory with its own connection settings; the user ID is what
        // destination selectors match on.
        GMS_StreamFactory factory = new GMS_StreamFactoryImpl();
        factory.setProperty("host", "localhost");
        factory.setProperty("port", Integer.toString(port));
        factory.setProperty("userid", user);
        return factory;
    }

    private static Inbox subscribe(GMS_Stream stream) throws GXO_Exception {
        Inbox inbox = new Inbox();
        stream.createSubscriber().setMessageListener(inbox);
        return inbox;
    }

    @Before
    public void connect() throws GXO_Exception {
        alice = factory("alice");
        bob = factory("bob");
        // The stream is kept because findDestination is called on it in toUser.
        aliceStream = alice.createStream("m1/chat", null);
        aliceInbox = subscribe(aliceStream);
        // Bob's stream has the same name, so both users share one stream.
        bobInbox = subscribe(bob.createStream("m1/chat", null));
        alicePublisher = aliceStream.createPublisher();
    }

    @After
    public void dispose() {
        alice.dispose();
        bob.dispose();
    }

    private GMS_Message text(String text) throws GXO_Exception {
        GMS_TextMessage message = (GMS_TextMessage) alicePublisher.createMessage((short) 0, (short) 1);
        message.setText(text);
        return message;
    }

    /**
     * With a timeout above zero it sends a request and returns the reply, or null when none comes
     * in time. With zero or less it sends once and returns null, e.g. timeout 0 takes the
     * sendMessage path.
     */
    private GMS_Message toUser(String user, GMS_Message message, long timeout) throws GXO_Exception {
        GMS_UserDestinationSelector selector =
            (GMS_UserDestinationSelector) alicePublisher.createDestinationSelector("GMS_UserDestinationSelector");
        selector.setUserID(new UserIDImpl(user));
        if (timeout > 0) {
            return alicePublisher.request(message, aliceStream.findDestination(selector), timeout);
        }
        alicePublisher.sendMessage(message, aliceStream.findDestination(selector));
        return null;
    }

    @Test
    public void broadcastReachesEveryoneAndAddressedMessagesOnlyTheirUser() throws Exception {
        // The sender's own subscriber receives its broadcast too.
        alicePublisher.broadcast(text("hello"));
        assertEquals("hello", ((GMS_TextMessage) aliceInbox.next()).getText());
        assertEquals("hello", ((GMS_TextMessage) bobInbox.next()).getText());

        Hashtable<String, Object> config = new Hashtable<>();
        config.put("bob", new UserImpl("Bob", "B", new UserIDImpl("bob")));
        GMS_ObjectMessage object = (GMS_ObjectMessage) alicePublisher.createMessage((short) 0, (short) 3);
        object.setObject(config);
        object.setProperty("t", "config");
        // The object message goes only to bob; "end" is then broadcast to both users.
        toUser("bob", object, 0);
        alicePublisher.broadcast(text("end"));

        GMS_ObjectMessage received = (GMS_ObjectMessage) bobInbox.next();
        assertEquals("config", received.getProperty("t"));
        assertEquals(config, received.getObject());
        assertEquals("end", ((GMS_TextMessage) bobInbox.next()).getText());
        // the message for bob did not reach alice: the broadcast sent after it comes first
        assertEquals("end", ((GMS_TextMessage) aliceInbox.next()).getText());
    }

    @Test
    public void requestReturnsTheReplyOrNullAfterTheTimeout() throws Exception {
        GMS_Message reply = toUser("bob", text("ping"), 5000);
        assertEquals("re: ping", ((GMS_TextMessage) reply).getText());
        // A request goes to onRequest, which replies without queueing the request, so bob's inbox
        // stays empty.
        assertTrue("a request is no plain message", bobInbox.messages.isEmpty());

        long start = System.currentTimeMillis();
        // No user "nobody" answers, so the request should wait the full 300 ms and return null.
        assertNull(toUser("nobody", text("ping"), 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void streamNamesAreUniquePerFactoryAndUsersMayConnectTwice() throws Exception {
        try {
            // The same factory already has a stream named m1/chat.
            alice.createStream("m1/chat", null);
            fail("a second stream of the same name must be refused");
        } catch (GXO_Exception e) {
        }
        GMS_StreamFactory aliceAgain = factory("alice");
        try {
            // A second factory for alice may open the same stream name, and it gets its own
            // connection ID.
            aliceAgain.createStream("m1/chat", null);
            assertNotEquals(alice.getConnectionID(), aliceAgain.getConnectionID());
        } finally {
            // Disposed here because the @After method only disposes alice and bob.
            aliceAgain.dispose();
        }
    }
}
