/*
 * Sends hex APDU commands to a SIM through the Open Mobile API and returns the response data as
 * hex. connectService creates the shared SEService, and notifyConnected reports when it connects.
 * After that, sendApdu finds the reader named by mReaderName among readers called SIM, SIM1 or
 * SIM2, opens a session and a logical channel, transmits the command and checks the status word.
 * The service and the reader-name list are static and shared by all instances, while reader,
 * session and channel belong to each instance. sendApdu and the connect, close and refresh methods
 * hold SecureElementTransport.lock, and Java monitors are reentrant, so their nested closeChannel
 * and closeService calls do not block.
 */
package app.jalderex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

import util.AppLog;
import util.HexUtil;
import util.TaskScheduler;

public class OmapiTransport extends SecureElementTransport {

    public static final String logTag = "b0";
    // 可用Reader列表
    public static final ArrayList<String> supportedReaders = new ArrayList<>();
    /**
     * Reader matched by findUsedReader. While it is null, checkReaderPresent looks it up again by
     * mReaderName. closeChannel clears it together with the session and channel.
     */
    public Reader mReader = null;
    public Session mSession = null;
    public Channel mChannel = null;
    /**
     * Static, so one service is shared by all instances. connectService replaces it, and
     * closeService shuts it down and sets it to null.
     */
    public static SEService seService = null;
    /**
     * checkReaderPresent resets it, and findUsedReader then fills it from the readers it walks,
     * for example " SIM1(true) SIM2(false)", or sets it to "Service Disconnect". It becomes part
     * of the ReaderNotPresentException message.
     */
    public String mStatusReaderPresent = "";

    /**
     * Because an AID is given, sendApdu closes any open channel and opens one to that AID. The
     * result is the response data without the status word, or "" when no channel opens.
     */
    @Override
    public String getCplc() {
        String result;
        try {
            String GET_CPLC = "80CA000050";
            String ISD = "A000000533C000FF860000000427";

            // The finally clause closes the channel even on failure. sendApdu reuses an open
            // channel when no AID is given, so leaving the ISD channel open would send later
            // transmitApdu commands to it.
            result = sendApdu(ISD, GET_CPLC);
        } finally {
            closeChannel();
        }
        return result;
    }

    /**
     * Fills the static list only while it is empty and the service is connected, so a disconnected
     * service yields an empty list. The shared list itself is returned, so a later refresh changes
     * what the caller holds.
     */
    @Override
    public ArrayList<String> getSupportedReaders() throws ApduChannelException {
        AppLog.debug(logTag, String.format("getSupportedReaders enter supportedReaders size:%d", supportedReaders.size()));
        if (supportedReaders.size() == 0) {
            if (isServiceConnected()) {
                AppLog.debug(logTag, "getSupportedReaders service is connected");
                refreshSupportedReaders();

                StringBuilder sbReaders = new StringBuilder();
                for (int idx = 0; idx < supportedReaders.size(); idx++) {
                    sbReaders.append(String.format(" %s", supportedReaders.get(idx)));
                }
                AppLog.debug(logTag, String.format("getSupportedReaders supportedReaders(%d):%s",supportedReaders.size(), sbReaders));
            }
        }
        AppLog.debug(logTag, String.format("getSupportedReaders leave supportedReaders size:%d", supportedReaders.size()));
        return supportedReaders;
    }

    /**
     * Never returns false: it either throws or returns true. A lookup happens only when no reader
     * is cached and mReaderName is not empty. Otherwise it returns true without querying the
     * service.
     */
    @Override
    public boolean checkReaderPresent() throws InterruptedException, ExecutionException, TimeoutException, ApduChannelException, ReaderNotPresentException {
        AppLog.debug(logTag, String.format("readerPresent enter usedReader:%s", mReaderName));
        mStatusReaderPresent = "";
        if(mReader == null && mReaderName.isEmpty() == false) {
            if(findUsedReader() == false) {
                AppLog.error(logTag, String.format("readerPresent mReader:%s failed", mReader));
                throw new ReaderNotPresentException(String.format("readerPresent %s ReaderNotPresentException:%s", mReaderName, mStatusReaderPresent));
            }
        }
        return true;
    }

