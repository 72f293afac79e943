/*
 * Checked exception holding only a message; the transports use it to wrap lower-level card and
 * service failures.
 */
package app.jalderex;

/**
 * The secure element channel failed: a status word other than 9000 or 91xx, or a channel that
 * could not be opened.
 */
public class ApduChannelException extends Exception {
    public ApduChannelException(String message) {
        super(message);
    }
}
