package com.zenvotro.sharedlet.appletframework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.framework.DefaultSharedletLogicManager;
import com.zenvotro.sharedlet.framework.DefaultSharedletViewManager;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** Special sharedlet manager that works directly from applet information.
 * Also provides sharedlet-based services, bound under /services.
 */
public class AppletSharedletManager implements SharedletManager {
	/**
	 * Assigned by every constructor call, so it holds the class loader of the most recently built
	 * manager.
	 */
	private static ClassLoader loader=null;

	/**Set of loaded sharedlets */
	private Vector sharedletTypes = new Vector();
	/**Reverse index from plug-in to SharedletInfo */
	private Hashtable sharedletToInfo = new Hashtable();	
	/**Reverse index from SharedletInfo to sharedlet */
	private Hashtable infoToSharedlet = new Hashtable();
	/**Mime Type hash, with key=mime type, value=collab info */
	private Hashtable typeToInfo = new Hashtable();
	
	private String sharedletList;
	private DefaultSharedletViewManager viewManager;
	private SharedletLogicManager logicManager;
	
	private Context context;

	/**Build a sharedlet manager*/
	public AppletSharedletManager() {
		// Stored in a static field, so one instance's call replaces the loader recorded by any
		// earlier instance.
		loader = getClass().getClassLoader();
	}
	/**Returns the information associated with the given sharedlet*/
	public SharedletInfo getInfo(Sharedlet sharedlet) {
		return (SharedletInfo)sharedletToInfo.get(sharedlet);
	}
	
	/**Shutdown sharedlets */
	public void suspend() {
	}
	/**Resume sharedlets */
	public void resume() {
	}

	/**Free the system of all sharedlets */
	public void shutdown() {
	}
	/**Obtain a sharedlet based on sharedlet information */
	public Sharedlet getSharedlet(SharedletInfo info) {
		return (Sharedlet) infoToSharedlet.get(info);
	}
	
	/**Creating a new instance of the sharedlet, referred to by the base mime type of the sharedlet<BR>
	 * This sharedlet needs to be the same sharedlet used to create the window<BR>
	 */
	public Sharedlet newInstance(String mimeType) {
		// loadSharedlet must put the info into typeToInfo before calling here, or this returns
		// null and nothing is created.
		SharedletInfo info = (SharedletInfo)typeToInfo.get(mimeType);
		if (info==null) return null;
		
		/**Load the sharedlet class named after the info class*/
		String className = info.getClass().getName();
		// The sharedlet class is the info class name minus its last four characters, e.g.
		// "pkg.PaintInfo" becomes "pkg.Paint".
		className = className.substring(0, className.length()-4); //remove Info name
		Sharedlet sharedlet = null;
		Class implCls = null;

		try {
			implCls = Class.forName(className);
			sharedlet = (Sharedlet) implCls.newInstance();
		}		
		catch(Exception e) {
			// Any failure to load or instantiate falls back to a default shell for this MIME type;
			// implCls is left null if Class.forName itself failed.
			LogManager.warn("ASharedletManager", "Unable to load developer's sharedlet class \'"+className+"\'.  Loading default sharedlet shell.");
			sharedlet = new DefaultSharedletImpl(mimeType);
		}
		
		/**By default, create a set of subcontext directories*/
		try {
			// The runtime type decides the binding: services go under the absolute /services path,
			// other sharedlets under relative sharedlets/<mimeType>.
			if (sharedlet instanceof SharedletService) {
				/**Service, put in /services/classname*/
				String serviceName = findServiceName(implCls);

				/**Bind in the sharedlet to the current context*/			
				context.bind("/services/"+serviceName, sharedlet);
			}
			else {				
				/**Plugin, put into /sharedlets/mimeType/..*/
				context.createSubcontext("sharedlets/"+mimeType+"/views");
				/**Bind in the sharedlet to the current context*/			
				context.bind("sharedlets/"+mimeType+"/sharedlet", sharedlet);
			}
		}
		catch(NamingException ne) {
			// Naming failures are only logged; the sharedlet is still indexed and returned.
			LogManager.err("ASharedletManager", "Unable to create sharedlet subcontext directories", ne);
		}			
		
		// Both indexes are updated together so getInfo(Sharedlet) and getSharedlet(SharedletInfo)
		// stay inverse to each other.
		infoToSharedlet.put(info, sharedlet);
		sharedletToInfo.put(sharedlet, info);

		return sharedlet;
	}	
	
	/**Returns info for the mime type*/
	public SharedletInfo getInfo(String mimeType) {
		return (SharedletInfo) typeToInfo.get(mimeType);
	}
	
	/**Returns the view manager for specific sharedlets */
	public SharedletViewManager getViewManager() {
		return viewManager;
	}
	public SharedletLogicManager getLogicManager() {
		return logicManager;
	}
	
	
	
