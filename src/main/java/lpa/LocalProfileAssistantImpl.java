/*
 * Drives profile operations on a secure element through one APDU transport and reports their
 * results to Dart over a Flutter MethodChannel. Enable, disable and delete each run on a new
 * thread through invokeAsync and invokeWithRetry. That path keeps the notification queue busy,
 * makes up to two attempts, clears the busy flags, may flush pending notifications, and posts the
 * result code to the main looper as channel#invokeResult. Downloads take two steps:
 * startPredownload prepares a PredownloadTask and sends channel#downloadProgress, and Dart's reply
 * to that call, received by downloadResultCallback, decides whether install runs. The EID, EUICC
 * info and profile-list reads run on the caller's thread, and the instance fields eid, scid,
 * readerName, apduChannel and downloadTask are shared by every path.
 */
package lpa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.jalderex.ApduChannelException;
import app.jalderex.HexCodec;
import app.jalderex.ReaderNotPresentException;
import app.jalderex.SecureElementTransport;

import diagnostics.DebugFlags;
import diagnostics.ErrorReporter;

import profile.ProfileStore;

import errors.CancelFinishException;

import download.DownloadParams;

import progress.ApduTransmitter;
import progress.ProfileEventType;

import reader.CardReaderState;

import util.AppLog;
import util.HexUtil;
import util.TaskScheduler;

/**
 * One instance serves the reader whose transport is passed to the constructor; readerName is read
 * from that transport once and is not updated afterwards.
 */
public class LocalProfileAssistantImpl
{
    /**
     * Invoked when an ApduChannelException ends invokeWithRetry, getEid, predownload, the download
     * install, getEuiccInfo or getProfiles, with the reader name and the operation's name.
     */
    public interface ApduExceptionCallback
    {
        void onApduChannelException(String readerName, String funcName);
    }

    /**
     * The int is a result code: invokeWithRetry treats 0 as success, which may trigger
     * notification processing, and 0x7f as a request to close the channel and try again.
     */
    public interface ProfileOperation
    {
        int invoke(String iccid, ApduTransmitter transmitter) throws Exception;
    }

    public static final String TAG = "t";
    /**
     * With HTML escaping disabled, characters such as < > & in the prepared profile's fields are
     * written literally in the JSON message sent to Dart.
     */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final Activity activity;
    public final MethodChannel channel;
    /**
     * Built over the same transport and ProfileStore as this class; its busy flag is raised around
     * every card operation started here.
     */
    public final NotificationQueue notificationQueue;
    public final ProfileStore profileStore = new ProfileStore();

    /**
     * Empty until setEid is called; it is used as context in error reports and as the prefix of
     * saved download keys.
     */
    public String eid = "";
    /**
     * Cache filled lazily by getScid; an empty value means it has not been read yet, so
     * getEuiccInfo adds an empty scid if getScid has not run first.
     */
    public String scid = "";
    public String readerName;
    public SecureElementTransport apduChannel;
    public CardReaderState readerState;
    /**
     * Stays null until setFiveBerParams; each use checks it for null first.
     */
    public ApduExceptionCallback apduExceptionCallback = null;

    /**
     * These fields hold method references, and invokeAsync receives whatever is stored at call
     * time, so reassigning a field changes what the matching public method runs.
     */
    public ProfileOperation enableOp = this::enableProfileImpl;
    public ProfileOperation disableOp = this::disableProfileImpl;
    public ProfileOperation deleteOp = this::deleteProfileImpl;

    public LocalProfileAssistantImpl(Activity act, MethodChannel chn, SecureElementTransport apduChannel, CardReaderState cardReaderState)
    {
        AppLog.debug(TAG, "LocalProfileAssistantImpl enter");
        activity = act;
        channel = chn;
        this.apduChannel = apduChannel;
        readerState = cardReaderState;
        readerName = apduChannel.getReaderName();
        notificationQueue = new NotificationQueue(apduChannel, profileStore);
        this.scid = "";
        AppLog.debug(TAG, String.format("LocalProfileAssistantImpl leave usedReader:%s apduChannel:%s", readerName, this.apduChannel));
    }

