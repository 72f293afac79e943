/*
 * Checks rules shared by both transports: which status words pass and which close the channel,
 * reading the CPLC while an ISD-R channel is open, and the splitting of long commands into STORE
 * DATA blocks and transmitFirst. recorder logs each APDU into sent and answers from a list.
 * insertCardAnswering puts into SIM1 a card that answers from a queue.
 */
package app.jalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Dart;
import phone.Euicc;
import phone.SecureElementService;
import phone.StartApp;
import progress.ApduTransmitter;
import util.HexUtil;

@RunWith(RobolectricTestRunner.class)
public class TransportRulesTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> sent = new ArrayList<>();

    /** A transport that records what it is asked to send and answers from a list. */
    private SecureElementTransport recorder(String... answers) {
        return new OmapiSecureElement() {
            @Override
            public String transmitApdu(String apdu) {
                sent.add(apdu);
                // The n-th APDU gets the n-th answer, so sending more APDUs than there are answers
                // ends in an index error.
                return answers[sent.size() - 1];
            }
        };
    }

    /** Puts in SIM1 a card that answers each APDU with the next of the given answers. */
    private static void insertCardAnswering(String... answers) {
        List<String> queue = new ArrayList<>(List.of(answers));
        SecureElementService.readers.put("SIM1", new Euicc(StartApp.EID, StartApp.SCID) {
            @Override
            public synchronized byte[] transmit(String aid, byte[] command) {
                // Answers are removed in order whatever the command, so each APDU uses up one
                // scripted answer.
                return HexUtil.hexToBytes(queue.remove(0));
            }
        });
    }

    private static void assertStatusWordRule(SecureElementTransport transport, Supplier<Object> channel) {
        // The three answers carry the same data with different trailing status words: the first
        // two pass and the third must throw.
        insertCardAnswering("0A0B9000", "0A0B9101", "0A0B6A82");
        transport.setReaderName("SIM1");

        assertEquals("0A0B", transport.transmitApdu("80E2910003BF2000"));
        assertEquals("0A0B", transport.transmitApdu("80E2910003BF2000"));
        assertThrows(ApduChannelException.class, () -> transport.transmitApdu("80E2910003BF2000"));
        // After the failing status, the transport must have dropped its channel.
        assertNull(channel.get());
    }

    private static OmapiTransport connectSimalliance(MainActivity activity) throws Exception {
        OmapiTransport simalliance = new OmapiTransport();
        simalliance.connectService(activity);
        // Binding to the service is asynchronous, so the test waits until the SIMalliance service
        // reports that it is connected.
        Dart.await("the SIMalliance service", simalliance::isServiceConnected);
        return simalliance;
    }

    @Test
    public void bothTransportsPass9000And91xxAndCloseTheChannelOnAnyOtherStatus() throws Exception {
        StartApp.insertCard();
        MainActivity activity = StartApp.start();
        OmapiSecureElement omapi = new OmapiSecureElement();
        assertStatusWordRule(omapi, () -> omapi.channel);

        OmapiTransport simalliance = connectSimalliance(activity);
        assertStatusWordRule(simalliance, () -> simalliance.mChannel);
    }

    @Test
    public void bothTransportsAskTheIsdForTheCplcWhileAnIsdRChannelIsOpen() throws Exception {
        StartApp.insertCard();
        MainActivity activity = StartApp.start();

        for (SecureElementTransport transport : List.of(new OmapiSecureElement(), connectSimalliance(activity))) {
            transport.setReaderName("SIM1");
            // The GetEID exchange leaves an ISD-R channel open, and getCplc, asked while it is
            // open, must still return the card's SCID.
            assertEquals("BF3E125A10" + StartApp.EID, transport.transmitApdu("80E2910006BF3E035C015A"));
            assertEquals(StartApp.SCID, transport.getCplc());
        }
    }

    @Test
    public void aCommandOver255BytesGoesInNumberedBlocks() {
        // 2 + 1 + 2 + 512 = 517 bytes, so the transmitter sends two full blocks of 255 bytes and a
        // last one of 7.
        String command = "BF36" + "82" + "0200" + "AB".repeat(0x200);

        String response = new ApduTransmitter().transmit(recorder("", "", "BF37009000"), command);

        assertEquals(3, sent.size());
        assertEquals("80E21100FF" + command.substring(0, 510), sent.get(0));
        assertEquals("80E21101FF" + command.substring(510, 1020), sent.get(1));
        // The last block has its own header, with 07 as its length, and its answer is the one that
        // transmit returns.
        assertEquals("80E2910207" + command.substring(1020), sent.get(2));
        assertEquals("BF37009000", response);
    }

    @Test
    public void transmitFirstAnswersTheFirstNonEmptyResponse() {
        // The second answer is the first non-empty one, so the third command is never sent and
        // sent holds only "01" and "02".
        assertEquals("9F70", recorder("", "9F70", "5A").transmitFirst(List.of("01", "02", "03")));
        assertEquals(List.of("01", "02"), sent);

        sent.clear();
        // When every answer is empty, transmitFirst returns the empty string.
        assertEquals("", recorder("", "").transmitFirst(List.of("01", "02")));
    }
}
