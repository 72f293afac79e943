package android.se.omapi;

import android.annotation.NonNull;
import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Secure Element Service.
 */
public final class SEService {
  // Stub: loading this class always fails.
  static {
    // The always-true guard only satisfies the rule that an initializer must be able to complete
    // normally. Do not remove it.
    if (true) {
      // Calling the constructor triggers initialization first, so the constructor never completes.
      // The listener is never notified through the executor, and no instance exists to call the
      // native methods on.
      throw new NoClassDefFoundError();
    }
  }

  /**
   * Interface to send call-backs to the application when the service is connected.
   */
  public interface OnConnectedListener {
    /**
     * Called by the framework when the service is connected.
     */
    void onConnected();
  }

  /**
   * Constructor required by OMAPI for binding.
   *
   * @param context the context used to bind to the OMAPI service.
   * @param executor of type {@link Executor} which is used to execute the connected listener.
   * @param listener of type {@link OnConnectedListener} which is used to notify connection.
   */
  public SEService(
      @NonNull Context context, @NonNull Executor executor, @NonNull OnConnectedListener listener) {
  }

  /**
   * Returns information relative to the version of OpenMobileAPI.
   *
   * @return Version of OpenMobileAPI. It shall not return null.
   */
  public native @NonNull String getVersion();

  /**
   * Get the set of available readers.
   *
   * <p>Use the Reader object to open sessions and channels, to communicate with the SE.
   *
   * @return an array of zero or more Readers.
   */
  public native @NonNull Reader[] getReaders();

  /**
   * Shutdown all current connections with secure elements.
   */
  public native void shutdown();

  /**
   * Return {@code true} if the library is connected to the service, else return {@code false}.
   *
   * @return {@code true} if connected, {@code false} otherwise
   */
  public native boolean isConnected();
}