    /**
     * Makes up to two attempts of op on the worker thread, and always posts exactly one result to
     * Dart no matter how the attempts end.
     */
    private void invokeWithRetry(String operation, ProfileOperation op, String iccid, ApduTransmitter apduTransmitter)
    {
        // Starting at 0x80 means that if every attempt throws before op returns, 0x80 is the code
        // posted.
        int finalResult = 0x80;

        // Post-decrement makes tryCount 1 on the first pass and 0 on the second; the test 0 > 0
        // then ends the loop.
        for (int tryCount = 2; tryCount-- > 0; )
        {
            try
            {
                notificationQueue.setBusy(true);
                AppLog.debug(TAG, String.format("%s readerName:%s invoke before tryCount:%d", operation, readerName, tryCount));
                int result = op.invoke(iccid, apduTransmitter);
                finalResult = result;
                AppLog.debug(TAG, String.format("%s readerName:%s invoke after result:%d", operation, readerName, result));

                // 处理重试逻辑
                if (result != 0x7f) break;
                // Reaching here means op returned 0x7f. The channel is closed before the second
                // attempt, and if that attempt also returns 0x7f the loop ends with 0x7f as
                // finalResult.
                AppLog.debug(TAG, String.format("%s readerName:%s tryCount:%d closeChannel retry!",
                        operation,
                        readerName, tryCount));
                closeChannel();
            }
            catch (ApduChannelException e)
            {
                // A channel exception stops further attempts, so finalResult keeps its last value:
                // 0x80, or 0x7f if the first attempt asked for a retry.
                AppLog.debug(TAG, String.format("%s readerName:%s APDUChannelException:%s",
                        operation,
                        readerName, e.getMessage()));
                ErrorReporter.getInstance().report(eid, String.format("%s %s APDUChannelException", operation, readerName), e);
                if (apduExceptionCallback != null)
                {
                    AppLog.debug(TAG, String.format("%s readerName:%s invoke APDUChannelExceptionCallback", operation, readerName));
                    apduExceptionCallback.onApduChannelException(readerName, operation);
                }
                break;
            }
            catch (ExecutionException | IOException | IllegalStateException e)
            {
                AppLog.debug(TAG,
                        String.format("%s readerName:%s tryCount:%d Exception Message:%s", operation, readerName, tryCount, e.getMessage()));
                // Only the first attempt waits: for a message containing "transmit()" (a null
                // message becomes "null") or any IllegalStateException, it sleeps 5 s without
                // reporting. Any other case is reported, and in both cases the loop goes on to its
                // next pass.
                if (tryCount == 1 && (String.valueOf(e.getMessage()).contains("transmit()") || e instanceof IllegalStateException))
                {
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException ex)
                    {
                        // The interruption is only logged, and the next attempt starts without the
                        // rest of the wait.
                        AppLog.error(TAG, String.format("%s readerName:%s sleep InterruptedException", operation, readerName));
                    }
                }
                else
                {
                    ErrorReporter.getInstance().report(eid, String.format("%s %s IllegalStateException", operation, readerName), e);
                }
            }
            catch (Exception e)
            {
                // Unexpected exceptions, including runtime ones raised inside op, end the loop
                // with the current finalResult.
                AppLog.error(TAG, String.format("%s readerName:%s Exception Name:%s:%s tryCount:%d",
                        operation,
                        readerName, e.getClass().getName(), e.getMessage(), tryCount));
                ErrorReporter.getInstance().report(eid, String.format("%s %s Exception", operation, readerName), e);
                break;
            }
        }

        // Cleared here because enableProfileImpl and disableProfileImpl set readerState busy
        // before sending a command and never clear it themselves.
        readerState.setBusy(false);
        notificationQueue.setBusy(false);

