/*
 * Callback told of a profile event, together with the ICCID that the event concerns.
 */
package progress;

public interface ProfileEventListener {
    void onEvent(ProfileEventType type, String iccid);
}
