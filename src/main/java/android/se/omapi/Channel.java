package android.se.omapi;

import android.annotation.NonNull;

import java.io.IOException;

/**
 * Represents a logical communication session to a secure element.
 */
public final class Channel implements java.nio.channels.Channel {
  // Stub: loading this class always fails.
  static {
    // A bare throw would not compile, because a static initializer must be able to complete
    // normally. The constant condition meets that rule while still always throwing.
    if (true) {
      throw new NoClassDefFoundError();
    }
  }

  /**
   * @return true if the channel is open.
   */
  @Override
  public native boolean isOpen();

  /**
   * Closes the logical channel.
   */
  @Override
  public native void close();

  /**
   * Transmits an {@code APDU} command to the secure element.
   *
   * @param command the {@code APDU} command to transmit. This must not be null.
   * @return the response APDU data from the Secure Element. This will not be null.
   * @throws IOException if the command cannot be transmitted.
   */
  public native @NonNull byte[] transmit(@NonNull byte[] command) throws IOException;
}
