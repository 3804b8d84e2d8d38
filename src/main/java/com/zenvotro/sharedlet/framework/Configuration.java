package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;

import java.util.Enumeration;

/**
 * The parameters a client or server starts with.
 */
public interface Configuration {

    public boolean isValid();

    /** Called once the parameters are loaded, for a subclass's own settings. */
    public void userConfig();

    /** Binds the parameters under session_param/ in the context. */
    public void buildGND(Context context);

    public Enumeration getParameterNames();

    public void setParameter(String name, String value);

    /** @return the value, or "" for a missing parameter */
    public String getParameter(String name);
}
