/*
 * Reads the card's EID by sending GetEID through the block transmitter and keeping only the EID's
 * hex digits from the answer.
 */
package lpa;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import app.jalderex.ApduChannelException;
import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import app.jalderex.ReaderNotPresentException;
import progress.ApduTransmitter;

/**
 * ES10c GetEID: the card answers BF3E 12 5A10 with the 16 bytes of the EID.
 */
public class GetEidCommand {
    private final ApduTransmitter transmitter;
    private final SecureElementTransport transport;

    public GetEidCommand(ApduTransmitter transmitter, SecureElementTransport transport) {
        this.transmitter = transmitter;
        this.transport = transport;
    }

    // The transport rethrows its channel failures undeclared; these are the ones they can be.
    public String execute() throws ApduChannelException, ExecutionException, IOException, ReaderNotPresentException {
        // find follows BF3E then 5A, so from BF3E125A10 followed by the EID it returns just the
        // EID's 32 hex digits.
        return HexCodec.find(transmitter.transmit(transport, "BF3E035C015A"), "BF3E", "5A");
    }
}
