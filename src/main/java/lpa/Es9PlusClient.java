/*
 * Posts a JSON request to an SM-DP+ function and returns the parsed answer once its header reports
 * success. Each request goes over HTTPS to the function's path under the given address, as UTF-8
 * JSON written by LocalProfileAssistantImpl.GSON. Callers turn card output into request fields
 * with base64 and read binary answer fields back with hex, so the download and notification code
 * works only on hex strings.
 */
package lpa;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import util.AppLog;
import util.HexUtil;

/**
 * ES9+, the LPA's HTTPS calls to an SM-DP+: JSON bodies whose binary fields are Base64.
 */
class Es9PlusClient {
    private static final String TAG = "Es9PlusClient";

    /**
     * @return the answer when the SM-DP+ executed the function (an empty object for an answer
     *     without a body, as handleNotification's), or null when it reports a failure.
     */
    static JsonObject call(String address, String function, Map<String, String> request) throws IOException {
        URL url = new URL("https://" + address + "/gsma/rsp2/es9plus/" + function);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("X-Admin-Protocol", "gsma/rsp/v2.2.0");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(LocalProfileAssistantImpl.GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
        }
        // A 204 answer has no body, so success is reported as an empty object that holds no
        // fields.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return new JsonObject();
        }
        // HttpURLConnection throws IOException from getInputStream when the status is 400 or
        // above, so such answers reach the caller as exceptions, not as null.
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
            JsonObject header = answer.getAsJsonObject("header");
            String status = header.getAsJsonObject("functionExecutionStatus").get("status").getAsString();
            if ("Executed-Success".equals(status)) {
                return answer;
            }
            // The whole header is logged so the failure's details are kept; the caller sees only
            // null.
            AppLog.error(TAG, String.format("%s %s failed: %s", address, function, header));
            return null;
        }
    }

    /**
     * Goes through raw bytes: the hex "0A0B" gives the Base64 "Cgs=".
     */
    static String base64(String hex) {
        return Base64.getEncoder().encodeToString(HexUtil.hexToBytes(hex));
    }

    /**
     * Reverses base64 for one answer field and gives uppercase hex: "Cgs=" gives "0A0B".
     */
    static String hex(JsonObject answer, String field) {
        return HexUtil.bytesToHex(Base64.getDecoder().decode(answer.get(field).getAsString()));
    }
}
