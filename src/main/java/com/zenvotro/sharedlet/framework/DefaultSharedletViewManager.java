/*
 * Tracks the views of each sharedlet the owning manager knows, grouped by MIME type, and creates
 * each view object lazily on first request. addSharedlet finds each view's class by dropping the
 * last four characters of its info's class name, then records that Class in four lookup maps. The
 * first getViews or getView call for a view info goes through createView. createView instantiates
 * the class, moves the map entries from the Class to the new instance, and binds the instance in
 * the naming service. Later calls return that cached instance, and getSharedlet resolves a view
 * back to its sharedlet through its MIME type and the manager's lookups.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.Sharedlet;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The DefaultSharedletViewManager implements the SharedletViewManager 
 * interface.  It manages the views of the sharedlets known to the
 * SharedletManager it is created for.
 */
public class DefaultSharedletViewManager implements SharedletViewManager {
    // SharedletManager owning this sharedlet view manager
    private SharedletManager manager;
    private ClassLoader loader;
    private Context context;

    /**
     * Maps each MIME type to the Vector of view infos from the sharedlet info, including infos
     * whose view class failed to load.
     */
    private Hashtable viewInfosByMimeType = new Hashtable();
    private Hashtable mimeTypeByViewInfo = new Hashtable();
    /**
     * These three maps hold a view's Class until createView runs for it and the view instance
     * afterwards, so a key or value here may be either.
     */
    private Hashtable mimeTypeByViewOrClass = new Hashtable();
    private Hashtable viewInfoByViewOrClass = new Hashtable();
    private Hashtable viewOrClassByViewInfo = new Hashtable();
    
    public DefaultSharedletViewManager(SharedletManager manager, 
				       ClassLoader loader) 
    {
	this.manager = manager;
	this.loader = loader;
	
	LogManager.log("ViewManager", "Initializing view manager");
	// Registers every info the manager holds at this moment; DefaultSharedletManager.init builds
	// this manager only after all jars are loaded.
	Enumeration infos = this.manager.getSharedletInfos().elements();
	while(infos.hasMoreElements()) {
	    SharedletInfo info = (SharedletInfo)infos.nextElement();
	    if (info != null) {
		addSharedlet(info);
		LogManager.log("ViewManager", 
			   "Added views for sharedet: "+info.getMIMEType());
	    }
	}
	// Only createView reads the context, and it runs after construction, so fetching the context
	// last is enough.
	this.context = ContextManager.getInitialContext();
    }

    public SharedletManager getManager() {
	return this.manager;
    }

    public void addSharedlet(SharedletInfo info) {
	LogManager.log("ViewManager","Adding sharedlet: "+ info.getMIMEType());
	Vector views = info.getViewInfos();
	String mime = info.getMIMEType();
	this.viewInfosByMimeType.put(mime, views); 

	Enumeration vp = views.elements();
	while(vp.hasMoreElements()) {
	    SharedletViewInfo vinfo = (SharedletViewInfo) vp.nextElement();

	    String infoClassName = vinfo.getClass().getName();
	    // Drops the trailing four characters, e.g. com.x.ChatViewInfo becomes com.x.ChatView.
	    String viewClassName = 
		infoClassName.substring(0, infoClassName.length() - 4);
	    
	    try {
		Class viewClass = null;
		// Without a loader, Class.forName resolves the name through the loader of this class.
		if (this.loader != null) {
		    viewClass = this.loader.loadClass(viewClassName);
		} else {
		    viewClass = Class.forName(viewClassName);
		}
		LogManager.log(9,
			       "ViewManager", 
			       "  ["+info.getMIMEType()+"] Added view "+
			       vinfo.getID());
		this.mimeTypeByViewInfo.put(vinfo, mime);
		this.mimeTypeByViewOrClass.put(viewClass, mime);
		this.viewInfoByViewOrClass.put(viewClass, vinfo);
		this.viewOrClassByViewInfo.put(vinfo, viewClass);
	    } catch (Exception ex) {
		// A failed load leaves the info only in viewInfosByMimeType, so the other maps have no
		// entry for it.
		LogManager.err("ViewManager", 
			       "View class "+ 
			       viewClassName+
			       " not found for corresponding view info class "+
			       infoClassName, ex);
	    }
	}
    }

