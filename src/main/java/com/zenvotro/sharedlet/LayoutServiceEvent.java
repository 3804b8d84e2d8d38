/*
 * Event passed to allWindowsClosed; it carries only its source.
 */
package com.zenvotro.sharedlet;

import java.util.EventObject;

public class LayoutServiceEvent extends EventObject {

    public LayoutServiceEvent(Object source) {
        super(source);
    }
}
