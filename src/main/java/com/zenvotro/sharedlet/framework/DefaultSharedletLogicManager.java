package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps each sharedlet's logic infos to their logic classes and creates one logic instance per info
 * on first request. After creation, that instance is returned on every later call.
 */
public class DefaultSharedletLogicManager implements SharedletLogicManager {
    /** Each SharedletLogicManager controls a single sharedlet manager. */
    private SharedletManager sharedletManager;

    /** A class loader we can use to instantiate logics, possibly null. */
    private ClassLoader classLoader;

    /** Initial naming context. */
    private Context context;

    /** 
     * Hashtable of vectors of shareldet session logic infos, indexed by sharedlet mime type. 
     * Used to return list of logic infos for a given sharedlet.
     */
    private Hashtable logicInfosByMimeType;

    /**
     * Hashtable of sharedlet mime types, indexed by shareldet session logic infos.
     * Used to return parent sharedlet when passed only the logic info.
     */
    private Hashtable mimeTypeByLogicInfo;

    /**
     * Hashtable of logics, indexed by sharedlets session logic infos. 
     * This hashtable starts out with infos as keys and their associated classes as values.
     * Once an instance of the associated class is created,
     * the value for that info becomes the logic instance.
     */
    private Hashtable logicByInfo;

    /**
     * Hashtable of infos, indexed by logic classes or class instances.
     * Used to find sharedlet session logic info corresponding to a created logic.
     * This hashtable starts out with corresponding classes as keys and infos as values.
     * But once an instance of the class is created, the terminology changes to
     * indexed by a logic, again with an info as value.
     */
    private Hashtable infoByLogicOrClass;

    /** Construct initial shareldet session logic lookup tables. */
    public DefaultSharedletLogicManager(SharedletManager manager, ClassLoader loader) {
        logicInfosByMimeType = new Hashtable();
        mimeTypeByLogicInfo = new Hashtable();
        logicByInfo = new Hashtable();
        infoByLogicOrClass = new Hashtable();

        sharedletManager = manager;
        classLoader = loader;

        LogManager.log("SharedletLogicManager", "Initializing logic manager");
        Enumeration infos = sharedletManager.getSharedletInfos().elements();
        while (infos.hasMoreElements()) {
            SharedletInfo info = (SharedletInfo) infos.nextElement();
            // Null entries in the sharedlet list are skipped.
            if (info != null) {
                addSharedlet(info);
                LogManager.log("SharedletLogicManager", "Added logics for sharedet: " + info.getMIMEType());
            }
        }

        context = ContextManager.getInitialContext();
    }

    /** @return sharedlet manager we're working for. */
    public SharedletManager getManager() {
        return sharedletManager;
    }

    /** Add a sharedlet and all its logic infos to lookup tables. */
    public void addSharedlet(SharedletInfo info) {
        LogManager.log("SharedletLogicManager", "Adding sharedlet: " + info.getMIMEType());
        Vector logicInfos = info.getLogicInfos();
        String mimeType = info.getMIMEType();

        // Map all logic infos to their sharedlet's mime type and vice versa
        logicInfosByMimeType.put(mimeType, logicInfos);
        Enumeration logicInfoEnumeration = logicInfos.elements();
        while (logicInfoEnumeration.hasMoreElements()) {
            SharedletSessionLogicInfo logicInfo = (SharedletSessionLogicInfo) logicInfoEnumeration.nextElement();
            String logicInfoClassName = logicInfo.getClass().getName();
            // The logic class name is the info class name minus its last four characters. For
            // example, "a.b.ChatLogicInfo" becomes "a.b.ChatLogic", so info classes must end in
            // "Info".
            String logicClassName = logicInfoClassName.substring(0, logicInfoClassName.length() - 4);
            try {
                Class logicClass = null;
                // With no class loader supplied, Class.forName uses this class's own loader.
                if (classLoader != null) {
                    logicClass = classLoader.loadClass(logicClassName);
                } else {
                    logicClass = Class.forName(logicClassName);
                }
                infoByLogicOrClass.put(logicClass, logicInfo);
                logicByInfo.put(logicInfo, logicClass);
                mimeTypeByLogicInfo.put(logicInfo, mimeType);
            } catch (Exception e) {
                LogManager.err("SharedletLogicManager", "Logic class " + logicClassName + " not found for corresponding logic info class " + logicInfoClassName, e);
            }
        }
    }

