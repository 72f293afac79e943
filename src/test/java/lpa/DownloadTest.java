/*
 * Drives whole downloads end to end against a scripted card in SIM1, the started activity and a
 * local SmdpServer holding three orders. predownload starts a download as the Dart side would and
 * waits for the prepared call; the test then answers that call to accept or refuse. download does
 * both steps and waits until the install notification has left the card. The tests cover installs,
 * refusals, confirmation codes and the order in which the server receives notifications.
 */
package lpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.jalderex.HexCodec;
import app.jalderex.MainActivity;
import download.DownloadParams;
import io.flutter.plugin.common.MethodChannel;
import phone.Dart;
import phone.Euicc;
import phone.StartApp;
import progress.ApduTransmitter;
import smdp.SmdpServer;
import util.HexUtil;

/** The JDK's TLS, which the SM-DP+ stand-in serves, fails to start beside Robolectric's Conscrypt. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String IMEI = "356938035643809";
    private static final String ICCID = "8988247000000000035";
    private static final String SECOND_ICCID = "8988247000000000043";

    /**
     * Copy-on-write, because the listener may add events from another thread while the test thread
     * reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Euicc card;
    private MainActivity activity;
    private LocalProfileAssistantImpl sim1;
    private SmdpServer smdp;

    @Before
    public void start() throws Exception {
        card = StartApp.insertCard();
        activity = StartApp.start();
        sim1 = activity.assistants.get("SIM1");
        sim1.setEid(sim1.getEid());
        smdp = new SmdpServer();
        smdp.addOrder("ORDER-1", ICCID, "Operator C", "Operator C Data", null);
        smdp.addOrder("ORDER-2", SECOND_ICCID, "Operator D", "Operator D Voice", null);
        // ORDER-CC reuses ORDER-1's ICCID but requires the confirmation code 4711.
        smdp.addOrder("ORDER-CC", ICCID, "Operator C", "Operator C Data", "4711");
    }

    @After
    public void stop() {
        smdp.close();
    }

    /** Starts a download as the Dart side does and waits for the DOWNLOAD_PROFILE_PREPARED call. */
    private MethodChannel.Call predownload(String matchingId, String confirmationCode) {
        // Cleared so that awaitCall finds this download's progress call and not an earlier one.
        activity.channel.calls.clear();
        sim1.startPredownload(smdp.address(), matchingId, IMEI,
                new DownloadParams(confirmationCode, (type, iccid) -> events.add(type + " " + iccid)));
        return Dart.awaitCall(activity.channel, "channel#downloadProgress");
    }

    private static Object message(MethodChannel.Call prepared) {
        String message = (String) Dart.arguments(prepared).get("message");
        // An empty message is returned as is; any other message is parsed from JSON into a Map for
        // comparison.
        return message.isEmpty() ? message : new Gson().fromJson(message, Map.class);
    }

    /** The operation of a notification the SM-DP+ received: 80 install, 40 enable, 20 disable, 10 delete. */
    private static String operation(String notification) {
        // Install notifications come wrapped in BF37 then BF27, and the others start with 30; all
        // of them hold their metadata under BF2F.
        String metadata = notification.startsWith("BF37") ? HexCodec.find(notification, "BF37", "BF27", "BF2F")
                : HexCodec.find(notification, "30", "BF2F");
        // Drops the first two hex digits of the 81 value and appends the ICCID decoded from 5A,
        // giving strings such as "80 8988247000000000035".
        return HexCodec.find(metadata, "81").substring(2) + " " + HexUtil.decodeIccid(HexCodec.find(metadata, "5A"));
    }

    private void download(String matchingId) {
        int received = smdp.notifications.size();
        predownload(matchingId, "").result.success(true);
        // Waits until the server has a new notification and the card has none left pending.
        Dart.await("the install notification", () -> smdp.notifications.size() > received && card.notifications.isEmpty());
    }

    @Test
    public void downloadInstallsTheProfileAndSendsItsNotification() {
        MethodChannel.Call prepared = predownload("ORDER-1", "");
        assertEquals("DOWNLOAD_PROFILE_PREPARED", Dart.arguments(prepared).get("phase"));
        assertEquals(Map.of("iccid", ICCID, "spn", "Operator C", "ccRequiredFlag", false), message(prepared));

        prepared.result.success(true);
        Dart.await("the install notification", () -> smdp.notifications.size() > 0 && card.notifications.isEmpty());

        Euicc.Profile profile = card.profiles.get(ICCID);
        assertEquals("Operator C Data", profile.profileName);
        assertFalse(profile.enabled);
        // Installing also stores true in the shared preferences, under the EID and the ICCID
        // joined by an underscore.
        assertTrue(activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean(StartApp.EID + "_" + ICCID, false));
        assertEquals(List.of("DOWNLOAD_PROFILE_INSTALLED " + ICCID), events);
        assertEquals(List.of("80 " + ICCID), smdp.notifications.stream().map(DownloadTest::operation).toList());
    }

    @Test
    public void anUnknownMatchingIdOrARefusalInstallsNothing() throws Exception {
        // An unknown matching ID ends the prepare step with an empty message.
        assertEquals("", message(predownload("NO-SUCH-ORDER", "")));

        MethodChannel.Call prepared = predownload("ORDER-1", "");
        // Both false and null must count as refusal; the sleep leaves time for an install to
        // happen if either were taken as acceptance.
        prepared.result.success(false);
        prepared.result.success(null);
        Thread.sleep(500);

        assertNull(card.profiles.get(ICCID));
        // After the refusal, exactly one transaction remains on the server.
        assertEquals(1, smdp.transactions.size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aConfirmationCodeIsRequiredWhereTheOrderAsksForOne() {
        MethodChannel.Call withoutCode = predownload("ORDER-CC", "");
        assertEquals(true, ((Map<?, ?>) message(withoutCode)).get("ccRequiredFlag"));
        withoutCode.result.success(true);
        // A cancel clears the transaction both on the card and on the server.
        Dart.await("the cancelled session", () -> card.transactionId == null && smdp.transactions.isEmpty());
        assertNull(card.profiles.get(ICCID));

        predownload("ORDER-CC", "4711").result.success(true);
        Dart.await("the installed event", () -> !events.isEmpty());
        assertEquals(List.of("DOWNLOAD_PROFILE_INSTALLED " + ICCID), events);
        assertTrue(card.profiles.containsKey(ICCID));
    }

    @Test
    public void notificationsOfEnableAndDeleteReachTheSmdp() {
        download("ORDER-1");
        download("ORDER-2");

        activity.channel.calls.clear();
        // Enabling succeeds because the first profile was installed disabled.
        sim1.enableProfile(ICCID, new ApduTransmitter());
        Dart.awaitCall(activity.channel, "channel#invokeResult");
        activity.channel.calls.clear();
        // The second profile was never enabled, so it can be deleted.
        sim1.deleteProfile(SECOND_ICCID, new ApduTransmitter());
        Dart.awaitCall(activity.channel, "channel#invokeResult");
        // Two installs, one enable and one delete make four notifications, and the server must
        // receive them in that order.
        Dart.await("the notifications", () -> smdp.notifications.size() == 4 && card.notifications.isEmpty());

        assertEquals(List.of("80 " + ICCID, "80 " + SECOND_ICCID, "40 " + ICCID, "10 " + SECOND_ICCID),
                smdp.notifications.stream().map(DownloadTest::operation).toList());
    }
}
