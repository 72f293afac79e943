package android.se.omapi;

import android.annotation.Nullable;

import java.io.IOException;

/**
 * Session.
 */
public final class Session {
  // Stub: loading this class always fails.
  static {
    // The constant guard lets this throwing initializer compile. Removing it breaks the build.
    if (true) {
      // Instance methods such as getATR and openLogicalChannel need an object, and creating one
      // triggers this initializer. So these native methods never execute.
      throw new NoClassDefFoundError();
    }
  }

  /**
   * Obtains the ATR of the card inserted in the reader to which this session is connected.
   *
   * @return a byte array containing the ATR of the card, or {@code null} in case the ATR is
   *     unavailable.
   */
  public native @Nullable byte[] getATR();

  /**
   * Indicate if this session is closed.
   *
   * @return {@code true} if this session is closed {@code false} otherwise.
   */
  public native boolean isClosed();

  /**
   * Closes the connection with the Secure Element, and every channel opened in this session.
   */
  public native void close();

  /**
   * Establishes a logical communication channel to the application with the given AID.
   *
   * @param aid the name of the application as an AID, or null.
   * @return a {@link Channel} used to exchange APDUs, or {@code null}.
   * @throws IOException if the channel cannot be opened.
   */
  public native @Nullable Channel openLogicalChannel(@Nullable byte[] aid) throws IOException;
}
