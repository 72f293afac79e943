/*
 * Converts between hex strings and bytes, and between ICCID digits and the nibble-swapped form
 * that the card stores.
 */
package util;

public class HexUtil {
    public static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte, so a trailing odd digit is dropped: "0A0B" gives {0x0A,
        // 0x0B}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase digits, and a negative byte such as -1 prints as FF.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * The ICCID as the card holds it: padded with F to an even count of digits, then the two
     * digits of each pair swapped. "8988247000000000001" gives "988842070000000000F1".
     */
    public static String encodeIccid(String iccid) {
        return swapNibbles(iccid.length() % 2 == 0 ? iccid : iccid + "F");
    }

    public static String decodeIccid(String encoded) {
        // Every F is removed after the swap, which strips the pad of an odd-length ICCID;
        // "98884207000000000021" gives "89882470000000000012", with nothing to remove.
        return swapNibbles(encoded).replace("F", "");
    }

    private static String swapNibbles(String digits) {
        StringBuilder swapped = new StringBuilder();
        // Only whole pairs are swapped, so an odd final digit would be dropped; encodeIccid pads
        // first to avoid that.
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            swapped.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        return swapped.toString();
    }
}
