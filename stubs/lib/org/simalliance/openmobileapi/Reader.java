/*
 * openSession wraps each platform session in a new Session.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for the SIMalliance OMAPI Reader: hands on to the platform android.se.omapi.Reader.
 */
public class Reader {
    private final android.se.omapi.Reader reader;

    Reader(android.se.omapi.Reader reader) {
        this.reader = reader;
    }

    public String getName() {
        return reader.getName();
    }

    public boolean isSecureElementPresent() {
        return reader.isSecureElementPresent();
    }

    public Session openSession() throws IOException {
        return new Session(reader.openSession());
    }
}
