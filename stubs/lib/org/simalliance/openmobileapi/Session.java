/*
 * Calls go straight to the platform session, with no state or checks added here.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for the SIMalliance OMAPI Session: hands on to the platform android.se.omapi.Session.
 */
public class Session {
    private final android.se.omapi.Session session;

    Session(android.se.omapi.Session session) {
        this.session = session;
    }

    public boolean isClosed() {
        return session.isClosed();
    }

    public void close() {
        session.close();
    }

    public byte[] getATR() {
        return session.getATR();
    }

    /**
     * @return null when the card opens no channel for that AID.
     */
    public Channel openLogicalChannel(byte[] aid) throws IOException {
        android.se.omapi.Channel channel = session.openLogicalChannel(aid);
        return channel == null ? null : new Channel(channel);
    }
}
