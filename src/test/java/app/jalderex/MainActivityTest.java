/*
 * Starts the activity with a card inserted and checks that it builds one profile assistant per
 * reader. Each assistant must be wired to the activity's transport and channel and must read the
 * card's EID. The second test repeats this with the SDK version set to 27 and expects the
 * OmapiTransport path instead.
 */
package app.jalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import lpa.LocalProfileAssistantImpl;
import phone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSetsUpAnAssistantForEachReaderOfTheService() {
        StartApp.insertCard();
        MainActivity activity = StartApp.start();

        assertTrue(activity.transport instanceof OmapiSecureElement);
        assertEquals(Set.of("SIM1", "SIM2"), activity.assistants.keySet());
        LocalProfileAssistantImpl sim1 = activity.assistants.get("SIM1");
        assertEquals("SIM1", sim1.readerName);
        // The assistant must share the activity's own channel object, not an equal copy.
        assertSame(activity.channel, sim1.channel);
        assertEquals(StartApp.EID, sim1.getEid());
    }

    @Test
    public void belowApi28TheStartGoesThroughSimalliance() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed by reflection and restored in the
        // finally block for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            StartApp.insertCard();
            MainActivity activity = StartApp.start();

            assertTrue(activity.transport instanceof OmapiTransport);
            assertEquals(Set.of("SIM1", "SIM2"), activity.assistants.keySet());
            LocalProfileAssistantImpl sim1 = activity.assistants.get("SIM1");
            assertTrue(sim1.apduChannel instanceof OmapiTransport);
            assertEquals(StartApp.EID, sim1.getEid());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
