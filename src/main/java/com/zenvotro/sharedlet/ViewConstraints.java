package com.zenvotro.sharedlet;

import java.awt.Dimension;
import java.util.Hashtable;

/**
 * Max, Pref and Min size constraints.
 * <p>
 * <b>Implementation Notes:</b>
 * <p>
 * Sharedlet viewers and browsers should only use ViewConstraints
 * to interpret the allowable dimensions of a SharedletView.
 * The presented/rendered window should follow these hints
 * whenever possible.
 * <p>
 *
 */
public class ViewConstraints {

    public void setConstraint(String name, Object value) {
	// Named constraints are independent of the three size fields. Hashtable rejects null names and
	// values.
	constraints.put(name,value);
    }

    public Object getConstraint(String name) {
	return constraints.get(name);
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    public Dimension getMinimumSize() {
        return minimumSize;
    }

    public Dimension getMaximumSize() {
        return maximumSize;
    }

    public void setPreferredSize(Dimension size) {
        // The Dimension is stored by reference, not copied.
        preferredSize = size;
    }

    public void setMinimumSize(Dimension size) {
        minimumSize = size;
    }

    public void setMaximumSize(Dimension size) {
        maximumSize = size;
    }

    private Hashtable constraints = new Hashtable();
    /**
     * Each size getter returns null until its setter is called.
     */
    private Dimension minimumSize = null;
    private Dimension maximumSize = null;
    private Dimension preferredSize = null;
}
