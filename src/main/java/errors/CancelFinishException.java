/*
 * Checked exception that carries only a message about the ended download session.
 */
package errors;

/**
 * The download session was cancelled and has ended on the card and on the SM-DP+.
 */
public class CancelFinishException extends Exception {
    public CancelFinishException(String message) {
        super(message);
    }
}
