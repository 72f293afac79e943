/*
 * Reads the card's BF22 answer and turns four of its elements into strings keyed by name: three
 * three-byte versions written with dots and one memory size written in decimal. Each call builds a
 * fresh map.
 */
package lpa;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import app.jalderex.ApduChannelException;
import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import progress.ApduTransmitter;
import util.HexUtil;

/**
 * ES10b GetEUICCInfo2: versions dotted ("2.2.0") and the free non-volatile memory in decimal.
 */
public class GetEuiccInfoCommand {
    private final ApduTransmitter transmitter;
    private final SecureElementTransport transport;

    public GetEuiccInfoCommand(ApduTransmitter transmitter, SecureElementTransport transport) {
        this.transmitter = transmitter;
        this.transport = transport;
    }

    public Map<String, String> execute() throws ApduChannelException {
        String info = HexCodec.find(transmitter.transmit(transport, "BF2200"), "BF22");
        Map<String, String> result = new HashMap<>();
        result.put("profileVersion", version(HexCodec.find(info, "81")));
        result.put("svn", version(HexCodec.find(info, "82")));
        result.put("euiccFirmwareVer", version(HexCodec.find(info, "83")));
        // The value found under 84 then 82 is read as an unsigned big-endian number, so "0100"
        // gives "256" and "FF" gives "255", not -1.
        result.put("freeNvMemory", new BigInteger(1, HexUtil.hexToBytes(HexCodec.find(info, "84", "82"))).toString());
        return result;
    }

    private static String version(String hex) {
        byte[] parts = HexUtil.hexToBytes(hex);
        // Only the first three bytes are used, each masked with 0xFF so that bytes from 0x80 print
        // as 128 to 255 rather than negative: "020200" gives "2.2.0".
        return String.format("%d.%d.%d", parts[0] & 0xFF, parts[1] & 0xFF, parts[2] & 0xFF);
    }
}
