package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.classutil.JarSetClassLoader;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The DefaultSharedletManager class implements the SharedletManager
 * interface.  It is the High level interface to the sharedlet system.
 * Supports the following operation:
 *   - Returns information about a SharedletInfo from a Sharedlet
 *   - Returns SharedletInfo for a specific MIME type
 *   - Provides access to the sharedlet's view and logic managers
 *   - Creates new instances of sharedlets with a particular MIME type.
 *
 */
public class DefaultSharedletManager implements SharedletManager {
    /**
     * Hold all of the classes we know about in the system
     */
    protected static JarSetClassLoader s_classLoader =
        new JarSetClassLoader();

    private static String repositoryRootKey =
        "session_param/system.repositoryroot";

    private String repositoryRoot;
    private Context context;
    private Vector sharedletTypes = new Vector();

    // maps sharedlet -> info and info -> sharedlet
    private Hashtable sharedletInfoBySharedlet = new Hashtable();
    private Hashtable sharedletBySharedletInfo = new Hashtable();
    
    private Hashtable infoByType = new Hashtable();

    private DefaultSharedletViewManager viewManager;
    private SharedletLogicManager logicManager;

    private boolean shutdownOnExit = false;

    /**
     * Create the SharedletManager
     *
     * @param shutdownOnExit Whether shutdown() should shut down the
     * logic this manager creates
     */
    public DefaultSharedletManager(boolean shutdownOnExit) {
	this.shutdownOnExit = shutdownOnExit;
    }

    /**
     * Return the info for a given sharedlet.
     *
     * @param sharedlet The sharedlet
     */
    public SharedletInfo getInfo(Sharedlet sharedlet) {
	return (SharedletInfo)this.sharedletInfoBySharedlet.get(sharedlet);
    }

    /**
     * Suspend this SharedletManager.
     */
    public void suspend() {
    }

    /**
     * Resume this SharedletManager.
     */
    public void resume() {
    }

