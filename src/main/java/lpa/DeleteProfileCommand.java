/*
 * Asks the card to delete the profile whose ICCID is given already in card order, and returns the
 * card's result code through the shared send helper.
 */
package lpa;

import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import progress.ApduTransmitter;

/**
 * ES10c DeleteProfile.
 */
public class DeleteProfileCommand extends ProfileStateCommand {
    public DeleteProfileCommand(String encodedIccid, ApduTransmitter transmitter, SecureElementTransport transport) {
        super(encodedIccid, transmitter, transport);
    }

    /**
     * @return the card's result: 0 ok, 1 ICCID not found, 2 profile enabled.
     */
    public int execute() {
        // Unlike enable and disable, the ICCID element is sent on its own, with no A0 wrapper and
        // no trailing flag element.
        return send("BF33", HexCodec.tlv("5A", encodedIccid));
    }
}
