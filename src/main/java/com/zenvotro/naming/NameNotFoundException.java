/*
 * Thrown by Context.lookup when nothing is bound under the name.
 */
package com.zenvotro.naming;

public class NameNotFoundException extends NamingException {

    public NameNotFoundException(String msg) {
        super(msg);
    }
}
