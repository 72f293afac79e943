/*
 * Holds a busy flag, volatile so that a change made on one thread is seen by the others.
 */
package reader;

public class CardReaderState {
    public volatile boolean busy = false;

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
