/*
 * This channel only records each invokeMethod call in order; nothing reaches Dart, and the channel
 * itself never calls any Result.
 */
package io.flutter.plugin.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Flutter method channel to the Dart UI, with the members the code calls. No
 * registry serves the Flutter embedding, and the Dart side is not here: this channel needs no
 * engine messenger or channel name, keeps each call in order, and whoever plays the Dart side
 * reads them and answers through their callbacks.
 */
public class MethodChannel {

    /**
     * The answer to one call, as the Dart side gives it.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /**
     * One call to the Dart side; result is null for a call that wants no answer.
     */
    public static final class Call {
        public final String method;
        public final Object arguments;
        public final Result result;

        Call(String method, Object arguments, Result result) {
            this.method = method;
            this.arguments = arguments;
            this.result = result;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        calls.add(new Call(method, arguments, result));
    }
}
