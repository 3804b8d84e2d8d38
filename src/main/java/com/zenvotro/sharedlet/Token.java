package com.zenvotro.sharedlet;

import java.io.Serializable;

/**
 * A named token; of two with one name, the one with the higher ID is the newer.
 */
public interface Token extends Serializable {

    public String getName();

    public long getID();
}
