/*
 * Base for the enable, disable and delete requests: each subclass picks the tag and the value, and
 * send builds the request, transmits it in blocks and reads back the numeric result.
 */
package lpa;

import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import progress.ApduTransmitter;

/**
 * What enable, disable and delete share: one ES10c request about an ICCID, answered with a result
 * code under tag 80.
 */
abstract class ProfileStateCommand {
    /**
     * Expected already in card order, as HexUtil.encodeIccid gives it, and sent unchanged.
     */
    protected final String encodedIccid;
    private final ApduTransmitter transmitter;
    private final SecureElementTransport transport;

    ProfileStateCommand(String encodedIccid, ApduTransmitter transmitter, SecureElementTransport transport) {
        this.encodedIccid = encodedIccid;
        this.transmitter = transmitter;
        this.transport = transport;
    }

    protected int send(String tag, String value) {
        String response = transmitter.transmit(transport, HexCodec.tlv(tag, value));
        // The hex under the request's own tag then 80 is parsed as a number: "00" gives 0 and "02"
        // gives 2.
        return Integer.parseInt(HexCodec.find(response, tag, "80"), 16);
    }
}
