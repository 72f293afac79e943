/*
 * Asks the card to disable the profile whose ICCID is given already in card order, and returns the
 * card's result code through the shared send helper.
 */
package lpa;

import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import progress.ApduTransmitter;

/**
 * ES10c DisableProfile with the refresh flag set.
 */
public class DisableProfileCommand extends ProfileStateCommand {
    public DisableProfileCommand(String encodedIccid, ApduTransmitter transmitter, SecureElementTransport transport) {
        super(encodedIccid, transmitter, transport);
    }

    /**
     * @return the card's result: 0 ok, 1 ICCID not found, 2 profile not enabled.
     */
    public int execute() {
        // The ICCID element goes inside A0 and the fixed 8101FF element follows it; send then
        // reads the result from the answer under the same BF32 tag.
        return send("BF32", HexCodec.tlv("A0", HexCodec.tlv("5A", encodedIccid)) + "8101FF");
    }
}
