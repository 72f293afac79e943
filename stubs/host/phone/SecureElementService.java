/*
 * Hands each reader's card to SEService and looks it up at every openSession, so a test can
 * replace the card in the table later.
 */
package phone;

import android.os.ServiceSpecificException;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import util.HexUtil;

/**
 * Stand-in for the phone's secure element system service, which the platform
 * android.se.omapi.SEService binds to: no phone is here. Its readers are those of the table, each
 * empty (null) or holding a stand-in eUICC.
 */
public class SecureElementService extends ISecureElementService.Default {
    /** SEService's IO_ERROR and NO_SUCH_ELEMENT_ERROR, which it turns into exceptions. */
    private static final int IO_ERROR = 1;
    private static final int NO_SUCH_ELEMENT_ERROR = 2;

    /** Readers by name (SIM1, SIM2, ...); StartApp.insertCard empties and fills it for each run or test. */
    public static final Map<String, Euicc> readers = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public String[] getReaders() {
        return readers.keySet().toArray(new String[0]);
    }

    @Override
    public ISecureElementReader getReader(String name) {
        return new ISecureElementReader.Default() {
            @Override
            public boolean isSecureElementPresent() {
                return readers.get(name) != null;
            }

            @Override
            public ISecureElementSession openSession() {
                Euicc card = readers.get(name);
                if (card == null) {
                    throw new ServiceSpecificException(IO_ERROR, name + ": no secure element");
                }
                return new CardSession(card);
            }
        };
    }

    private static final class CardSession extends ISecureElementSession.Default {
        private final Euicc card;
        private volatile boolean closed = false;

        CardSession(Euicc card) {
            this.card = card;
        }

        @Override
        public byte[] getAtr() {
            return HexUtil.hexToBytes(card.atr);
        }

        /**
         * Unlike OMAPI, closing a session here leaves its channels open.
         */
        @Override
        public void close() {
            closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        /**
         * Ignores p2 and sends no SELECT, whereas OMAPI puts p2 in the SELECT it issues.
         */
        @Override
        public ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            String applet = HexUtil.bytesToHex(aid);
            if (!card.hasApplet(applet)) {
                throw new ServiceSpecificException(NO_SUCH_ELEMENT_ERROR, "no applet " + applet);
            }
            return new ISecureElementChannel.Default() {
                private volatile boolean channelClosed = false;

                @Override
                public void close() {
                    channelClosed = true;
                }

                @Override
                public boolean isClosed() {
                    return channelClosed;
                }

                @Override
                public byte[] transmit(byte[] command) {
                    return card.transmit(applet, command);
                }
            };
        }
    }
}
