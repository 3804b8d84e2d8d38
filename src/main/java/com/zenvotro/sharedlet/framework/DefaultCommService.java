package com.zenvotro.sharedlet.framework;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sonicmq.GMS_StreamFactoryImpl;
import com.zenvotro.util.misc.LogManager;

import java.util.Hashtable;

/**Basic implementation of the GMS communication service.
 * Use this directly if you don't need a specialized communication service.
 * Customizing a communication service depends on the stream factory
 */

public class DefaultCommService implements CommunicationService {
	private GMS_StreamFactory streamFactory;
	private GMS_Stream managementStream;
	private GMS_StreamPublisher publisher;
	private Context context;
	private String meetingId;	

	public GMS_StreamFactory getStreamFactory() {
		return streamFactory;
	}

	public String getConnectionID() {
		try {
			return streamFactory.getConnectionID();
		}
		catch (Exception e) {
			return null;
		}
	}	

	/**Creates a new stream from the appropriate stream factory.
	 * Please make sure that this sharedlet is the only one interested in
	 * the stream.  This function can fail if the stream already exists
	 *@return network mini-stream
	 */
	public GMS_Stream createStream(String subgroupName) throws NamingException, GXO_Exception {
		return createStream(subgroupName, null);
	}	
	public GMS_Stream createStream(String subgroupName, Hashtable properties) throws NamingException, GXO_Exception {
		// The network name is scoped by meeting, e.g. meeting "m42" with subgroup "chat" gives
		// "m42/chat".
		GMS_Stream stream = streamFactory.createStream(meetingId + '/' + subgroupName, properties);

		try {
			// A bind failure is ignored and also skips the broadcast; the stream is still
			// returned.
			context.bind("stream/"+subgroupName, stream);
			broadcastStreamCreated(subgroupName);
		}
		catch(NamingException ne) { 
		}

		return stream;
	}	
	
	/**Broadcast to all other parties, that a stream was created by this user */
	private void broadcastStreamCreated(String streamName) throws NamingException {
		try {
			if (publisher==null) {
				// The publisher on the management stream is created once, on first broadcast.
				publisher = managementStream.createPublisher();	
			}
			GMS_Message message= publisher.createMessage((short)0, (short)1);
			message.setProperty("CreateStream", streamName);
			publisher.broadcast(message);
		} catch (GXO_Exception e) {
			/**Unable to post */
			LogManager.err("Whiteboard Session Logic Server", "Unable to broadcast", e);
		}
	}		
	
	/**
	 * Finds an existing stream between the network. Used by receivers
	 *@param subgroupName iBus name, lower-case, no spaces
	 *@return network ministream 
	 */	
	public GMS_Stream findStream(String subgroupName) throws NamingException {
		return findStream(subgroupName, null);
	}
	/**
	 * A GXO_Exception from create is taken to mean the stream exists and is looked up instead;
	 * returns null if it is not bound locally or is not a GMS_Stream.
	 */
	public GMS_Stream findStream(String subgroupName, Hashtable properties) throws NamingException {
		GMS_Stream stream = null;
		try {
			stream = createStream(subgroupName, properties);
		}
		catch(GXO_Exception ne) {
			//already exists
			try {
				stream = (GMS_Stream) context.lookup("stream/"+subgroupName);
			}
			catch(NameNotFoundException nnfe) { 
			}
			catch(ClassCastException cce) { 
			}
		}
	
		return stream;
	}
	
	/**
	 * Meeting ID and host are required and throw; user ID falls back to "<unknown>" and port to
	 * "443".
	 */
	public void init() throws Exception {
		context = ContextManager.getInitialContext();		
		String uid = "<unknown>";
		
		//GEt the meeting ID
		try {
			meetingId = (String) context.lookup("session_param/meetingID");
		}
		catch(NamingException nm) { 
			LogManager.err("CommunicationService", "Unable to get meeting id...there will be session conflicts");
			throw new Exception("Unable to connect to server: Invalid Meeting");	//exception needed
		}
			

		try {
			uid = (String) context.lookup("session_param/user.ID");
		}
		catch(NamingException nm) { 
			LogManager.err("CommunicationService", "Unable to get user id.  Setting to unknown");
			uid = "<unknown>";
		} 
		
		streamFactory = new GMS_StreamFactoryImpl();
		
		try {
			String host = (String) context.lookup("session_param/GMS.host");
			streamFactory.setProperty("host", host);
		}
		catch(NamingException nm) { 
			LogManager.log("CommunicationService", "No ibus host detected.");
			throw new Exception("Unable to connect to server: No location specified");
		}
	
		try {
			String port = (String) context.lookup("session_param/GMS.port");			
			streamFactory.setProperty("port", port);
		}
		catch(NamingException nm) { 
			streamFactory.setProperty("port", "443");
			LogManager.log("CommunicationService", "No ibus port detected. Using default.");
		}		
		
		streamFactory.setProperty("userid", uid);
		try {
			// No separator here, e.g. meeting "m42" gives "m42Management"; any failure aborts
			// init.
			managementStream = streamFactory.createStream(meetingId + "Management", null);
			context.bind("stream/Management", managementStream);
		}
		catch(Exception e) { 
			//can't do anything if fails
			throw new Exception("Unable to connect to server");
		}		
	}
	public void suspend() {
	}	
	/**
	 * Requires a completed init; streamFactory is null before it.
	 */
	public void shutdown() {
		streamFactory.dispose();	
		LogManager.log("CommunicationService", "Shutdown completed");
	}
	public void resume() {
	}		
			
}