    /** Remove sharedlet and all its logic infos from lookup tables. */
    public void removeSharedlet(SharedletInfo info) {
        // The sharedlet must have been added before; an unknown MIME type has no vector here.
        Vector logicInfos = (Vector) logicInfosByMimeType.get(info.getMIMEType());
        Enumeration logicInfoEnumeration = logicInfos.elements();
        while (logicInfoEnumeration.hasMoreElements()) {
            SharedletSessionLogicInfo logicInfo = (SharedletSessionLogicInfo) logicInfoEnumeration.nextElement();
            // The value may still be a Class or already a logic instance. Either way it is the
            // current key in infoByLogicOrClass, so the matching entry is removed.
            Object logicClass = logicByInfo.get(logicInfo);
            // A logic whose class failed to load is in no other table.
            if (logicClass == null) {
                continue;
            }
            infoByLogicOrClass.remove(logicClass);
            logicByInfo.remove(logicInfo);
            mimeTypeByLogicInfo.remove(logicInfo);
        }
        logicInfosByMimeType.remove(info.getMIMEType());
    }

    /** @return logic instance for passed logic info, if already created, or create for new session. */
    public SharedletSessionLogic getLogic(SharedletSessionLogicInfo logicInfo) {
        Object logicOrClass = logicByInfo.get(logicInfo);
        // Once an instance exists it is cached in place of the class and reused.
        if (logicOrClass instanceof SharedletSessionLogic) {
            return (SharedletSessionLogic) logicOrClass;
        }
        String sharedletMimeType = (String) mimeTypeByLogicInfo.get(logicInfo);
        try {
            // Instantiation failures, including a missing class, are logged and produce null
            // instead of throwing.
            return instantiateLogic(sharedletMimeType, (Class) logicOrClass, logicInfo);
        } catch (Exception e) {
            LogManager.err("SharedletLogicManager", "Unable to instantiate logic " + logicOrClass + " for sharedlet " + sharedletMimeType);
            return null;
        }
    }

    /** @return vector of logic objects for passed MIME sharedlet type, which are created, if necessary. */
    public Vector getSessionLogics(String sharedletMimeType) {
        Vector logicInfos = (Vector) logicInfosByMimeType.get(sharedletMimeType);
        Vector logics = new Vector();
        // An unknown MIME type gives an empty vector, not null.
        if (logicInfos == null) {
            return logics;
        }
        Enumeration logicInfoEnumeration = logicInfos.elements();
        while (logicInfoEnumeration.hasMoreElements()) {
            logics.addElement(getLogic((SharedletSessionLogicInfo) logicInfoEnumeration.nextElement()));
        }
        return logics;
    }

    /** Helper; instantiate a logic instance for a class, for the given info of that class. */
    private SharedletSessionLogic instantiateLogic(String mimeType, Class logicClass, SharedletSessionLogicInfo logicInfo) throws InstantiationException, IllegalAccessException {
        SharedletSessionLogic logic;
        // newInstance requires an accessible no-argument constructor.
        logic = (SharedletSessionLogic) logicClass.newInstance();
        // Remap from class to info to logic; infos of one class in two sharedlets share the class
        // key, so the info is the one asked for.
        // The class key is swapped for the instance, so after creation each info is reachable from
        // its logic object and no longer from the class.
        infoByLogicOrClass.remove(logicClass);
        infoByLogicOrClass.put(logic, logicInfo);
        logicByInfo.put(logicInfo, logic);
        return logic;
    }
}