        // 处理结果
        if (finalResult == 0 && DebugFlags.processNotifications)
        {
            // Runs only when finalResult is 0 and DebugFlags.processNotifications is set; it runs
            // on this worker thread before the post, so Dart gets the result only after the flush
            // finishes.
            AppLog.debug(TAG, String.format("%s invoke processPendingNotifications before", operation));
            processPendingNotifications();
            AppLog.debug(TAG, String.format("%s invoke processPendingNotifications after", operation));
        }
        AppLog.debug(TAG, String.format("lpaInvoke %s readerName:%s finalResult %d", operation, readerName, finalResult));
        final int invokeResult = finalResult;
        // Flutter MethodChannel calls must be made on the platform main thread, so the result is
        // handed to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> postInvokeResult(operation, invokeResult, iccid));
    }

    /**
     * The card's state response for the encoded ICCID is compared, ignoring case, with two fixed
     * hex strings. The string ending in 00 leads to sending the command, the one ending in 01
     * returns 0 without sending anything, and any other response gives 0x80. A null response
     * throws here, and invokeWithRetry then posts 0x80.
     */
    private int enableProfileImpl(String iccid, ApduTransmitter apduTransmitter)
    {
        // the command is only sent when the current profile state calls for it
        String state = getProfileState(HexUtil.encodeIccid(iccid));
        int result = 0;
        if (state.equalsIgnoreCase("BF2D08A006E3049F700100"))
        {
            readerState.setBusy(true);
            EnableProfileCommand cmd = new EnableProfileCommand(HexUtil.encodeIccid(iccid), apduTransmitter, apduChannel);
            result = cmd.execute();

            // The channel is closed after the command whatever its result, so the readiness poll
            // and later operations start on a fresh channel state.
            closeChannel();

            if (result == 0)
            {
                AppLog.debug(TAG, String.format("enableProfile invoke waitCardReady before"));
                // The poll's outcome is not checked, so result stays 0 even if the card never
                // answers during the wait.
                waitCardReadyAsync();
                AppLog.debug(TAG, String.format("enableProfile invoke waitCardReady after"));
            }
        }
        else if (!state.equalsIgnoreCase("BF2D08A006E3049F700101"))
        {
            result = 0x80;
        }
        return result;
    }

    /**
     * Mirrors enableProfileImpl with the two state strings in swapped roles: the one ending in 01
     * sends the command, and the one ending in 00 returns 0 untouched.
     */
    private int disableProfileImpl(String iccid, ApduTransmitter apduTransmitter)
    {
        // the command is only sent when the current profile state calls for it
        String state = getProfileState(HexUtil.encodeIccid(iccid));
        int result = 0;
        if (state.equalsIgnoreCase("BF2D08A006E3049F700101"))
        {
            readerState.setBusy(true);
            DisableProfileCommand cmd = new DisableProfileCommand(HexUtil.encodeIccid(iccid), apduTransmitter, apduChannel);
            result = cmd.execute();

            closeChannel();

            if (result == 0)
            {
                AppLog.debug(TAG, String.format("disableProfile invoke waitCardReady before"));
                waitCardReadyAsync();
                AppLog.debug(TAG, String.format("disableProfile invoke waitCardReady after"));
            }
        }
        else if (!state.equalsIgnoreCase("BF2D08A006E3049F700100"))
        {
            result = 0x80;
        }
        return result;
    }

    /**
     * Unlike enable and disable, there is no state check, no busy flag and no channel close here;
     * the command's code is returned unchanged.
     */
    private int deleteProfileImpl(String iccid, ApduTransmitter apduTransmitter)
    {
        DeleteProfileCommand cmd = new DeleteProfileCommand(HexUtil.encodeIccid(iccid), apduTransmitter, apduChannel);
        return cmd.execute();
    }

    /**
     * Polls the profile list until the card answers, and returns true at the first non-null list.
     * An ApduChannelException or an interrupt stops polling and returns false, while the other
     * listed exceptions are retried quietly.
     */
    private Boolean waitCardReady()
    {
        AppLog.debug(TAG, String.format("waitCardReady enter readerName:%s", readerName));
        ProfileListCommand cmd = new ProfileListCommand(apduChannel);
        List<Map<String, String>> profiles = null;
        // Sleeps before each poll: polls happen 5 s, 8 s, 10 s and so on after the start, every 2
        // s, up to the fourteenth poll at 32 s.
        long[] sleepTimes = {5, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        long totalTime = 0;
        boolean result = false;
        boolean reported = false;
        for (long sleepTime : sleepTimes)
        {
            totalTime += sleepTime;
            AppLog.debug(TAG, String.format("waitCardReady getProfiles delay:%ds total:%ds", sleepTime, totalTime));
            try
            {
                Thread.sleep(sleepTime * 1000);
                // Only a successful execute assigns profiles, so a throwing poll leaves it null
                // and the loop continues.
                profiles = cmd.execute();
            }
            catch (ApduChannelException | InterruptedException e)
            {
                AppLog.error(TAG, String.format("waitCardReady Exception Name:%s:%s", e.getClass().getName(),
                        e.getMessage()));
                break;
            }
            catch (ReaderNotPresentException | IllegalStateException | NoSuchElementException | IOException e)
            {
                AppLog.error(TAG, "waitCardReady Exception is ReaderNotPresentException or IllegalStateException or NoSuchElementException or IOException");
            }
            catch (Exception e)
            {
                // Unexpected exceptions are retried too, but only the first of them in one wait is
                // reported, so a repeating failure does not file up to fourteen reports.
                AppLog.error(TAG, String.format("waitCardReady Exception Name:%s:%s", e.getClass().getName(),
                        e.getMessage()));
                if (!reported)
                {
                    reported = true;
                    ErrorReporter.getInstance().report(eid, String.format("waitCardReady %s Exception", readerName), e);
                }
            }
            // An empty list is still non-null and counts as the card being ready.
            if (profiles != null)
            {
                AppLog.debug(TAG, "waitCardReady getProfiles not null break");
                result = true;
                break;
            }
        }
        AppLog.debug(TAG, String.format("waitCardReady leave profiles count:%d", (profiles != null ? profiles.size() : 0)));
        return result;
    }

    public void setEid(String eid)
    {
        // The value is also handed to profileStore, so both copies must be updated together
        // through this method.
        AppLog.debug(TAG, String.format("LocalProfileAssistantImpl setEID eid:%s", eid));
        this.eid = eid;
        profileStore.setEid(eid);
    }

    public void setDownloadIccid(String iccid)
    {
        // Precondition: startPredownload must already have assigned downloadTask on its worker
        // thread; before that the field is null and this call throws.
        downloadTask.setIccid(iccid);
    }

    public void setFiveBerParams(ApduExceptionCallback apduExceptionCallback, String updateFileBerTlv, String nasSecurityCmdBasic)
    {
        // Sets the callback used for channel failures and passes the two strings on to
        // profileStore; only the first string is logged.
        AppLog.debug(TAG, String.format("LocalProfileAssistantImpl setFiveBerParams url:%s", updateFileBerTlv));
        this.apduExceptionCallback = apduExceptionCallback;
        profileStore.setBerParams(updateFileBerTlv, nasSecurityCmdBasic);
    }

    public final void waitCardReadyAsync()
    {
        // Any exception from runWithTimeout is printed and swallowed, and waitCardReady's boolean
        // is dropped, so callers cannot tell whether the card answered.
        try
        {
            // The limit leaves room for the polls beside the 32 s of sleeps.
            TaskScheduler.runWithTimeout(60000L, this::waitCardReady);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public String getScid()
    {
        // Reads the CPLC only while the cache is empty. The channel is closed before and after the
        // read, and a failed read leaves scid empty, so the next call tries again.
        if (scid.isEmpty())
        {
            try
            {
                closeChannel();
                scid = apduChannel.getCplc();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                closeChannel();
            }
        }
        return scid;
    }

    public void closeChannel()
    {
        // Null-safe, and failures are only logged, so it can be called freely from cleanup and
        // retry paths.
        try
        {
            if (apduChannel != null)
                apduChannel.closeChannel();
        }
        catch (Exception ex)
        {
            AppLog.error(TAG, String.format("closeChannel readerName:%s Exception:%s", readerName, ex.getMessage()));
        }
    }

    /**
     * Reads the EID with a fresh ApduTransmitter and returns "" on the caught failures. It never
     * updates the eid field, which changes only through setEid, and the reports below use this.eid
     * because the local variable shadows it.
     */
    public String getEid()
    {
        String eid = "";

        try
        {
            AppLog.debug(TAG, String.format("getEID enter readerName:%s", readerName));
            GetEidCommand cmd = new GetEidCommand(new ApduTransmitter(), apduChannel);
            eid = cmd.execute();
            AppLog.debug(TAG, String.format("getEID leave"));
        }
        catch (ApduChannelException e)
        {
            AppLog.debug(TAG, String.format("getEID APDUChannelException:%s", e.getMessage()));
            ErrorReporter.getInstance().report(this.eid, String.format("getEID %s APDUChannelException", readerName), e);
            if (apduExceptionCallback != null)
            {
                AppLog.debug(TAG, String.format("getEID readerName:%s invoke APDUChannelExceptionCallback", readerName));
                apduExceptionCallback.onApduChannelException(readerName, "getEID");
            }
        }
        catch (ExecutionException | IOException | SecurityException | IllegalStateException | NoSuchElementException | ReaderNotPresentException e)
        {
            AppLog.error(TAG, String.format("getEID Exception Name:%s:%s", e.getClass().getName(), e.getMessage()));
        }
        catch (Exception e)
        {
            AppLog.error(TAG, String.format("getEID Exception Name:%s:%s", e.getClass().getName(), e.getMessage()));
            throw e;
        }
        return eid;
    }

    /**
     * Independent of any instance: it creates its own transport for the given reader, always
     * closes it in finally, and rethrows any failure after logging it.
     */
    public static String getEidBySlot(String readerName)
            throws ApduChannelException, ExecutionException, IOException, ReaderNotPresentException
    {
        String eid = "";

        SecureElementTransport apduChannel = SecureElementTransport.create();

        try
        {
            AppLog.debug(TAG, String.format("getEIDbySlot enter readerName:%s", readerName));
            apduChannel.setReaderName(readerName);

            GetEidCommand cmd = new GetEidCommand(new ApduTransmitter(), apduChannel);
            eid = cmd.execute();
            AppLog.debug(TAG, String.format("getEIDbySlot leave eid:%s", eid));
        }
        catch (Exception e)
        {
            AppLog.error(TAG, String.format("getEIDbySlot Exception:%s", e.getMessage()));
            throw e;
        }
        finally
        {
            try
            {
                // Close failures are printed, not thrown, so they never hide the exception
                // rethrown from the catch block.
                apduChannel.closeChannel();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        AppLog.debug(TAG, String.format("getEIDbySlot leave eid:%s", eid));
        return eid;
    }

    /**
     * Null until predownload runs, and replaced by each new predownload; setDownloadIccid,
     * notifyPredownloadResult and the install path all read it.
     */
    public PredownloadTask downloadTask = null;

    /**
     * Receives Dart's reply to channel#downloadProgress. Only a true Boolean starts the install on
     * a new thread; null or false does nothing, and error and notImplemented replies are ignored.
     */
    public MethodChannel.Result downloadResultCallback = new MethodChannel.Result()
    {
        @Override
        public void success(Object o)
        {
            // A non-null reply that is not a Boolean throws ClassCastException here, and no
            // install starts.
            boolean allowDownload = (o == null ? false : (boolean) o);
            AppLog.debug(getTag(), String.format("MethodChannel.Result success, allowDownload:%b", allowDownload));

            if (!allowDownload)
                return;

            new Thread(this::downloadAndInstall).start();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails)
        {
        }

        @Override
        public void notImplemented()
        {
        }

        // Runs the install on its own thread. Saving the result and firing
        // DOWNLOAD_PROFILE_INSTALLED happen only when install returns true, but notification
        // processing, when enabled, runs even after a failed install, unlike invokeWithRetry.
        private void downloadAndInstall()
        {
            notificationQueue.setBusy(true);
            boolean result = false;
            try
            {
                result = downloadTask.install();
            }
            catch (ApduChannelException e)
            {
                AppLog.error(getTag(), String.format("download APDUChannelException:%s", e.getMessage()));
                ErrorReporter.getInstance().report(eid, String.format("download %s APDUChannelException", readerName), e);
                if (apduExceptionCallback != null)
                {
                    AppLog.error(getTag(), String.format("download readerName:%s invoke APDUChannelExceptionCallback", readerName));
                    apduExceptionCallback.onApduChannelException(readerName, "download");
                }
            }
            catch (CancelFinishException e)
            {
                AppLog.error(getTag(), "download CancelFinishException:" + e.getMessage());
            }
            catch (Exception e)
            {
                AppLog.error(getTag(), "download Exception:" + e.getMessage());
                ErrorReporter.getInstance().report(eid, String.format("download %s Exception", readerName), e);
            }
            finally
            {
                // The busy flag is cleared in finally so the queue is released even if install
                // throws, and before processPendingNotifications runs.
                notificationQueue.setBusy(false);
                AppLog.debug(getTag(), String.format("download install result:%b", result));
                if (result)
                {
                    saveDownloadResult(eid, downloadTask.iccid);
                    downloadTask.getEventListener().onEvent(ProfileEventType.DOWNLOAD_PROFILE_INSTALLED, downloadTask.iccid);
                }
                if (DebugFlags.processNotifications)
                {
                    AppLog.debug(getTag(), String.format("download invoke processPendingNotifications before"));
                    processPendingNotifications();
                    AppLog.debug(getTag(), String.format("download invoke processPendingNotifications after"));
                }
            }
        }
    };

    /**
     * Exceptions from the queue are logged and swallowed, so callers after a success or an install
     * never fail because of notifications.
     */
    public void processPendingNotifications()
    {
        try
        {
            AppLog.debug(TAG, String.format("processPendingNotifications enter readerName:%s", readerName));
            notificationQueue.processPending();
            AppLog.debug(TAG, String.format("processPendingNotifications leave"));
        }
        catch (Exception ex)
        {
            AppLog.error(TAG, "processPendingNotifications Exception:" + ex.getMessage());
        }

    }

    public final void saveDownloadResult(String eid, String iccid)
    {
        // The key joins EID and ICCID with an underscore: eid "A" and iccid "B" give "A_B".
        String key = String.format("%s_%s", eid, iccid);
        SharedPreferences preferences = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, true);
        // commit() writes to storage synchronously on this background thread and returns before
        // the installed event is fired.
        editor.commit();
        AppLog.debug(TAG, String.format("saveDownloadResult %s:true", key));
    }

    public static String getTag()
    {
        return TAG;
    }

    /**
     * Creates and prepares the download task on a background thread, then hands the prepare result
     * to the UI thread. If an exception is thrown, no downloadProgress message is sent for this
     * attempt, although downloadTask already holds the new task when only prepare failed.
     */
    private void predownload(String address, String matchingId, String imeiNumber, DownloadParams downloadParams)
    {
        AppLog.debug(TAG, String.format("predownload enter readerName:%s", readerName));
        try
        {
            downloadTask = new PredownloadTask(address, matchingId, imeiNumber, downloadParams, apduChannel, profileStore);
            boolean success = downloadTask.prepare();
            activity.runOnUiThread(() -> notifyPredownloadResult(success));
            AppLog.debug(TAG, String.format("predownload leave"));
        }
        catch (ApduChannelException e)
        {
            AppLog.debug(TAG, String.format("predownload APDUChannelException:%s", e.getMessage()));
            ErrorReporter.getInstance().report(eid, String.format("predownload %s APDUChannelException", readerName), e);
            if (apduExceptionCallback != null)
            {
                AppLog.debug(TAG, String.format("predownload readerName:%s invoke APDUChannelExceptionCallback", readerName));
                apduExceptionCallback.onApduChannelException(readerName, "predownload");
            }
        }
        catch (CancelFinishException e)
        {
            AppLog.error(TAG, "predownload CancelFinishException:" + e.getMessage());
        }
        catch (Exception e)
        {
            AppLog.error(TAG, String.format("predownload Exception name:%s:%s", e.getClass().getName(), e.getMessage()));
            ErrorReporter.getInstance().report(eid, String.format("predownload %s Exception", readerName), e);
        }
    }

    /**
     * On success the message is a JSON object with iccid, spn and ccRequiredFlag; on failure it is
     * an empty string. Passing downloadResultCallback makes Dart's reply decide whether the
     * install starts.
     */
    private void notifyPredownloadResult(boolean success)
    {
        Map<String, Object> args = new HashMap<String, Object>()
        {{
            put("phase", "DOWNLOAD_PROFILE_PREPARED");
            put("step", "");
        }};
        if (success)
        {
            AppLog.debug(TAG, String.format("predownload success, iccid = %s, spn = %s", downloadTask.iccid, downloadTask.spn));
            Map<String, Object> profile = new HashMap<>();
            profile.put("iccid", downloadTask.iccid);
            profile.put("spn", downloadTask.spn);
            profile.put("ccRequiredFlag", downloadTask.ccRequiredFlag);
            args.put("message", GSON.toJson(profile));
        }
        else
        {
            AppLog.debug(TAG, "predownload failed");
            args.put("message", "");
        }
        channel.invokeMethod("channel#downloadProgress", args, downloadResultCallback);
    }

    /**
     * Called on the main looper from invokeWithRetry; Dart receives the operation name, the ICCID
     * and the integer result code.
     */
    private void postInvokeResult(String operation, int result, String iccid)
    {
        AppLog.debug(TAG, String.format("lpaInvoke Handler post %s readerName:%s send invokeResult %d", operation, readerName, result));
        Map<String, Object> args = new HashMap<String, Object>()
        {{
            put("funcName", operation);
            put("iccid", iccid);
            put("result", result);
        }};
        channel.invokeMethod("channel#invokeResult", args);
    }

    @SuppressLint("DefaultLocale")
    public final void invokeAsync(String operation, ProfileOperation op, String iccid, ApduTransmitter apduTransmitter)
    {
        // Each call starts its own thread, and nothing here waits for an earlier operation to
        // finish before the next begins.
        new Thread(()->invokeWithRetry(operation, op, iccid, apduTransmitter)).start();
    }

    public void enableProfile(String iccid, ApduTransmitter apduTransmitter)
    {
        invokeAsync("enableProfile", enableOp, iccid, apduTransmitter);
    }

    public void disableProfile(String iccid, ApduTransmitter apduTransmitter)
    {
        invokeAsync("disableProfile", disableOp, iccid, apduTransmitter);
    }

    public void deleteProfile(String iccid, ApduTransmitter apduTransmitter)
    {
        invokeAsync("deleteProfile", deleteOp, iccid, apduTransmitter);
    }

    /**
     * Wraps the payload into a command with HexCodec.buildApdu and returns the transport's raw
     * response string, which the enable and disable steps compare with fixed constants.
     */
    public final String getProfileState(String payload)
    {
        String apdu = HexCodec.buildApdu(payload);
        return apduChannel.transmitApdu(apdu);
    }

    /**
     * A success or a failure other than IllegalStateException returns after one attempt. An
     * IllegalStateException on the first attempt retries without reporting; on the second it is
     * reported and the loop ends, returning null. Trace: tryCount 1 skips the report and
     * continues, then tryCount 0 reports, and the loop exits.
     */
    public Map<String, String> getEuiccInfo()
    {
        Map<String, String> info = null;
        for (int tryCount = 2; tryCount-- > 0; )
        {
            try
            {
                AppLog.debug(TAG, String.format("getEuiccInfo enter readerName:%s", readerName));
                GetEuiccInfoCommand cmd = new GetEuiccInfoCommand(new ApduTransmitter(), apduChannel);
                info = cmd.execute();
                if (info != null && !info.containsKey("scid"))
                {
                    // The card's own scid wins; the cached field fills the key only when the
                    // card's map has none.
                    info.put("scid", scid);
                }
                AppLog.debug(TAG, String.format("getEuiccInfo leave"));
            }
            catch (ApduChannelException e)
            {
                AppLog.debug(TAG, String.format("getEuiccInfo APDUChannelException:%s", e.getMessage()));
                ErrorReporter.getInstance().report(eid, String.format("getEuiccInfo %s APDUChannelException", readerName), e);
                if (apduExceptionCallback != null)
                {
                    AppLog.debug(TAG, String.format("getEuiccInfo readerName:%s invoke APDUChannelExceptionCallback", readerName));
                    apduExceptionCallback.onApduChannelException(readerName, "getEuiccInfo");
                }
            }
            catch (IllegalStateException e)
            {
                AppLog.debug(TAG, String.format("getEuiccInfo readerName:%s tryCount:%d Exception Message:%s", readerName, tryCount, e.getMessage()));
                if (tryCount != 1)
                    ErrorReporter.getInstance().report(eid, String.format("getEuiccInfo %s IllegalStateException", readerName), e);
                continue;
            }
            catch (Exception e)
            {
                AppLog.error(TAG, "getEuiccInfo Exception:" + e.getMessage());
                ErrorReporter.getInstance().report(eid, String.format("getEuiccInfo %s Exception", readerName), e);
            }
            return info;
        }
        return info;
    }

    /**
     * Same two-attempt pattern as getEuiccInfo: only an IllegalStateException earns a second
     * attempt, and only a second failure in a row is reported, with null returned.
     */
    public List<Map<String, String>> getProfiles()
    {
        List<Map<String, String>> profiles = null;
        for (int tryCount = 2; tryCount-- > 0; )
        {
            try
            {
                AppLog.debug(TAG, String.format("getProfiles enter readerName:%s apduChannel:%s tryCount:%d", readerName, apduChannel, tryCount));
                ProfileListCommand cmd = new ProfileListCommand(apduChannel);
                profiles = cmd.execute();
                AppLog.debug(TAG, String.format("getProfiles leave profiles count:%d", profiles.size()));
            }
            catch (ApduChannelException e)
            {
                ErrorReporter.getInstance().report(eid, String.format("getProfiles %s APDUChannelException", readerName), e);
                AppLog.debug(TAG, String.format("getProfiles APDUChannelException:%s", e.getMessage()));
                if (apduExceptionCallback != null)
                {
                    AppLog.debug(TAG, String.format("getProfiles readerName:%s invoke APDUChannelExceptionCallback", readerName));
                    apduExceptionCallback.onApduChannelException(readerName, "getProfiles");
                }
            }
            catch (IllegalStateException e)
            {
                AppLog.debug(TAG, String.format("getProfiles IllegalStateException, readerName:%s tryCount:%d Exception Message:%s", readerName, tryCount,
                        e.getMessage()));
                if (tryCount != 1)
                    ErrorReporter.getInstance().report(eid, String.format("getProfiles %s IllegalStateException", readerName), e);
                continue;
            }
            catch (Exception e)
            {
                AppLog.error(TAG, "getProfiles Exception:" + e.getMessage());
                ErrorReporter.getInstance().report(eid, String.format("getProfiles %s Exception", readerName), e);
            }
            return profiles;
        }
        return profiles;
    }

    /**
     * Returns true at once whatever happens; the real outcome reaches Dart later as
     * channel#downloadProgress, or not at all if predownload throws.
     */
    public boolean startPredownload(String address, String matchingId, String imeiNumber, DownloadParams downloadParams)
    {
        new Thread(() -> predownload(address, matchingId, imeiNumber, downloadParams)).start();
        return true;
    }
}
