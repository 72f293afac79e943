/*
 * Forwards each notification the card holds to the SM-DP+ address stored in it, and removes the
 * notification from the card only after that server has accepted it. processPending lists the
 * notifications, then for each one retrieves it, posts it with Es9PlusClient and, on success, asks
 * the card to remove it. While the busy flag is set by a running job, the whole pass does nothing.
 * A network failure is logged for its own notification, and the later ones are still tried.
 */
package lpa;

import java.io.IOException;
import java.util.Map;

import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import profile.ProfileStore;
import progress.ApduTransmitter;
import util.AppLog;

/**
 * The card's pending notifications, sent to the SM-DP+ that each one names.
 */
public class NotificationQueue {
    private static final String TAG = "NotificationQueue";

    private final SecureElementTransport transport;
    private final ProfileStore profileStore;
    private final ApduTransmitter transmitter = new ApduTransmitter();
    /**
     * volatile so that a value set from a job's thread is seen by the thread that calls
     * processPending.
     */
    private volatile boolean busy = false;

    public NotificationQueue(SecureElementTransport transport, ProfileStore profileStore) {
        this.transport = transport;
        this.profileStore = profileStore;
    }

    /**
     * While busy, a job holds the card and processPending does nothing.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Each notification leaves the card once its SM-DP+ has taken it; one that fails stays there.
     */
    public void processPending() {
        if (busy) {
            return;
        }
        // No list under BF28 then A0 means nothing is pending, and the pass ends without further
        // card traffic.
        String list = HexCodec.find(transmitter.transmit(transport, "BF2800"), "BF28", "A0");
        if (list == null) {
            return;
        }
        for (HexCodec.Tlv metadata : HexCodec.parse(list)) {
            // The sequence number is rebuilt as a tag 80 element, the form that both the retrieve
            // request and the remove request take.
            String seq = HexCodec.tlv("80", HexCodec.find(metadata.value, "80"));
            // The SM-DP+ address is held as UTF-8 text under 0C in each notification's metadata.
            String address = ProfileListCommand.text(HexCodec.find(metadata.value, "0C"));
            String retrieved = transmitter.transmit(transport, HexCodec.tlv("BF2B", HexCodec.tlv("A0", seq)));
            String pending = HexCodec.find(retrieved, "BF2B", "A0");
            try {
                // A null answer means the server reported a failure, so no remove is sent and the
                // notification stays on the card for a later pass.
                if (Es9PlusClient.call(address, "handleNotification", Map.of("pendingNotification", Es9PlusClient.base64(pending))) != null) {
                    transmitter.transmit(transport, HexCodec.tlv("BF30", seq));
                }
            } catch (IOException e) {
                AppLog.error(TAG, String.format("handleNotification %s %s", address, e));
            }
        }
    }
}
