/*
 * Holds a copy of a response APDU of at least two bytes. The last two bytes are the status bytes
 * SW1 and SW2, and all bytes before them are data. For bytes 01 90 00, getData gives 01 and
 * getStatusWord gives 0x9000.
 */
package app.jalderex;

import java.util.Arrays;

public class ApduResponse {

    public byte[] bytes = null;

    public ApduResponse(byte[] respApdu) {
        if (respApdu.length < 2) {
            throw new IllegalArgumentException("APDU must be at least 2 bytes!");
        }
        bytes = respApdu.clone();
    }

    public byte[] getData() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public int getStatusWord() {
        return (getSw1() << 8) | getSw2();
    }

    public int getSw1() {
        return bytes[bytes.length - 2] & 0xff;
    }
    public int getSw2() {

        return bytes[bytes.length - 1] & 0xff;
    }
}
