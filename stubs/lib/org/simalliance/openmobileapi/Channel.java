/*
 * isClosed reports the inverse of the platform channel's isOpen.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Stand-in for the SIMalliance OMAPI Channel: hands on to the platform android.se.omapi.Channel.
 */
public class Channel {
    private final android.se.omapi.Channel channel;

    Channel(android.se.omapi.Channel channel) {
        this.channel = channel;
    }

    public boolean isClosed() {
        return !channel.isOpen();
    }

    public void close() {
        channel.close();
    }

    public byte[] transmit(byte[] command) throws IOException {
        return channel.transmit(command);
    }
}
