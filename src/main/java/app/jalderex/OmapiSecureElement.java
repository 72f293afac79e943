/*
 * Talks to SIM cards through Android's OMAPI. connectService creates one shared SEService,
 * getSupportedReaders caches the SIM, SIM1 and SIM2 reader names, and transmitApdu or getCplc send
 * commands over a logical channel. transmitInternal runs each exchange under the shared lock and
 * rebuilds reader, session and channel when needed through getReaderByName, openSession and
 * openChannel. After any failure it calls closeChannel, so the next exchange starts from nothing.
 * The service and the reader cache are static and shared by all instances, while reader, session
 * and channel belong to one instance. Reader lookups fail until connectService has run and its
 * callback has fired.
 */
package app.jalderex;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import util.AppLog;
import util.HexUtil;
import util.TaskScheduler;

/**
 * Secure element transport over the Android OMAPI {@link SEService}, limited to the SIM, SIM1 and SIM2 readers.
 */
@SuppressLint("DefaultLocale")
public class OmapiSecureElement extends SecureElementTransport {
    public static final String TAG = "u";

    /**
     * Both fields are static, so every instance shares one SEService and one reader-name cache.
     */
    public static SEService seService = null;
    public static final ArrayList<String> supportedReaders = new ArrayList<>();

    /**
     * Per-instance handles, filled when needed by getReaderByName, openSession and openChannel,
     * and all set back to null together by closeChannel.
     */
    public Reader seReader = null;
    public Session session = null;
    public Channel channel = null;
    /**
     * Rebuilt on each checkReaderPresent call as a space-separated list such as " SIM1(true)
     * SIM2(false)" and quoted in ReaderNotPresentException messages. It is set to Service
     * Disconnect when the service is not connected.
     */
    public String readerStatus = "";
    /**
     * Tasks run directly on the calling thread, with no handoff.
     */
    public final Executor executor = (r -> r.run());

