/*
 * Builds and reads BER-TLV held as hex strings, two characters per byte. tlv nests a value under a
 * tag and length, storeDataBlock puts a STORE DATA header around finished data, and buildApdu
 * combines the two. On the way back, parse splits one level using tagEnd, and find walks nested
 * levels by calling first, which parses each value again.
 */
package app.jalderex;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV in hex strings, and the STORE DATA commands that carry ES10 requests to the ISD-R.
 */
public class HexCodec {

    /**
     * One TLV: its tag, its value and its whole encoding, all hex.
     */
    public static final class Tlv {
        public final String tag;
        public final String value;
        public final String encoded;

        Tlv(String tag, String value, String encoded) {
            this.tag = tag;
            this.value = value;
            this.encoded = encoded;
        }
    }

    /**
     * The one-block STORE DATA of GetProfilesInfo for the encoded ICCID payload, asking for the
     * profile state (tag 9F70) alone.
     */
    public static String buildApdu(String payload) {
        // For a 10-byte payload, 5A gives 12 bytes, A0 gives 14, and 5C029F70 adds 4, so BF2D
        // holds 18 bytes (length 12) and the command is 80E2 91 00 15 followed by the 21 data
        // bytes.
        return storeDataBlock(true, 0, tlv("BF2D", tlv("A0", tlv("5A", payload)) + tlv("5C", "9F70")));
    }

    /**
     * One STORE DATA block: P1 11 while more blocks follow and 91 on the last, P2 the block number.
     */
    public static String storeDataBlock(boolean last, int block, String data) {
        // Lc is data.length()/2 written as two hex digits, so 21 bytes of data become Lc 15.
        return String.format("80E2%s%02X%02X%s", last ? "91" : "11", block, data.length() / 2, data);
    }

    public static String tlv(String tag, String value) {
        int length = value.length() / 2;
        String encodedLength;
        // Short form below 128 bytes, then 81 with one length byte, then 82 with two: 100 bytes
        // gives 64, 200 gives 81C8 and 300 gives 82012C.
        if (length < 0x80) {
            encodedLength = String.format("%02X", length);
        } else if (length < 0x100) {
            encodedLength = String.format("81%02X", length);
        } else {
            encodedLength = String.format("82%04X", length);
        }
        return tag + encodedLength + value;
    }

    /**
     * The TLVs that follow each other in hex, one level deep.
     */
    public static List<Tlv> parse(String hex) {
        List<Tlv> items = new ArrayList<>();
        int pos = 0;
        // A tag byte and a length byte must still remain, so a shorter tail is ignored. A length
        // that runs past the end throws StringIndexOutOfBoundsException from substring.
        while (pos + 4 <= hex.length()) {
            int start = pos;
            pos = tagEnd(hex, pos);
            String tag = hex.substring(start, pos);
            int length = Integer.parseInt(hex.substring(pos, pos + 2), 16);
            pos += 2;
            // In long form the low seven bits count the length bytes that follow, so 82 followed
            // by 0100 reads two bytes and gives 256.
            if (length > 0x80) {
                int count = (length & 0x7F) * 2;
                length = Integer.parseInt(hex.substring(pos, pos + count), 16);
                pos += count;
            }
            int end = pos + 2 * length;
            items.add(new Tlv(tag, hex.substring(pos, end), hex.substring(start, end)));
            pos = end;
        }
        return items;
    }

    /**
     * Where the tag that starts at pos ends: a tag whose low five bits are all set goes on while its
     * next bytes have bit 8 set.
     */
    public static int tagEnd(String hex, int pos) {
        // For 9F70, 9F has the low five bits set and 70 lacks bit 8, so the tag is four hex
        // characters. 9F8101 runs to six because 81 has bit 8 set.
        int end = pos + 2;
        if ((Integer.parseInt(hex.substring(pos, end), 16) & 0x1F) == 0x1F) {
            while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) != 0) {
                end += 2;
            }
            end += 2;
        }
        return end;
    }

    /**
     * The value found by following the tags from the outside in, each the first child with that
     * tag, or null where one is missing.
     */
    public static String find(String hex, String... path) {
        // An empty path returns hex unchanged. Each step parses only the previous match's value,
        // so a tag is never looked for deeper than its own level.
        String value = hex;
        for (String tag : path) {
            Tlv child = first(value, tag);
            if (child == null) {
                return null;
            }
            value = child.value;
        }
        return value;
    }

    public static Tlv first(String hex, String tag) {
        for (Tlv item : parse(hex)) {
            if (item.tag.equalsIgnoreCase(tag)) {
                return item;
            }
        }
        return null;
    }
}
