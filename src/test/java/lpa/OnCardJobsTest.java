package lpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ServiceSpecificException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.jalderex.MainActivity;
import phone.Dart;
import phone.Euicc;
import phone.SecureElementService;
import phone.StartApp;
import progress.ApduTransmitter;

@RunWith(RobolectricTestRunner.class)
public class OnCardJobsTest {
    private Euicc card;
    private MainActivity activity;
    private LocalProfileAssistantImpl sim1;

    /**
     * insertCard runs first so the readers table already holds SIM1's card and an empty SIM2 when
     * start waits for the assistants.
     */
    @Before
    public void start() {
        card = StartApp.insertCard();
        activity = StartApp.start();
        sim1 = activity.assistants.get("SIM1");
    }

    private Map<String, Object> invokeResult() {
        return Dart.arguments(Dart.awaitCall(activity.channel, "channel#invokeResult"));
    }

    @Test
    public void getEidReadsTheCardInTheReader() throws Exception {
        assertEquals(StartApp.EID, sim1.getEid());
        assertEquals(StartApp.EID, LocalProfileAssistantImpl.getEidBySlot("SIM1"));

        // SIM2 holds null in the readers table, so the assistant's getEid yields an empty string
        // while getEidBySlot fails with an ExecutionException.
        assertEquals("", activity.assistants.get("SIM2").getEid());
        assertThrows(ExecutionException.class, () -> LocalProfileAssistantImpl.getEidBySlot("SIM2"));
    }

    @Test
    public void getScidAsksTheIsdEvenWhileTheIsdRChannelIsOpen() {
        assertEquals(2, sim1.getProfiles().size());

        assertEquals(StartApp.SCID, sim1.getScid());
    }

    @Test
    public void getEuiccInfoReadsEuiccInfo2AndAddsTheScid() {
        sim1.getScid();

        assertEquals(Map.of("profileVersion", "2.3.0", "svn", "2.2.0", "euiccFirmwareVer", "1.4.0",
                "freeNvMemory", "524288", "scid", StartApp.SCID), sim1.getEuiccInfo());
    }

    @Test
    public void getProfilesListsEveryProfile() {
        List<Map<String, String>> profiles = sim1.getProfiles();

        // The second profile has no nickname, so the card sends no nickname field and its map has
        // no profileNickname key.
        assertEquals(List.of(
                Map.of("iccid", StartApp.ENABLED_ICCID, "profileState", "enabled", "profileNickname", "Work",
                        "serviceProviderName", "Operator A", "profileName", "Operator A Standard"),
                Map.of("iccid", StartApp.DISABLED_ICCID, "profileState", "disabled",
                        "serviceProviderName", "Operator B", "profileName", "Operator B Travel")), profiles);
    }

    @Test
    public void enableProfileEnablesADisabledProfile() {
        sim1.enableProfile(StartApp.DISABLED_ICCID, new ApduTransmitter());

        assertEquals(Map.of("funcName", "enableProfile", "iccid", StartApp.DISABLED_ICCID, "result", 0), invokeResult());
        assertTrue(card.profiles.get(StartApp.DISABLED_ICCID).enabled);
        assertFalse(card.profiles.get(StartApp.ENABLED_ICCID).enabled);
    }

    @Test
    public void disableProfileDisablesTheEnabledProfile() {
        sim1.disableProfile(StartApp.ENABLED_ICCID, new ApduTransmitter());

        assertEquals(Map.of("funcName", "disableProfile", "iccid", StartApp.ENABLED_ICCID, "result", 0), invokeResult());
        assertFalse(card.profiles.get(StartApp.ENABLED_ICCID).enabled);
    }

    @Test
    public void deleteProfileRemovesTheProfile() {
        sim1.deleteProfile(StartApp.DISABLED_ICCID, new ApduTransmitter());

        assertEquals(Map.of("funcName", "deleteProfile", "iccid", StartApp.DISABLED_ICCID, "result", 0), invokeResult());
        assertNull(card.profiles.get(StartApp.DISABLED_ICCID));
    }

    @Test
    public void anIoErrorWithNoMessageIsRetriedAndTheResultStillPosted() {
        Euicc failingOnce = new Euicc(StartApp.EID, StartApp.SCID) {
            private boolean failed = false;

            @Override
            public synchronized byte[] transmit(String aid, byte[] command) {
                if (!failed) {
                    failed = true;
                    throw new ServiceSpecificException(1);
                }
                return super.transmit(aid, command);
            }
        }.addProfile(StartApp.DISABLED_ICCID, false, null, "Operator B", "Operator B Travel");
        SecureElementService.readers.put("SIM1", failingOnce);

        sim1.deleteProfile(StartApp.DISABLED_ICCID, new ApduTransmitter());

        assertEquals(0, invokeResult().get("result"));
        assertTrue(failingOnce.profiles.isEmpty());
    }

    @Test
    public void enableProfileSendsNothingWhenTheStateCallsForNoCommand() {
        sim1.enableProfile("8988247000000000027", new ApduTransmitter());
        // An ICCID that the card doesn't hold posts 0x80 rather than the card's own not-found code
        // 1.
        assertEquals(0x80, invokeResult().get("result"));

        // Cleared because invokeResult returns the first matching call, which would otherwise
        // still be the one above.
        activity.channel.calls.clear();
        sim1.enableProfile(StartApp.ENABLED_ICCID, new ApduTransmitter());
        assertEquals(0, invokeResult().get("result"));
        assertTrue(card.profiles.get(StartApp.ENABLED_ICCID).enabled);
    }
}
