/*
 * Hears this client gaining or losing a token, or a denied request.
 */
package com.zenvotro.sharedlet;

public interface TokenListener {

    public void tokenGained(Token token);

    public void tokenLost(Token token);

    public void tokenRequestDenied(String tokenName);
}
