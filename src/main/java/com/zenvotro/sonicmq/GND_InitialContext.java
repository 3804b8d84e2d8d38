/*
 * Stores named objects in nested Hashtables, one per context. Each operation splits the name on
 * "/" and drops empty parts; parent then walks all but the last part to the context that holds it.
 * bind creates missing contexts on that walk, while lookup and list do not. Every context in the
 * tree holds the root's lock object, so a change through any subcontext excludes all the others.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NameNotFoundException;
import com.zenvotro.naming.NamingException;
import com.zenvotro.util.misc.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The in-memory directory. Names are "/"-separated paths relative to this context (a leading "/"
 * is ignored); intermediate contexts are GND_InitialContext instances sharing their root's lock.
 */
public class GND_InitialContext implements Context {
    /**
     * Shared by the whole tree. list calls lookup while holding it, which Java's reentrant
     * monitors allow.
     */
    private final Object lock;
    private final Hashtable entries = new Hashtable();

    public GND_InitialContext() {
        this(new Object());
    }

    private GND_InitialContext(Object lock) {
        this.lock = lock;
    }

    public void bind(String name, Object obj) throws NamingException {
        String[] path = StringUtil.splitString(name, '/');
        synchronized (lock) {
            GND_InitialContext parent = parent(path, name, true);
            // Binding a name that exists fails instead of replacing it, for plain objects and
            // contexts alike.
            if (parent.entries.containsKey(path[path.length - 1])) {
                throw new NamingException(name + " already exists");
            }
            parent.entries.put(path[path.length - 1], obj);
        }
    }

    public Object lookup(String name) throws NamingException {
        String[] path = StringUtil.splitString(name, '/');
        // "", "/" and "//" all split to nothing and name this context itself.
        if (path.length == 0) {
            return this;
        }
        synchronized (lock) {
            Object obj = parent(path, name, false).entries.get(path[path.length - 1]);
            if (obj == null) {
                throw new NameNotFoundException(name + " not found");
            }
            return obj;
        }
    }

    public Context createSubcontext(String name) throws NamingException {
        // The new context takes this lock before it is bound, so it joins this tree.
        GND_InitialContext context = new GND_InitialContext(lock);
        bind(name, context);
        return context;
    }

    public Enumeration list(String name) throws NamingException {
        synchronized (lock) {
            Object obj = lookup(name);
            if (!(obj instanceof GND_InitialContext)) {
                throw new NamingException(name + " is not a context");
            }
            return new Vector(((GND_InitialContext) obj).entries.keySet()).elements();
        }
    }

    /** The context holding the last component of path, created on the way when create is set. */
    private GND_InitialContext parent(String[] path, String name, boolean create) throws NamingException {
        if (path.length == 0) {
            throw new NamingException("Empty name");
        }
        GND_InitialContext context = this;
        // For "a/b/c" only "a" and "b" are walked; "c" is left for the caller to read or bind.
        for (int i = 0; i < path.length - 1; i++) {
            Object obj = context.entries.get(path[i]);
            if (obj == null && create) {
                obj = new GND_InitialContext(lock);
                context.entries.put(path[i], obj);
            } else if (obj == null) {
                throw new NameNotFoundException(name + " not found");
            } else if (!(obj instanceof GND_InitialContext)) {
                // A plain object in the middle of a path stops the walk even when create is set.
                throw new NamingException(path[i] + " in " + name + " is not a context");
            }
            context = (GND_InitialContext) obj;
        }
        return context;
    }
}
