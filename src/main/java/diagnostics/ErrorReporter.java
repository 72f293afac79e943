/*
 * Writes one error line to the app log holding the EID, the message and the exception's text,
 * through a single instance shared by all callers.
 */
package diagnostics;

import util.AppLog;

public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(String eid, String message, Exception exception) {
        AppLog.error(TAG, String.format("eid:%s %s %s", eid, message, exception));
    }
}
