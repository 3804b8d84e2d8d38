package com.zenvotro.sharedlet;

/**
 * Named tokens that one client at a time owns, handed out by the token server.
 */
public interface TokenService extends SharedletService {

    /** Mode names by mode number: 0 is master, 1 slave. */
    public static final String[] s_modeNames = {"master", "slave"};

    public boolean isOwned(String tokenName);

    public void createToken(String tokenName) throws PermissionDeniedException;

    public Token getToken(String tokenName);

    public void giveToken(String tokenName, String recipientID);

    public void releaseToken(String tokenName);

    public void requestToken(String tokenName);

    public short getMode();

    public void addTokenListener(TokenListener l);

    public void removeTokenListener(TokenListener l);
}
