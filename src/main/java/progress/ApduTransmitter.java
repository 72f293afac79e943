/*
 * Splits one ES10 command into numbered STORE DATA blocks and sends them in order through the
 * given transport.
 */
package progress;

import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;

/**
 * Sends one ES10 command to the ISD-R as STORE DATA blocks of at most 255 bytes.
 */
public class ApduTransmitter {
    public static final int MAX_BLOCK = 255;

    /**
     * @return the last block's response data: every block before it is answered with none.
     */
    public String transmit(SecureElementTransport transport, String command) {
        // Rounds the byte count up to whole blocks: a 517-byte command gives (517 + 254) / 255 = 3
        // blocks of 255, 255 and 7 bytes. An empty command gives 0 blocks, sends nothing and
        // returns "".
        int blocks = (command.length() / 2 + MAX_BLOCK - 1) / MAX_BLOCK;
        String response = "";
        for (int block = 0; block < blocks; block++) {
            String data = command.substring(block * MAX_BLOCK * 2, Math.min(command.length(), (block + 1) * MAX_BLOCK * 2));
            // Each answer replaces the previous one, and the first argument is true only for the
            // final block.
            response = transport.transmitApdu(HexCodec.storeDataBlock(block == blocks - 1, block, data));
        }
        return response;
    }
}
