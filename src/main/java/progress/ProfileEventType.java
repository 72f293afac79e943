/*
 * Kinds of profile event passed to ProfileEventListener; the only one is a completed install.
 */
package progress;

public enum ProfileEventType {
    DOWNLOAD_PROFILE_INSTALLED
}
