package app.jalderex;

/**
 * The named reader is not among the secure element service's readers.
 */
public class ReaderNotPresentException extends Exception {
    public ReaderNotPresentException(String message) {
        super(message);
    }
}