    /**
     * Shutdown this SharedletManager.
     */
    public void shutdown() {
	// do nothing if shutdown on exit is not selected
	if(!this.shutdownOnExit)
	    return;
	// A logic's shutdown that throws, or a missing logic, is printed and the loop goes on; any
	// other exception ends the whole loop.
	try {
	    LogManager.log(0,
			   "DefaultSharedletManager",
			   "Shutting down SharedletManager.");
	    // loop through all sharedlets to make sure that
	    // their logics are shutdown
	    Enumeration infos = getSharedletInfos().elements();
	    while(infos.hasMoreElements()) {
		SharedletInfo info = (SharedletInfo)infos.nextElement();
		// loops through all logic for this sharedlet and
		// request them to shutdown
		Enumeration logicinfos = info.getLogicInfos().elements();
		while(logicinfos.hasMoreElements()) {
		    // retrieve the logic info
		    SharedletSessionLogicInfo logicinfo =
			(SharedletSessionLogicInfo)logicinfos.nextElement();
		    // retrieve the logic for this logicinfo
		    SharedletSessionLogic logic =
			logicManager.getLogic(logicinfo);
		    // shutdown
		    LogManager.log(10,
				   "DefaultSharedletManager",
				   "shutting down SessionLogic:" +
				   logicinfo.getID());
		    try {
			logic.shutdown();
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Retrieve the sharedlet instance for the given sharedlet info.
     *
     * @param info Sharedlet information
     */
    public Sharedlet getSharedlet(SharedletInfo info) {
	return (Sharedlet)this.sharedletBySharedletInfo.get(info);
    }

    /**
     * Create a new sharedlet object of the given type.  Falls back to a
     * DefaultSharedletImpl if the developer's sharedlet class cannot be
     * loaded.
     *
     * @param mimetype The sharedlet's MIMEType
     */
    public Sharedlet newInstance(String mimetype) {
        SharedletInfo info = (SharedletInfo)infoByType.get(mimetype);
        if (info == null) {
	    return null;
        }

	// Try to load the class for the developer's sharedlet.  This is done
	// by truncating the last four characters from the SharedletInfo
	// class name.
	String infoClassName = info.getClass().getName();
	// 4 = Length of the word "Info"
	String sharedletImplName = infoClassName.substring(0,
		infoClassName.length() - 4);

	Sharedlet sharedlet = null;
	Class implCls = null;

	try {
	    implCls = s_classLoader.loadClass(sharedletImplName);
	    sharedlet = (Sharedlet)implCls.newInstance();
	} catch (Exception ex) {
	    LogManager.warn("SharedletManager", "Unable to load developer's "
		    + "sharedlet class '" + sharedletImplName + "'.  Loading "
			    + "default sharedlet shell.");
	    // Any failure here, including a class that is not a Sharedlet, yields a
	    // DefaultSharedletImpl for the MIME type instead.
	    sharedlet = new DefaultSharedletImpl(mimetype);
	}

	// services are bound under /services/; other sharedlets get a
	// sharedlets/<mime type>/views subcontext and are bound as
	// sharedlets/<mime type>/sharedlet
	try {
	    if (sharedlet instanceof SharedletService) {
		String name = findServiceName(implCls);
		// Services are bound by name rather than by MIME type, and they get no views subcontext.
		context.bind("/services/"+name, sharedlet);
	    } else {
		String cx = "sharedlets/"+mimetype+"/views";
		context.createSubcontext(cx);
		cx = "sharedlets/"+mimetype+"/sharedlet";
		context.bind(cx, sharedlet);
	    }
	} catch(NamingException ex) {
	    LogManager.err("SharedletManager", 
			   "Unable to create sharedlet subcontext "+
			   "directories", ex);
	}

	// Both maps are filled even when binding failed, so the sharedlet is still reachable through
	// getSharedlet.
	this.sharedletBySharedletInfo.put(info, sharedlet);
	this.sharedletInfoBySharedlet.put(sharedlet, info);
	return sharedlet;
    }

    /**
     * Retrieve the info for the sharedlet of the given mimeType
     *
     * @param mimeType The sharedlet's MIME type
     */
    public SharedletInfo getInfo(String mimeType) {
	return (SharedletInfo)infoByType.get(mimeType);
    }

    public SharedletViewManager getViewManager() {
	return this.viewManager;
    }

    public SharedletLogicManager getLogicManager() {
	return this.logicManager;
    }

    public Vector getSharedletTypes() {
        return sharedletTypes;
    }

    /**
     * Retrieve the complete set of SharedletInfos this manager knows
     * about.
     */
    public Vector getSharedletInfos() {
	Vector v = new Vector();
	// Only infos that went through newInstance are keys here. The result is a new Vector, so
	// callers may change it.
	Enumeration e = this.sharedletBySharedletInfo.keys();
	while(e.hasMoreElements()) {
	    v.addElement(e.nextElement());
	}
	return v;
    }

    private Object instantiate(String path) {
	try {
	    // Takes a slash-separated class path, e.g. "com/x/ChatInfo" loads "com.x.ChatInfo". Any
	    // failure is logged and returns null.
	    path = path.replace('/', '.');
	    return s_classLoader.loadClass(path).newInstance();
	} catch(ClassNotFoundException e) {
	    LogManager.err("SharedletManager",
			   "Unable to find class file "+
			   path, e);
	    return null;
	} catch(IllegalAccessException e) {
	    LogManager.err("SharedletManager", 
			   "Illegal access while instantiating "+
			   path, e);
	    return null;
	} catch(Exception e) {
	    LogManager.err("SharedletManager", 
			   "Error while instantiating "+
			   path, e);
	    return null;
	}
    }

    public void init() {
	// connect to naming service
	context = ContextManager.getInitialContext();
	// use it to get the path root for the sharedlets
	if(context == null) {
	    LogManager.err("SharedletManager","Sharedlet repository root "
			   +"not specified.  No sharedlets exists");
	    return;
	}

	try {
	    // A failure here is only logged, and loading continues.
	    context.createSubcontext("sharedlets");
	} catch (NamingException ex) {
	    LogManager.err("SharedletManager", 
			   "Unable to create sharedlets/ subcontext", 
			   ex);
	}

	try {
	    repositoryRoot = (String)context.lookup(repositoryRootKey);
	    // Ensures the root ends in "/" so file names can be appended, e.g. "/opt/repo" becomes
	    // "/opt/repo/".
	    if(!repositoryRoot.endsWith("/")) {
		repositoryRoot += "/";
	    }
	} catch (NamingException e) {
	    LogManager.err("SharedletManager", 
			   "Erro while getting repository "+
			   "root setting.  No sharedlets exists");
	    return;
	}

	Vector jars = new Vector();
	// File.list returns null when the root is not a readable directory. Its order is unspecified,
	// and that order decides which of two jars with the same MIME type wins.
	String[] files = (new File(repositoryRoot)).list();
	if(files == null) {
	    LogManager.log("SharedletManager", 
			   "No sharedlets detected in "+
			   repositoryRoot);
	    return;
	}
	LogManager.log("SharedletManager", 
		       "Loading sharedlets in "+ repositoryRoot);
	// Every jar is added to the class loader before any jar is scanned, so a sharedlet class may
	// depend on classes in any other jar in the repository. A jar that fails to be added is still
	// scanned below.
	for(int i = 0; i < files.length; i++) {
	    if(files[i].endsWith(".jar")) {
		String filename = repositoryRoot + files[i];
		try {
		    LogManager.log("SharedletManager", 
				   "Found candidate '" + filename + "'");
		    s_classLoader.addJar(filename);
		} catch (Exception ex) {
		    LogManager.err("SharedletManager", 
				   "Error adding candidate "+ filename, ex);
		}
		jars.addElement(filename);
	    }
	}

	Enumeration jarFiles = jars.elements();
	while(jarFiles.hasMoreElements()) {
	    String jarFile = (String) jarFiles.nextElement();
	    loadJar(jarFile);
	}

	// now create the ViewManager
	this.viewManager = new DefaultSharedletViewManager(this, s_classLoader);
	// now create the LogicManager
	this.logicManager = new DefaultSharedletLogicManager(this, s_classLoader);
    }

    private void loadJar(String path) {
	ZipFile jarFile;
	Vector sharedlets;

	try {
	    jarFile = new ZipFile(path);
	    sharedlets = readSharedletNames(jarFile);
	} catch(IOException e) {
	    LogManager.err("SharedletManager", 
			   "Unable to open sharedlet jar: "+ path, 
			   e);
	    return;
	}

	Enumeration sharedletp = sharedlets.elements();
	while(sharedletp.hasMoreElements()) {
	    String sharedlet = (String)sharedletp.nextElement();
	    loadSharedletClass(jarFile, sharedlet);
	}
	// also closes the manifest stream that readSharedletNames opened
	try {
	    jarFile.close();
	} catch(IOException e) {
	    LogManager.err("SharedletManager", "Unable to close sharedlet jar: "+ path, e);
	}
    }

    private Vector readSharedletNames(ZipFile jarFile) {
	ZipEntry manifest;
	InputStreamReader istream = null;
	LineNumberReader reader = null;

	manifest = jarFile.getEntry("META-INF/MANIFEST.MF");
	if(manifest == null) {
	    LogManager.err("SharedletManager", 
			   "Improperly packaged sharedlet.  Missing META-INF"+
			   "/MANIFEST.MF");
	    return new Vector();
	}

	try {
	    istream = new InputStreamReader(jarFile.getInputStream(manifest));
	    reader = new LineNumberReader(istream);
	} catch(IOException e) {
	    LogManager.err("SharedletManager", 
			   "Unable to read sharedlet list for jar file", 
			   e);
	    return new Vector();
	}
	
	String currentName = null;
	Vector sharedlets = new Vector();
	try {
	    while(true) {
		String line = reader.readLine();
		if(line == null) {
		    break;
		}
		if(line.startsWith("Name:")) {
		    // Both ':' and ' ' are delimiters, so "Name: com/x/ChatInfo.class" yields
		    // "com/x/ChatInfo.class" as the second token; only that token is kept.
		    StringTokenizer tokens = new StringTokenizer(line, ": ");
		    tokens.nextElement();
		    if(tokens.hasMoreElements()) {
			currentName = (String)tokens.nextElement();
		    } else {
			LogManager.err("SharedletManager", 
				       "Illegal Manifest entry. Empty Name field");
		    }
		} else if(line.toLowerCase().startsWith("sharedlet:")) {
		    // A Sharedlet line applies to the most recent Name line; currentName is never reset,
		    // so it carries over into later sections.
		    if(currentName == null) {
			LogManager.err("SharedletManager",
				       "Illegal Manifest entry. Sharedlet"+
				       " definition before Name");
			continue;
		    }
		    line = line.toLowerCase();
		    // Matches "true" anywhere after the start, in any case, e.g. "Sharedlet: True"
		    // lowercases to "sharedlet: true". Lines without it are ignored.
		    if(line.indexOf("true") > 0) {
			LogManager.log("SharedletManager", 
				       "Found sharedlet " + currentName);
			sharedlets.addElement(currentName);
		    }
		} 
	    }
	    istream.close();
	} catch(IOException e) {
	    LogManager.err("SharedletManager", 
			   "Unable to read sharedlet list from MANIFEST.MF", 
			   e);
	}

	return sharedlets;
    }

    private void loadSharedletClass(ZipFile jarFile, String name) {
	// Rejects names that lack ".class" or start with it.
	if(name.indexOf(".class") <= 0) {
	    LogManager.err("SharedletManager", 
			   "Illegally named sharedlet '"+name+"'");
	    return;
	}

	// Drops the six-character ".class" suffix, e.g. "com/x/ChatInfo.class" becomes
	// "com/x/ChatInfo", which instantiate turns into "com.x.ChatInfo".
	SharedletInfo info = (SharedletInfo)instantiate(name.substring(0, 
						name.length() - 6));

	if(info == null) {
	    return; 
	}	

	LogManager.log("SharedletManager", 
		       "Loaded sharedlet "+info.getMIMEType()+":v"+
		       info.getVersion()+" - "+
		       info.getDescription());
	// The first info loaded for a MIME type wins; later ones are logged and dropped before
	// reaching any map.
	if(this.sharedletTypes.contains(info.getMIMEType())) {
	    LogManager.err("SharedletManager", "Duplicate sharedlet file found"+
			   " of the type " + info.getMIMEType());
	    return;
	}
	sharedletTypes.addElement(info.getMIMEType());
	// infoByType must hold the info before newInstance runs, since newInstance looks the info up
	// there and returns null when it is absent.
	infoByType.put(info.getMIMEType(), info);

	// obtain an instance of the sharedlet for
	// which we have encoutered the info for.
	Sharedlet sharedlet = newInstance(info.getMIMEType());
	// store the <info, sharedlet> linkage
	this.sharedletBySharedletInfo.put(info, sharedlet);
    }

    /**
     * Walks the interfaces and superclass of implCls depth first. It returns the name derived from
     * the class or interface that directly lists SharedletService, or null if none does.
     */
    private String findServiceName(Class implCls) {
	Class[] ifaces = implCls.getInterfaces();
	Class[] all = new Class[ifaces.length+1];
	System.arraycopy(ifaces, 0, all, 0, ifaces.length);
	all[all.length-1] = implCls.getSuperclass();
	String rv = null;

	for(int i=0; i<all.length; i++) {
	    // interfaces and Object have no superclass
	    if(all[i] == null)
		continue;
	    if(all[i].getName().equals(
		"com.zenvotro.sharedlet.SharedletService"))
	    {
		return StringUtil.lastSubstring(implCls.getName(), '.');
	    } 
	    rv = findServiceName(all[i]);
	    if(rv != null)
		break;
	}
	return rv;
    }
}
