package android.se.omapi;

import android.annotation.NonNull;

import java.io.IOException;

/**
 * Represents a Secure Element reader able to establish sessions with the secure element it is
 * connected to.
 */
public final class Reader {
  // Stub: loading this class always fails.
  static {
    // Keep the constant condition: without it the throw makes the initializer unable to complete
    // normally, which the language rejects.
    if (true) {
      // This is an Error, so it escapes initialization unwrapped. The class is then erroneous, and
      // every later use also throws NoClassDefFoundError.
      throw new NoClassDefFoundError();
    }
  }

  /**
   * Returns the name of this reader.
   *
   * @return the name of the reader as a {@code String}. This shall not return null.
   */
  public native @NonNull String getName();

  /**
   * Indicates if a Secure Element is present in the reader.
   *
   * @return {@code true} if a Secure Element is present in the reader. {@code false} otherwise.
   */
  public native boolean isSecureElementPresent();

  /**
   * Opens a session to communicate with the Secure Element.
   *
   * @return the session
   * @throws IOException if the session cannot be opened.
   */
  public native @NonNull Session openSession() throws IOException;
}