    /**
     * The empty AID lets sendApdu reuse an open channel, or open a new one by trying the default
     * AIDs in turn.
     */
    @Override
    public String transmitApdu(String apdu) {
        return sendApdu("", apdu);
    }

    @Override
    public void closeChannel() {
        // sendApdu calls this while it already holds the lock. Java monitors are reentrant, so the
        // call does not block.
        AppLog.debug(logTag, "closeChannel enter");
        // Fields are nulled even if close throws or runs past its limit, so the next sendApdu
        // opens afresh. The channel and then the session are closed; the reader reference is
        // simply dropped.
        synchronized (SecureElementTransport.lock) {
            try {
                // Closing the channel is limited to 2 seconds. Closing the session has no time
                // limit.
                if (mChannel != null && !mChannel.isClosed()) {
                    AppLog.debug(logTag, "closeChannel invoke TimeoutFunc close before");
                    TaskScheduler.runWithTimeout(2000L, () -> closeLogicalChannel());
                    AppLog.debug(logTag, "closeChannel invoke TimeoutFunc close after");
                }
                if (mSession != null && !mSession.isClosed()) {
                    mSession.close();
                }
            } catch (Exception ex) {
                AppLog.error(logTag, String.format("closeChannel %s %s", mReaderName, describeException(ex)));
                ex.printStackTrace();
            }
            mChannel = null;
            mSession = null;
            mReader = null;
        }
        AppLog.debug(logTag, "closeChannel leave");
    }

    /**
     * The channel and session are closed before the service they came from is shut down. Shutdown
     * runs with a 2 second limit, and seService becomes null even if it fails. The static
     * reader-name list is left as it is.
     */
    @Override
    public void closeService() {
        AppLog.debug(logTag, "closeService enter");
        closeChannel();
        synchronized (SecureElementTransport.lock)
        {
            try {
                if (seService != null) {
                    AppLog.debug(logTag, "closeService invoke TimeoutFunc shutdown before");
                    TaskScheduler.runWithTimeout(2000L, () -> shutdownService());
                    AppLog.debug(logTag, "closeService invoke TimeoutFunc shutdown after");
                }
            } catch (Exception ex) {
                AppLog.error(logTag, String.format("closeService %s %s", mReaderName, describeException(ex)));
                ex.printStackTrace();
            }
            seService = null;
        }
        AppLog.debug(logTag, "closeService leave");
    }

    /**
     * Returns true once an SEService object exists, not once it is connected; the connection is
     * reported later through notifyConnected. If the availability test fails, the result still
     * reflects any service kept from an earlier call. Any exception, including one from the test
     * bind, is rethrown as ApduChannelException.
     */
    @Override
    public boolean connectService(Context context) throws ApduChannelException {
        AppLog.debug(logTag, "connectService enter");
        synchronized (SecureElementTransport.lock) {
            try {
                if (isServiceAvailable(context)) {
                    AppLog.debug(logTag, "connectService bindService after true");
                    // A service that an earlier call bound is shut down before it is replaced.
                    if (seService != null) {
                        closeService();
                    }
                    seService = new SEService(context, (service) -> {
                        notifyConnected(service);
                    });
                    AppLog.debug(logTag, String.format("connectService leave SEService version:%s", seService.getVersion()));
                }
            } catch (Exception ex) {
                String resultMsg = String.format("connectService %s", describeException(ex));
                AppLog.error(logTag, resultMsg);
                throw new ApduChannelException(resultMsg);
            }
            return seService != null;
        }
    }

    public OmapiTransport() { }

    /**
     * Forwards the connection event to mConnectListener. With no listener set, the event is
     * dropped.
     */
    private void notifyConnected(SEService service) {
        if (mConnectListener != null) {
            AppLog.debug(logTag, "connectService callback invoke mConnectedListener onConnected");
            mConnectListener.onConnected();
        }
    }

    /**
     * Returns null so that runWithTimeout can run it as a task that yields a value. It reads the
     * static seService, and closeService checks that for null before calling it.
     */
    public static Object shutdownService() {
        seService.shutdown();
        return null;
    }

