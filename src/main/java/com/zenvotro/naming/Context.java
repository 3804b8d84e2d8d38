package com.zenvotro.naming;

import java.util.Enumeration;

/**
 * A directory of objects under "/"-separated names. A leading "/" is the same as none.
 */
public interface Context {

    /**
     * Creates the missing intermediate contexts; a name that is bound already is refused.
     */
    public void bind(String name, Object obj) throws NamingException;

    /**
     * @throws NameNotFoundException when nothing is bound under the name
     */
    public Object lookup(String name) throws NamingException;

    public Context createSubcontext(String name) throws NamingException;

    /**
     * @return the names of the entries directly under the named context
     */
    public Enumeration list(String name) throws NamingException;
}
