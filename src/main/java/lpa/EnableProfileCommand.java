/*
 * Asks the card to enable the profile whose ICCID is given already in card order, and returns the
 * card's result code through the shared send helper.
 */
package lpa;

import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import progress.ApduTransmitter;

/**
 * ES10c EnableProfile with the refresh flag set.
 */
public class EnableProfileCommand extends ProfileStateCommand {
    public EnableProfileCommand(String encodedIccid, ApduTransmitter transmitter, SecureElementTransport transport) {
        super(encodedIccid, transmitter, transport);
    }

    /**
     * @return the card's result: 0 ok, 1 ICCID not found, 2 profile not disabled.
     */
    public int execute() {
        // Same shape as DisableProfileCommand's request except for the BF31 tag, which send also
        // uses to find the result in the answer.
        return send("BF31", HexCodec.tlv("A0", HexCodec.tlv("5A", encodedIccid)) + "8101FF");
    }
}
