/*
 * Test code calls awaitCall to spin the main looper until a call with the given method name
 * appears in channel.calls, then uses arguments to cast that call's payload to a map.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side in tests: runs the main looper while waiting for what comes over the channel.
 */
public final class Dart {
    /**
     * Polls done and drains the main looper between checks, sleeping 20 ms so that work posted
     * from other threads can arrive; gives up with an AssertionError after 60 s of wall time.
     */
    public static void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static MethodChannel.Call awaitCall(MethodChannel channel, String method) {
        await(method, () -> channel.calls.stream().anyMatch(call -> call.method.equals(method)));
        // Returns the earliest recorded call of that name, so a test that repeats a method must
        // clear calls first.
        return channel.calls.stream().filter(call -> call.method.equals(method)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> arguments(MethodChannel.Call call) {
        return (Map<String, Object>) call.arguments;
    }
}
