package ed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Flutter method channel to the Dart UI, under the names the code calls. No
 * registry serves the Flutter embedding, and the Dart side is not here: this channel keeps each
 * call in order, and whoever plays the Dart side reads them and answers through their callbacks.
 */
public class k_2 {

    /**
     * The answer to one call, as the Dart side gives it.
     */
    public interface d_2 {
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
        public final d_2 result;

        Call(String method, Object arguments, d_2 result) {
            this.method = method;
            this.arguments = arguments;
            this.result = result;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();

    public void c(String method, Object arguments) {
        d(method, arguments, null);
    }

    public void d(String method, Object arguments, d_2 result) {
        calls.add(new Call(method, arguments, result));
    }
}
