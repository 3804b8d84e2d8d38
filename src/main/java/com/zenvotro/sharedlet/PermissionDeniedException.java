/*
 * Checked exception with an optional detail message; the no-argument form leaves it null.
 */
package com.zenvotro.sharedlet;

public class PermissionDeniedException extends Exception {

    public PermissionDeniedException(String msg) {
        super(msg);
    }

    public PermissionDeniedException() {
        super();
    }
}
