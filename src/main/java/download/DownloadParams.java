/*
 * Bundles the caller's side of a download: the confirmation code that the install step checks, and
 * the listener that is told about profile events.
 */
package download;

import progress.ProfileEventListener;

public class DownloadParams {
    public final String confirmationCode;
    public final ProfileEventListener eventListener;

    /**
     * @param confirmationCode the code the end user entered, or "" when there is none.
     */
    public DownloadParams(String confirmationCode, ProfileEventListener eventListener) {
        this.confirmationCode = confirmationCode;
        this.eventListener = eventListener;
    }
}
