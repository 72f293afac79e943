/*
 * Checks that ICCID encoding pads and swaps, and that decoding undoes it, for both an odd and an
 * even count of digits.
 */
package app.jalderex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import util.HexUtil;

public class CodecTest {

    @Test
    public void iccidIsPaddedAndSwappedBothWays() {
        assertEquals("988842070000000000F1", HexUtil.encodeIccid("8988247000000000001"));
        assertEquals("8988247000000000001", HexUtil.decodeIccid("988842070000000000F1"));
        // The 20-digit ICCID needs no F pad, so it is only swapped.
        assertEquals("98884207000000000021", HexUtil.encodeIccid("89882470000000000012"));
        assertEquals("89882470000000000012", HexUtil.decodeIccid("98884207000000000021"));
    }
}