    /**
     * Reads the static service. getSupportedReaders reaches it only after isServiceConnected
     * returns true, and findUsedReader does the same.
     */
    public static Reader[] getSeReaders() {
        return seService.getReaders();
    }

    private Object closeLogicalChannel() {
        mChannel.close();
        return null;
    }

    /**
     * The list is cleared first, so a timeout or error leaves it empty or partly filled when the
     * ApduChannelException is thrown. Names match SIM, SIM1 or SIM2 ignoring case, and presence is
     * only logged. For example, readers SIM1, EXTRA and sim2 give the list SIM1, sim2 whether or
     * not a card is present.
     */
    public final void refreshSupportedReaders() throws ApduChannelException {
        AppLog.debug(logTag, "realGetSupportedReaders enter");
        synchronized (SecureElementTransport.lock) {
            supportedReaders.clear();
            String readerName;
            Reader[] readers;
            try {
                AppLog.debug(logTag, "realGetSupportedReaders TimeoutFunc getReaders before");
                readers = TaskScheduler.runWithTimeout(2000L, () -> getSeReaders());
                AppLog.debug(logTag, "realGetSupportedReaders TimeoutFunc getReaders after");
                if (readers != null) {
                    AppLog.debug(logTag, String.format("realGetSupportedReaders readers length:%d", readers.length));
                    for (Reader reader : readers) {
                        readerName = reader.getName();
                        boolean isReaderPresent = reader.isSecureElementPresent();
                        AppLog.debug(logTag, String.format("realGetSupportedReaders readerName:%s - %b", readerName, isReaderPresent));
                        if (readerName.equalsIgnoreCase("SIM")
                                || readerName.equalsIgnoreCase("SIM1")
                                || readerName.equalsIgnoreCase("SIM2")) {
                            supportedReaders.add(readerName);
                        }
                    }
                }
            } catch (Exception ex) {
                throw new ApduChannelException(String.format("realGetSupportedReaders %s", describeException(ex)));
            }
        }
        AppLog.debug(logTag, "realGetSupportedReaders leave");
    }

    /**
     * With an AID it makes one attempt and returns whether a channel came back. Without an AID it
     * tries SecureElementTransport.aids in order and returns true at the first channel. Errors
     * along the way are remembered, and only the last one is thrown once every AID has failed.
     */
    public final boolean openChannel(String aidStr) throws ExecutionException, IOException, SecurityException, IllegalStateException,
    NoSuchElementException, ReaderNotPresentException, ApduChannelException {
        boolean isReaderPresent;
        Exception exception = null;
        // 列出的异常原样抛出，其余异常包装为ApduChannelException
        try {
            AppLog.debug(logTag, String.format("openChannel usedReader:%s reader:%s", mReaderName, mReader));
            isReaderPresent = checkReaderPresent();
            AppLog.debug(logTag, String.format("openChannel isReaderPresent:%b", isReaderPresent));
            if(isReaderPresent) {
                // An open session is reused. Otherwise a new one is opened with a 5 second limit.
                if (mSession == null || mSession.isClosed()) {
                    AppLog.debug(logTag, String.format("openChannel TimeoutFunc openSession before ThreadId:%d", Thread.currentThread().getId()));
                    mSession = TaskScheduler.runWithTimeout(5000L, () -> openSession());
                    AppLog.debug(logTag, String.format("openChannel TimeoutFunc openSession after mSession:%s", mSession));
                }
                byte[] atrBuf = mSession.getATR();
                String atr = atrBuf == null ? "" : HexUtil.bytesToHex(atrBuf);
                // The ATR is stored in mAtr on every open, as "" when the session gives none.
                mAtr = atr;
                if (aidStr.isEmpty() == false) {
                    mChannel = mSession.openLogicalChannel(HexUtil.hexToBytes(aidStr));
                    AppLog.debug(logTag, String.format("openChannel aid:%s channel: %s", aidStr, mChannel));
                    return mChannel != null;
                }
                // Example: with default AIDs A and B, if A throws an IOException and B returns
                // null, the IOException is rethrown. If both return null without an exception,
                // control falls through to the ApduChannelException below.
                for (String aid : SecureElementTransport.aids) {
                    try {
                        AppLog.debug(logTag, String.format("openChannel Select AID: %s ATR: %s", aid, atr));
                        mChannel = mSession.openLogicalChannel(HexUtil.hexToBytes(aid));
                        AppLog.debug(logTag, String.format("openChannel aid:%s channel: %s", aid, mChannel));
                        if (mChannel != null) {
                            return true;
                        }
                    } catch (Exception e) {
                        AppLog.error(logTag, String.format("openChannel Exception, aidStr:%s exception:%s", aid, e.getMessage()));
                        exception = e;
                    }
                }
                if (exception != null) {
                    AppLog.error(logTag, String.format("openChannel throw %s:%s", exception.getClass().getSimpleName(), exception.getMessage()));
                    throw exception;
                }
            }
            AppLog.error(logTag, String.format("openChannel failed, usedReader:%s reader:%s", mReaderName, mReader));
            // This ApduChannelException is itself caught by the general clause below and wrapped
            // in a new ApduChannelException.
            throw new ApduChannelException(String.format("openChannel %s Exception, channel is NULL", mReaderName));
        } catch (ExecutionException | IOException | SecurityException | IllegalStateException | NoSuchElementException | ReaderNotPresentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApduChannelException(String.format("openChannel %s %s", mReaderName, describeException(ex)));
        }
    }

