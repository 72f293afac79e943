/*
 * Fills the readers table and starts MainActivity; start idles at most 100 × 10 ms of looper time
 * and returns the activity even if no assistants have appeared.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.jalderex.MainActivity;

/**
 * The start harness, run by Robolectric: it plays the phone, with a stand-in eUICC in reader SIM1
 * and SIM2 empty, starts MainActivity as Android would, and prints the readers that it set up
 * assistants for. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static final String EID = "89049032123451234512345678901235";
    public static final String SCID = "0102030405060708090A";
    public static final String ENABLED_ICCID = "8988247000000000001";
    public static final String DISABLED_ICCID = "8988247000000000019";

    /**
     * Puts a stand-in eUICC with one enabled and one disabled profile in SIM1 and leaves SIM2 empty.
     */
    public static Euicc insertCard() {
        Euicc card = new Euicc(EID, SCID)
                .addProfile(ENABLED_ICCID, true, "Work", "Operator A", "Operator A Standard")
                .addProfile(DISABLED_ICCID, false, null, "Operator B", "Operator B Travel");
        SecureElementService.readers.clear();
        SecureElementService.readers.put("SIM1", card);
        SecureElementService.readers.put("SIM2", null);
        return card;
    }

    /**
     * Starts MainActivity and runs the main looper until the service has connected and the
     * assistants exist.
     */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && activity.assistants.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return activity;
    }

    @Test
    public void run() {
        insertCard();
        MainActivity activity = start();
        System.out.println("Readers with an assistant: " + String.join(" ", new TreeSet<>(activity.assistants.keySet())));
    }
}