    /**
     * Runs from the SEService connect callback. If no listener is set at that moment, the
     * connection goes unreported, and a listener set later is not called for it.
     */
    private void notifyConnected() {
        if (null != mConnectListener) {
            AppLog.debug(TAG, "connectService callback invoke mConnectedListener onConnected");
            mConnectListener.onConnected();
        }
    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public boolean connectService(Context context) throws ApduChannelException {
        AppLog.debug(TAG, "connectService enter");
        boolean ret = false;

        // The check and the creation run under the shared lock, so concurrent calls are
        // serialized. When the bind check fails and no earlier service exists, this returns false
        // without throwing. Any exception becomes an ApduChannelException carrying the
        // describeException text.
        synchronized (lock) {
            try {
                if (isServiceEnabled(context)) {
                    AppLog.debug(TAG, "connectService bindService after true");
                    // A service that an earlier call bound is shut down before it is replaced.
                    if (seService != null) {
                        closeService();
                    }
                    // The connect callback runs through the inline executor on whatever thread
                    // delivers it, possibly after connectService has returned.
                    seService = new SEService(context, executor, () -> { notifyConnected(); });
                    AppLog.debug(TAG, String.format("connectService leave SEService version:%s", seService.getVersion()));
                }

                // This is true whenever a static SEService object exists, even one left from an
                // earlier call. It does not mean the service has connected yet.
                ret = seService != null;
            } catch (Exception e) {
                String errMsg = String.format("connectService %s", describeException(e));
                AppLog.error(TAG, errMsg);
                throw new ApduChannelException(errMsg);
            }
        }

        return ret;
    }

    public final boolean isServiceEnabled(Context context) {
        // Names the system secure element service by explicit package and class, so the bind
        // result refers only to that component.
        final Intent serviceIntent = new Intent("android.se.omapi.ISecureElementService");
        serviceIntent.setClassName("com.android.se", "com.android.se.SecureElementService");

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public synchronized void onServiceConnected(ComponentName name, IBinder service) {
                AppLog.debug(TAG, "isServiceEnabled onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppLog.debug(TAG, "isServiceEnabled onServiceDisconnected");
            }
        };

        // Binding and then unbinding at once only checks that the system secure element service
        // can be bound. The connection is never kept.
        boolean ret = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        context.unbindService(serviceConnection);
        return ret;
    }

    @Override
    public String getCplc() {
        // The AID is explicit, so transmitInternal first closes any open channel, and closeChannel
        // also drops seReader. Every call therefore repeats the reader lookup.
        try {
            // The channel is closed afterwards, so the next transmitApdu has to reopen it using
            // the default AIDs.
            return transmitInternal("A000000533C000FF860000000427", "80CA000050");
        } finally {
            closeChannel();
        }
    }

    @Override
    public ArrayList<String> getSupportedReaders() throws ApduChannelException {
        AppLog.debug(TAG, String.format("getSupportedReaders enter supportedReaders size:%d", supportedReaders.size()));
        // The reader list is fetched only while the cache is empty and the service is connected.
        // After that the cached list is returned.
        if (supportedReaders.size() == 0 && isServiceConnected()) {
            AppLog.debug(TAG, "getSupportedReaders service is connected");
            realGetSupportedReaders();
            StringBuilder readerStr = new StringBuilder();
            for (int i = 0; i < supportedReaders.size(); ++i) {
                readerStr.append(String.format(" %s", supportedReaders.get(i)));
            }
            AppLog.debug(TAG, String.format("getSupportedReaders supportedReaders(%d):%s", supportedReaders.size(), readerStr));
        }
        AppLog.debug(TAG, String.format("getSupportedReaders leave supportedReaders size:%d", supportedReaders.size()));

        // This is the shared static cache itself, not a copy, so a caller that changes the list
        // changes what every instance sees.
        return supportedReaders;
    }

    /**
     * False before any service exists, after closeService, and until the SEService reports that it
     * has connected.
     */
    public final boolean isServiceConnected () { return seService != null && seService.isConnected();}

    @Override
    public boolean checkReaderPresent()
            throws InterruptedException, ExecutionException, TimeoutException, ApduChannelException, ReaderNotPresentException {
        AppLog.debug(TAG, String.format("readerPresent enter usedReader:%s", mReaderName));
        // Cleared here so the status describes only this lookup.
        readerStatus = "";

        // This returns true without querying the reader when one is already cached or readerName
        // is empty. It does not check that a secure element is present.
        if (seReader == null && !mReaderName.isEmpty()) {
            if (!getReaderByName()) {
                AppLog.error(TAG, String.format("readerPresent mReader:%s failed", seReader));
                throw new ReaderNotPresentException(String.format("readerPresent %s ReaderNotPresentException:%s", mReaderName, readerStatus));
            }
        }

        return true;
    }

    @Override
    public void closeChannel() {
        AppLog.debug(TAG, "closeChannel enter");
        synchronized (lock) {
            try {
                if (channel != null && channel.isOpen()) {
                    AppLog.debug(TAG, "closeChannel invoke TimeoutFunc close before");
                    // Closing is limited to 2000 ms. A timeout or error is logged and swallowed,
                    // and the fields are cleared regardless.
                    TaskScheduler.runWithTimeout(2000, () -> closeLogicalChannel());
                    AppLog.debug(TAG, "closeChannel invoke TimeoutFunc close after");
                }
                // The session is also closed when there was no open channel. If the channel step
                // throws, the catch skips this close, but the fields below are still cleared.
                if (session != null && !session.isClosed()) {
                    session.close();
                }
            } catch (Exception e) {
                AppLog.error(TAG, String.format("closeChannel %s %s", mReaderName, describeException(e)));
                e.printStackTrace();
            }

            // Clearing all three forces the next transmit to look up the reader, session and
            // channel again.
            channel = null;
            session = null;
            seReader = null;
        }
        AppLog.debug(TAG, "closeChannel leave");
    }

    @Override
    public void closeService() {
        AppLog.debug(TAG, "closeService enter");
        // The channel is closed before the service is shut down. The nested lock is fine because
        // synchronized is reentrant.
        closeChannel();
        synchronized (lock) {
            try {
                if (seService != null) {
                    AppLog.debug(TAG, "closeService invoke TimeoutFunc shutdown before");
                    TaskScheduler.runWithTimeout(2000, () -> shutdownSeService());
                    AppLog.debug(TAG, "closeService invoke TimeoutFunc shutdown after");
                }
            } catch (Exception e) {
                AppLog.error(TAG, String.format("closeService %s %s", mReaderName, describeException(e)));
                e.printStackTrace();
            }
            // Cleared even when shutdown failed or timed out, so the next connectService builds a
            // new service instead of trying to close this one again.
            seService = null;
        }
        AppLog.debug(TAG, "closeService leave");
    }

    @Override
    public String transmitApdu(String apdu) {
        // With an empty AID, transmitInternal reuses this instance's open channel, or opens one on
        // the first default AID that yields a channel.
        return transmitInternal("", apdu);
    }

    /**
     * This is static so it can run as a timeout task. It is reached only while seService is
     * non-null.
     */
    public static Object shutdownSeService() {
        seService.shutdown();
        return null;
    }

    /**
     * Instance counterpart of shutdownSeService, passed to runWithTimeout. It runs only after
     * closeChannel has found channel non-null and open.
     */
    private Object closeLogicalChannel() {
        channel.close();
        return null;
    }

    /**
     * @param aid The AID used for channel selection. If blank, each of the default AIDs is tried in turn.
     * @return the response data as a hex string.
     */
    public final String transmitInternal(String aid, String apdu) {
        // Stays empty unless a response arrives; the open-failure path returns this same empty
        // value.
        String responseData = "";

        try {
            // The lock is the static one from SecureElementTransport, so exchanges on all
            // instances, including other readers, run one at a time.
            synchronized (lock) {
                try {
                    //清楚上一次未执行完成的退出指令
                    if (resetPending) {
                        closeChannel();
                        // resetPending is static, so the first instance to transmit after it is
                        // set closes its own channel and clears the flag for all the others.
                        resetPending = false;
                    }

                    // An explicit aid always gets a channel of its own. With a blank aid, an open
                    // channel to one of the default AIDs is reused.
                    if (!aid.isEmpty()) {
                        closeChannel();
                    }
                    // openChannel runs only when a handle is missing or the channel has closed.
                    // After getCplc, for example, all three are null, so the next transmit starts
                    // again from the reader lookup.
                    if ((channel == null || session == null || seReader == null || !channel.isOpen()) && !openChannel(aid)) {
                        AppLog.debug(TAG, String.format("transmitAPDU reader:%s transmit send:%s openChannel failed!", mReaderName, apdu));
                        closeChannel();
                        // No channel could be opened, so an empty string is returned without
                        // throwing.
                        return responseData;
                    }

                    AppLog.debug(TAG, "APDU SEND:" + apdu);
                    byte[] responseBytes = channel.transmit(HexUtil.hexToBytes(apdu));
                    ApduResponse respApdu = new ApduResponse(responseBytes);
                    // The status word is printed as four hex digits, so 0x9000 becomes 9000.
                    String rsp = String.format("%04X", respApdu.getStatusWord());

                    // Data is captured before the status check, but a rejected status throws, so
                    // callers receive data only from accepted responses.
                    responseData = HexUtil.bytesToHex(respApdu.getData());
                    AppLog.debug(TAG, String.format("APDU RESP(%s):%s", rsp, responseData));
                    // Status words 9000 and any 91xx are accepted. For example, 0x9100 passes and
                    // 0x6A82 throws, and the catch below then closes the channel.
                    if (respApdu.getStatusWord() != 0x9000 && respApdu.getSw1() != 0x91) {
                        AppLog.error(TAG, String.format("transmitAPDU apdu:%s resp:sw:%04X", apdu, respApdu.getStatusWord()));
                        throw new ApduChannelException(String.format("transmitAPDU %s Exception, APDU RESP(%s):%s", mReaderName, rsp, responseData));
                    }
                } catch (ExecutionException | IOException | SecurityException | IllegalStateException | NoSuchElementException | ReaderNotPresentException e) {
                    // These types leave after the channel is closed, and the rethrow keeps their
                    // specific types, which sneakyThrow then passes out unchanged.
                    AppLog.error(TAG, String.format("transmitAPDU %s %s", mReaderName, describeException(e)));
                    closeChannel();
                    throw e;
                } catch (ApduChannelException e) {
                    closeChannel();
                    throw e;
                } catch (Exception e) {
                    // Anything else, such as an IllegalArgumentException or NullPointerException,
                    // is wrapped in ApduChannelException after the close.
                    closeChannel();
                    throw new ApduChannelException(String.format("transmitAPDU %s %s", mReaderName, describeException(e)));
                }
            }
        } catch (Throwable t) {
            // Any throwable, including checked ones like IOException or ExecutionException, leaves
            // transmitApdu and getCplc unwrapped even though neither method declares it.
            throw sneakyThrow(t);
        }

        return responseData;
    }

    /**
     * Returns false instead of throwing when the service is down or no SIM reader matches
     * mReaderName, and checkReaderPresent turns that into ReaderNotPresentException. Inside
     * transmitInternal it runs under the shared lock.
     */
    public final boolean getReaderByName() throws InterruptedException, ExecutionException, TimeoutException, ApduChannelException {
        AppLog.debug(TAG, String.format("getReaderByName enter, service:%s usedReader:%s", seService, mReaderName));

        if (!isServiceConnected()) {
            AppLog.debug(TAG, "getReaderByName leave, isConnected is false");
            readerStatus = "Service Disconnect";
            return false;
        }

        // This only fills the shared cache. The loop below filters the reader names itself.
        if (supportedReaders.size() == 0)
            getSupportedReaders();

        // The readers are queried again here, with a 2000 ms limit, even when the cache was just
        // filled.
        Reader[] readers = TaskScheduler.runWithTimeout(2000, () -> getReadersFromService());
        AppLog.debug(TAG, String.format("getReaderByName TimeoutFunc getReaders length:%d", readers.length));

        for (Reader reader: readers) {
            String readerName = reader.getName();
            AppLog.debug(TAG, String.format("getReaderByName usedReader:%s readerName:%s", mReaderName, readerName));
            // Only SIM, SIM1 and SIM2 are considered, matched case-insensitively. Each one seen
            // adds "name(present)" to readerStatus for the not-present exception message. The
            // matching reader is taken even if its element is absent.
            if (readerName.equalsIgnoreCase("SIM") || readerName.equalsIgnoreCase("SIM1") || readerName.equalsIgnoreCase("SIM2")) {
                boolean exist = reader.isSecureElementPresent();
                readerStatus = String.format("%s %s(%b)", readerStatus, readerName, exist);
                //case that SIM1 or SIM2 for phone can be used as a UICC reader
                if (readerName.equalsIgnoreCase(mReaderName)) {
                    // The Reader kept in seReader counts as present for later checkReaderPresent
                    // calls until closeChannel clears it.
                    seReader = reader;
                    AppLog.debug(TAG, String.format("getReaderByName leave success, readerName:%s mReader:%s", readerName, seReader));
                    return true;
                }
            }
        }
        AppLog.debug(TAG, "getReaderByName leave failed");
        return false;
    }

    /**
     * This reads the static service and is called only after isServiceConnected has returned true.
     */
    public static Reader[] getReadersFromService() {
        return seService.getReaders();
    }

    /**
     * Instance helper so the call can be passed to runWithTimeout. It needs the seReader that
     * getReaderByName sets.
     */
    private Session openSession() throws IOException {
        AppLog.debug(TAG, String.format("openChannel TimeoutFunc current ThreadId:%d", Thread.currentThread().getId()));
        return seReader.openSession();
    }

    public final boolean openChannel(String aid)
            throws ExecutionException, IOException, ReaderNotPresentException, ApduChannelException {
        // With an explicit aid, this returns whether a channel opened. With an empty aid, it
        // returns true on the first default AID that opens, returns false when each one gave null,
        // or throws the last error.
        try {
            AppLog.debug(TAG, String.format("openChannel usedReader:%s reader:%s", mReaderName, seReader));
            boolean present = checkReaderPresent();
            AppLog.debug(TAG, String.format("openChannel isReaderPresent:%b", present));
            if (present) {
                if (session == null || session.isClosed()) {
                    AppLog.debug(TAG, String.format("openChannel TimeoutFunc openSession before ThreadId:%d", Thread.currentThread().getId()));
                    // An open session is reused across channels. A new one is opened only when
                    // none exists or the old one has been closed, with a 5000 ms limit.
                    session = TaskScheduler.runWithTimeout(5000, () -> openSession());
                    AppLog.debug(TAG, String.format("openChannel TimeoutFunc openSession after mSession:%s", session));
                }

                byte[] atrBytes = session.getATR();
                // If the session reports no ATR, atr is set to an empty string.
                mAtr = atrBytes == null ? "" : HexUtil.bytesToHex(atrBytes);

                if (!aid.isEmpty()) {
                    // An explicit AID is tried once, with no fallback to the default AIDs.
                    channel = session.openLogicalChannel(HexUtil.hexToBytes(aid));
                    AppLog.debug(TAG, String.format("openChannel aid:%s channel: %s", aid, channel));
                    return channel != null;
                }

                // No AID given: try each default AID until one opens a channel
                Exception lastError = null;
                // Default AIDs are tried in order and the first non-null channel wins. Failures
                // are only remembered, and just the last one is rethrown if no AID opened a
                // channel.
                for (String defaultAid : aids) {
                    try {
                        AppLog.debug(TAG, String.format("openChannel Select AID: %s ATR: %s", defaultAid, mAtr));
                        channel = session.openLogicalChannel(HexUtil.hexToBytes(defaultAid));
                        AppLog.debug(TAG, String.format("openChannel aid:%s channel: %s", defaultAid, channel));
                        if (channel != null) {
                            return true;
                        }
                    } catch (Exception e) {
                        lastError = e;
                        AppLog.error(TAG, String.format("openChannel Exception, aidStr:%s exception:%s", defaultAid, e.getMessage()));
                    }
                }

                // If lastError is not one of the exception types rethrown below, the outer catch
                // wraps it in an ApduChannelException.
                if (lastError != null) {
                    AppLog.error(TAG, String.format("openChannel throw %s:%s", lastError.getClass().getSimpleName(), lastError.getMessage()));
                    throw lastError;
                }
            }

            AppLog.error(TAG, String.format("openChannel failed, usedReader:%s reader:%s", mReaderName, seReader));
            if (!aid.isEmpty()) {
                throw new ApduChannelException(String.format("openChannel %s Exception, channel is NULL", mReaderName));
            }
            return false;
        } catch (ExecutionException | IOException | SecurityException | IllegalStateException | NoSuchElementException | ReaderNotPresentException e) {
            // The listed types pass through unchanged. TimeoutException and InterruptedException
            // from the lookup or session timeouts fall to the next catch and are wrapped.
            throw e;
        } catch (Exception e) {
            throw new ApduChannelException(String.format("openChannel %s %s", mReaderName, describeException(e)));
        }
    }

    /**
     * Keeps only SIM, SIM1 and SIM2 names, in service order: readers SIM1, eSE1 and SIM2 leave the
     * cache as SIM1 and SIM2. Callers check isServiceConnected first because getReadersFromService
     * reads the static service.
     */
    public final void realGetSupportedReaders() throws ApduChannelException {
        AppLog.debug(TAG, "realGetSupportedReaders enter");
        synchronized (lock) {
            // The cache is cleared first. If the query throws, the list stays empty and the next
            // getSupportedReaders call queries again.
            supportedReaders.clear();

            try {
                Reader[] readers;
                AppLog.debug(TAG, "realGetSupportedReaders TimeoutFunc getReaders before");
                // The reader query is limited to 2000 ms. A timeout surfaces as an
                // ApduChannelException.
                readers = TaskScheduler.runWithTimeout(2000, () -> getReadersFromService());
                AppLog.debug(TAG, "realGetSupportedReaders TimeoutFunc getReaders after");
                // A null reader array leaves the cache empty without an error, so the next
                // getSupportedReaders call queries again.
                if (null != readers) {
                    AppLog.debug(TAG, String.format("realGetSupportedReaders readers length:%d", readers.length));

                    for (Reader reader : readers) {
                        String readerName = reader.getName();
                        boolean isSePresent = reader.isSecureElementPresent();
                        AppLog.debug(TAG, String.format("realGetSupportedReaders readerName:%s - %b", readerName, isSePresent));

                        //case that SIM1 or SIM2 for phone can be used as a UICC reader
                        if (readerName.equalsIgnoreCase("SIM") || readerName.equalsIgnoreCase("SIM1") ||
                                readerName.equalsIgnoreCase("SIM2")) {
                            // A reader is listed whether or not its secure element is present.
                            supportedReaders.add(readerName);
                        }
                    }
                }
            } catch (Exception e) {
                throw new ApduChannelException(String.format("realGetSupportedReaders %s", describeException(e)));
            }
        }

        AppLog.debug(TAG, "realGetSupportedReaders leave");
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as it is. The compiler
        // infers T as RuntimeException at the call site, so no throws clause is needed there. The
        // declared return type only lets callers write throw for flow analysis; the method never
        // returns.
        throw (T) thrown;
    }
}