    /**
     * Returns the response data as hex without the status word, or "" if no channel opens. Status
     * 9000, or any status whose SW1 is 0x91, counts as success. Any other status, and any error,
     * closes the channel and throws, so the next call starts fresh. Checked exceptions escape
     * through sneakyThrow although the method declares none.
     */
    public final String sendApdu(String aidStr, String command) {
        byte[] respBytes;
        String resp = "";
        String sw = "";
        synchronized (SecureElementTransport.lock) {
            try {
                // A pending reset drops the current channel once. Clearing the flag lets later
                // calls reuse channels again.
                if (resetPending) {
                    closeChannel();
                    resetPending = false;
                }
                // An explicit AID always gets a channel of its own. With an empty AID, an open
                // channel to one of the default AIDs is reused.
                if (aidStr.isEmpty() == false) {
                    closeChannel();
                }
                // With an explicit AID the fields were just nulled, so this always reaches
                // openChannel. Reuse needs channel, session and reader all set and the channel
                // still open.
                if ((mChannel != null && mSession != null && mReader != null && !mChannel.isClosed()) || openChannel(aidStr)) {
                    AppLog.debug(logTag, "APDU SEND:" + command);
                    respBytes = mChannel.transmit(HexUtil.hexToBytes(command));
                    // A response of fewer than two bytes makes the constructor throw
                    // IllegalArgumentException. That type is not in the first catch list, so it
                    // ends up wrapped in ApduChannelException.
                    ApduResponse apduResponse = new ApduResponse(respBytes);
                    sw = String.format("%04X", apduResponse.getStatusWord());
                    resp = HexUtil.bytesToHex(apduResponse.getData());
                    AppLog.debug(logTag, String.format("APDU RESP(%s):%s", sw, resp));
                    // Example: a response of 01 02 91 00 gives status 0x9100. That is not 0x9000,
                    // but SW1 is 0x91, so "0102" is returned. A response of 6F 00 gives sw "6F00",
                    // empty data and an exception.
                    if (apduResponse.getStatusWord() == 0x9000 || apduResponse.getSw1() == 0x91) {
                        return resp;
                    }
                    AppLog.error(logTag, String.format("transmitAPDU apdu:%s resp:sw:%04X", command, apduResponse.getStatusWord()));
                    throw new ApduChannelException(String.format("transmitAPDU %s Exception, APDU RESP(%s):%s", mReaderName, sw, resp));
                }

                AppLog.debug(logTag, String.format("transmitAPDU reader:%s transmit send:%s openChannel failed!", mReaderName, command));
                // A false from openChannel returns "" instead of throwing.
                closeChannel();
                return "";
            } catch (ExecutionException | IOException | SecurityException | IllegalStateException | NoSuchElementException | ReaderNotPresentException ex) {
                AppLog.error(logTag, String.format("transmitAPDU %s %s", mReaderName, describeException(ex)));
                closeChannel();
                // sneakyThrow never returns. The throw keyword only tells the compiler that this
                // path ends; the original checked exception is what propagates.
                throw sneakyThrow(ex);
            } catch (ApduChannelException ex) {
                closeChannel();
                throw sneakyThrow(ex);
            } catch (Exception ex) {
                closeChannel();
                throw sneakyThrow(new ApduChannelException(String.format("transmitAPDU %s %s", mReaderName, describeException(ex))));
            }
        }
    }

