package com.zenvotro.naming;

/**
 * Holds the initial context that the framework and its sharedlets look names up in.
 */
public class ContextManager {
    private static ContextManager manager = new ContextManager();
    private Context initialContext;

    public ContextManager() {
    }

    public static void setContextManager(ContextManager contextManager) {
        manager = contextManager;
    }

    public static void setInitialContext(Context context) {
        manager.initialContext = context;
    }

    public static Context getInitialContext() {
        return manager.initialContext;
    }
}