    public void removeSharedlet(SharedletInfo info) {
	Vector views = (Vector)this.viewInfosByMimeType.get(info.getMIMEType());
	Enumeration vp = views.elements();
	while(vp.hasMoreElements()) {
	    SharedletViewInfo vinfo = (SharedletViewInfo) vp.nextElement();
	    Object viewClass = this.viewOrClassByViewInfo.get(vinfo);
	    // a view whose class failed to load is in no other map
	    if (viewClass == null) {
		continue;
	    }
	    this.mimeTypeByViewInfo.remove(vinfo);
	    this.mimeTypeByViewOrClass.remove(viewClass);
	    this.viewInfoByViewOrClass.remove(viewClass);
	    this.viewOrClassByViewInfo.remove(vinfo);
	}
	this.viewInfosByMimeType.remove(info.getMIMEType());
    }

    public Vector getViews(String mime) {
	Vector sharedletViews = 
	    (Vector)this.viewInfosByMimeType.get(mime);
	Vector views = new Vector();
	if(sharedletViews == null) {
	    return views;
	}
	Enumeration vp = sharedletViews.elements();
	while(vp.hasMoreElements()) {
	    SharedletViewInfo vinfo = (SharedletViewInfo)vp.nextElement();
	    Object view = this.viewOrClassByViewInfo.get(vinfo);

	    // Already instantiated views are reused. Otherwise the value is the Class, or null when
	    // loading failed; in that case createView throws, the error is logged and the view is left
	    // out.
	    if (view instanceof SharedletView) {
		views.addElement(view);
	    } else {
		try {
		    view = createView(mime, (Class)view, vinfo);	    
		    views.addElement(view);
		} catch(Exception ex) {
		    LogManager.err("SharedletViewManager",
				   "Unable to instantiate view "+view+
				   " for sharedlet "+mime, ex);
		}
	    }
	}
	return views;
    }

    public SharedletViewInfo getViewInfo(SharedletView view) {
	// Keys become view instances only once createView has run, so before that this returns null
	// for any view.
	return (SharedletViewInfo)this.viewInfoByViewOrClass.get(view);
    }

    public SharedletView getView(SharedletViewInfo sharedletViewInfo) {
	Object viewClass = this.viewOrClassByViewInfo.get(sharedletViewInfo);
	String mime = 
	    (String)this.mimeTypeByViewInfo.get(sharedletViewInfo);
	SharedletView view = null;
	// An info with no entry gives null here, so the method returns null without creating anything.
	if (viewClass instanceof Class) {
	    try {
		view = createView(mime, (Class)viewClass, sharedletViewInfo);
	    } catch(Exception ex) {
		LogManager.err("SharedletManager", 
			       "Unable to create view instance for "+
			       ((Class)viewClass).getName(), ex);
	    }
	} else {
	    view = (SharedletView)viewClass;
	}
	return view;
    }

    public Sharedlet getSharedlet(SharedletView view) {
	String mime = 
	    (String) mimeTypeByViewOrClass.get(view);
	SharedletInfo info = this.manager.getInfo(mime);
	return this.manager.getSharedlet(info);
    }

    public Sharedlet getSharedlet(SharedletViewInfo vinfo) {
	Object viewClass = this.viewOrClassByViewInfo.get(vinfo);
	// Works both before and after instantiation because createView rekeys this map together with
	// viewOrClassByViewInfo.
	String mime = (String)this.mimeTypeByViewOrClass.get(viewClass);
	if (mime == null) {
	    return null;
	}
	SharedletInfo info = this.manager.getInfo(mime);
	return this.manager.getSharedlet(info);
    }

    private SharedletView createView(String mime, Class viewClass, SharedletViewInfo vinfo) 
	throws InstantiationException, IllegalAccessException
    {
	SharedletView view = (SharedletView)viewClass.newInstance();
	// Rekeying from the class to the instance is what lets getViewInfo and
	// getSharedlet(SharedletView) find the returned view.
	this.mimeTypeByViewOrClass.remove(viewClass);
	this.mimeTypeByViewOrClass.put(view, mime);
	// infos of one class in two sharedlets share the class key, so the info is the one asked for
	this.viewInfoByViewOrClass.remove(viewClass);
	this.viewInfoByViewOrClass.put(view, vinfo);
	this.viewOrClassByViewInfo.put(vinfo, view);
	// DefaultSharedletManager.newInstance creates this subcontext for sharedlets that are not
	// services. A binding failure is only logged, so the view is still returned and stays cached.
	String path = "sharedlets/"+mime+"/views";
	
	// bind the view in the naming service
	Context sharedletCx;
	try {
	    sharedletCx = (Context) this.context.lookup(path);
	    sharedletCx.bind(viewClass.getName(), view);
	} catch (NamingException ex) {
	    LogManager.err("SharedletViewManager",
			   "Unable to bind sharedlet view "+
			   viewClass.getName()+
			   " for sharedlet "+mime);
	}
	return view;
    }
}