	/**Returns a list of all loaded sharedlet types */
	public Vector getSharedletTypes() {
		// Returns the internal Vector itself, so changes made by callers alter the list of loaded
		// MIME types.
		return sharedletTypes;
	}
	/**Returns vector of sharedlet info objects*/
	public Vector getSharedletInfos() {
		Vector managedSharedletInfos = new Vector();
		// Only infos with a created instance are keys here; Hashtable gives no defined order.
		Enumeration e = infoToSharedlet.keys();
		while(e.hasMoreElements()) {
			managedSharedletInfos.addElement(e.nextElement());
		}
		return managedSharedletInfos;
	}
	    /**Instantiate the class file of a given name.  Name can have slashes or dots*/
	private Object instantiate(String className) {
		try {
			// Accepts path-style names, e.g. "pkg/PaintInfo" becomes "pkg.PaintInfo"; the class
			// needs an accessible no-argument constructor.
			className = className.replace('/', '.');
			return Class.forName(className).newInstance();
		}
		catch(ClassNotFoundException cnfe) {
			LogManager.err("ASharedletManager", "Unable to find class file "+className, cnfe);
			return null;
		}
		catch(IllegalAccessException iae) {
			LogManager.err("ASharedletManager", "Illegal access while instantiating "+className, iae);
			return null;
		}
		catch(InstantiationException ie) {
			LogManager.err("ASharedletManager", "Error while instantiating "+className, ie);
			return null;
		}
	}	
	
	/**
	 * On an early return the view and logic managers are never built, so their getters keep
	 * returning null.
	 */
	public void init() {
		//open context
			context = ContextManager.getInitialContext();
			if (context==null) {
				LogManager.err("ASharedletManager", "Sharedlet list not specified.  No sharedlets exists");
				return;
			}
			
			try {
				// Created before any sharedlet loads, because newInstance creates subcontexts
				// beneath "sharedlets".
				context.createSubcontext("sharedlets");
			} catch (NamingException nm) { LogManager.err("ASharedletManager", "Unable to create sharedlets/ subcontext", nm);}
						
			//Get parameter
			try {
				sharedletList = (String)context.lookup("session_param/sharedletList");
			}
			catch(NamingException nm) {
				LogManager.err("ASharedletManager", "Error while getting sharedlet list.  No sharedlets exists");
				return;
			}
			
			// The list is comma-separated, e.g. "a.PaintInfo,b.ChatInfo"; empty entries are
			// skipped and spaces are kept as part of the names.
			StringTokenizer st = new StringTokenizer(sharedletList, ",");
			while(st.hasMoreElements()) {
				String sharedletName = (String)st.nextElement();
				loadSharedlet(sharedletName);
			}				

			//Instantiate a view manager
			viewManager = new DefaultSharedletViewManager(this,getClass().getClassLoader());			
			logicManager = new DefaultSharedletLogicManager(this,getClass().getClassLoader());			
	}
    /**Loads in a sharedlet*/
    private void loadSharedlet(String infoClassName) {
		SharedletInfo info = null;
		long startTime=0, endTime=0;
		startTime = System.currentTimeMillis();

		/**Load sharedlet information, the 'Info' class associated with the sharedlet*/
		info = (SharedletInfo)instantiate(infoClassName);
		if (info==null) return;
    	LogManager.log("ASharedletManager", "Loaded sharedlet "+info.getMIMEType()+
    			":v"+info.getVersion() + " - " + info.getDescription());
    	
		// The first info for a MIME type wins; later duplicates are logged and ignored, but still
		// timed below.
		if (sharedletTypes.contains(info.getMIMEType())) {
			LogManager.err("ASharedletManager", "Duplicate sharedlet file found of the type " + info.getMIMEType());
		}
		else {
			sharedletTypes.addElement(info.getMIMEType());	
		
			// Must precede newInstance, which finds the info through this map.
			typeToInfo.put(info.getMIMEType(), info);
		
			/**We first create an instance of the sharedlet, so we can tell whether its a service or a plugin.
			 *This also builds up the default subdirectories */
			Sharedlet sharedlet = newInstance(info.getMIMEType());		
			infoToSharedlet.put(info, sharedlet);
		}
		
		endTime = System.currentTimeMillis();					
		// Elapsed milliseconds shown as seconds, e.g. 1250 ms prints 1.25.
		LogManager.log(10, "SharedletManager", "------ "+(double)(endTime-startTime)/1000+" sec. to load "+info.getMIMEType());
    }
    
    /**Uses the class name to figure out the service class name.
     *The only difference is that the class' superclass must implement SharedletService */
    private String findServiceName(Class implCls) {
    	String name = null;
    	    	    
    	Class superclass = implCls.getSuperclass();
    	Class[] classes = implCls.getInterfaces();
    	// Interfaces come first and the superclass takes the last slot; that slot is null for
    	// interfaces and Object.
    	Class[] allSuperClasses = new Class[classes.length+1];    	
    	System.arraycopy(classes, 0, allSuperClasses, 0, classes.length);
    	allSuperClasses[allSuperClasses.length-1] = superclass;
    	for(int i=0; i<allSuperClasses.length; i++) {
    		//interfaces and Object have no superclass
    		if (allSuperClasses[i]==null) continue;
    		if (allSuperClasses[i].getName().equals("com.zenvotro.sharedlet.SharedletService")) {
    			// Names the class or interface at this level that lists SharedletService directly,
    			// not necessarily the class first passed in.
    			return StringUtil.lastSubstring(implCls.getName(), '.');
    		}

    		/**Recurse up */
    		name = findServiceName(allSuperClasses[i]);
    		// Stops at the first match, so interfaces are searched before the superclass; returns
    		// null when no ancestor matches.
    		if (name!=null) break;
    	}    	
    	
    	return name;
    }    	    
}