    /**
     * Runs inside runWithTimeout. openChannel logs the calling thread id before the call, so the
     * two log lines show which thread opened the session.
     */
    private Session openSession() throws IOException {
        AppLog.debug(logTag, String.format("openChannel TimeoutFunc current ThreadId:%d", Thread.currentThread().getId()));
        return mReader.openSession();
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Returns false when the service is not connected, after setting mStatusReaderPresent to
     * "Service Disconnect". The reader array is fetched again with a 2 second limit. The first
     * SIM, SIM1 or SIM2 reader whose name equals mReaderName, ignoring case, is cached in mReader
     * whether or not a card is present. Example: mReaderName "sim2" with readers SIM1 (card
     * present) and SIM2 (none) leaves the status " SIM1(true) SIM2(false)" and returns true.
     */
    public final boolean findUsedReader() throws InterruptedException, ExecutionException, TimeoutException, ApduChannelException {
        AppLog.debug(logTag, String.format("getReaderByName enter, service:%s usedReader:%s", seService, mReaderName));
        if (isServiceConnected() == false) {
            AppLog.debug(logTag, "getReaderByName leave, isConnected is false");
            mStatusReaderPresent = "Service Disconnect";
            return false;
        }
        // The supported list is only filled here. The match below walks the service's reader
        // array, not this list.
        if(supportedReaders.size() == 0) {
            getSupportedReaders();
        }

        String readerName;
        Reader[] readers = TaskScheduler.runWithTimeout(2000L, () -> getSeReaders());
        AppLog.debug(logTag, String.format("getReaderByName TimeoutFunc getReaders length:%d", readers.length ));
        for (Reader reader : readers) {
            readerName = reader.getName();
            AppLog.debug(logTag, String.format("getReaderByName usedReader:%s readerName:%s", mReaderName, readerName));
            if (readerName.equalsIgnoreCase("SIM")
                    || readerName.equalsIgnoreCase("SIM1")
                    || readerName.equalsIgnoreCase("SIM2")) {

                boolean isReaderPresent = reader.isSecureElementPresent();
                mStatusReaderPresent = String.format("%s %s(%b)", mStatusReaderPresent, readerName, isReaderPresent);
                if (readerName.equalsIgnoreCase(mReaderName)) {
                    mReader = reader;
                    AppLog.debug(logTag, String.format("getReaderByName leave success, readerName:%s mReader:%s", readerName, reader));
                    return true;
                }
            }
        }
        AppLog.debug(logTag, "getReaderByName leave failed");
        return false;
    }

    /**
     * False when no service exists or the service reports that it is not connected.
     */
    public final boolean isServiceConnected() {
        return seService != null && seService.isConnected();
    }

    // 试绑定OMAPI服务以判断其是否可用，绑定后立即解绑
    public final boolean isServiceAvailable(Context context) {
        final String OMA_SERVICE_API_ACTION = "org.simalliance.openmobileapi.BIND_SERVICE";
        final String OMA_SERVICE_PACKAGE = "org.simalliance.openmobileapi.service";
        Intent intent = new Intent(OMA_SERVICE_API_ACTION);
        intent.setPackage(OMA_SERVICE_PACKAGE);

        ServiceConnection conn = new ServiceConnection() {
            @Override
            public synchronized void onServiceConnected(ComponentName name, IBinder service) {
                AppLog.debug(getLogTag(), "isServiceEnabled onServiceConnected");
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppLog.debug(getLogTag(), "isServiceEnabled onServiceDisconnected");
            }
        };

        // bindService returns whether the system found the service and began binding. The
        // callbacks above only log, so the answer does not wait for a connection.
        boolean result = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        context.unbindService(conn);
        return result;
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed. The
        // cast is erased at runtime, and the original exception is thrown unchanged.
        throw (T) thrown;
    }
}
