package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.Token;

/**
 * A named token with a numeric id used by TokenService.
 */

public class TokenImpl implements Token {

	private String name;
	private long id;


	public TokenImpl(String tokenName) {		
		name = tokenName;
		id = 0;
	}

	public void incrementID() {
		++id;
	}

	public void setID(long i) {
		id = i;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "{" + name + ":" + id + "}";
	}
}
