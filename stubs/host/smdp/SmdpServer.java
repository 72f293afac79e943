/*
 * Runs an in-process HTTPS server for ES9+ JSON posts. initiateAuthentication opens a transaction
 * under a random id, authenticateClient ties that transaction to an added order by its matchingId,
 * and getBoundProfilePackage removes the transaction and builds a package from that order.
 */
package smdp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.jalderex.HexCodec;
import util.HexUtil;

/**
 * Stand-in for an operator's SM-DP+ (the ES9+ side of GSMA SGP.22, shared/PROTOCOL.md): no such
 * server can be reached here. It serves HTTPS on localhost at a free port, with a key that keytool
 * makes when it starts and that this JVM's default HTTPS socket factory is set to trust, as a test
 * phone trusts its operator's server. It holds the profile orders that a run or test adds, answers
 * the five ES9+ functions from them, and keeps the notifications it receives.
 */
public class SmdpServer implements AutoCloseable {
    private static final String PATH = "/gsma/rsp2/es9plus/";
    private static final int PROFILE_SIZE = 600;

    private static final class Order {
        final String iccid;
        final String serviceProviderName;
        final String profileName;
        final String confirmationCode;

        Order(String iccid, String serviceProviderName, String profileName, String confirmationCode) {
            this.iccid = iccid;
            this.serviceProviderName = serviceProviderName;
            this.profileName = profileName;
            this.confirmationCode = confirmationCode;
        }
    }

    private static final class Transaction {
        final String serverChallenge;
        Order order;

        Transaction(String serverChallenge) {
            this.serverChallenge = serverChallenge;
        }
    }

    /** The pending notifications received, hex. */
    public final List<String> notifications = new CopyOnWriteArrayList<>();
    /** Open transactions by id: from initiateAuthentication until the package, a cancel or a failure. */
    public final Map<String, Transaction> transactions = new ConcurrentHashMap<>();

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public SmdpServer() throws Exception {
        SSLContext tls = makeKey();
        // This replaces the default HTTPS socket factory for the whole JVM, so every later
        // HttpsURLConnection in the process trusts only this server's key.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    /**
     * @param confirmationCode null when the order needs none.
     */
    public void addOrder(String matchingId, String iccid, String serviceProviderName, String profileName, String confirmationCode) {
        orders.put(matchingId, new Order(iccid, serviceProviderName, profileName, confirmationCode));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * A new EC key and its self-signed certificate for localhost, in a keystore that keytool
     * writes; the same store serves the server's key and the clients' trust.
     */
    private static SSLContext makeKey() throws Exception {
        Path dir = Files.createTempDirectory("smdp");
        Path store = dir.resolve("smdp.p12");
        String password = UUID.randomUUID().toString();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "smdp", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", password).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject answer = answer(exchange.getRequestURI().getPath().substring(PATH.length()), request);
            if (answer == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.getResponseHeaders().set("X-Admin-Protocol", "gsma/rsp/v2.2.0");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * @return the answer's body, or null for handleNotification, answered with no body.
     */
    private JsonObject answer(String function, JsonObject request) {
        switch (function) {
            case "initiateAuthentication":
                return initiateAuthentication(hex(request, "euiccChallenge"), hex(request, "euiccInfo1"));
            case "authenticateClient":
                return authenticateClient(request.get("transactionId").getAsString(), hex(request, "authenticateServerResponse"));
            case "getBoundProfilePackage":
                return getBoundProfilePackage(request.get("transactionId").getAsString(), hex(request, "prepareDownloadResponse"));
            case "cancelSession":
                String tid = request.get("transactionId").getAsString();
                String cancelled = HexCodec.find(hex(request, "cancelSessionResponse"), "BF41", "A0", "30", "80");
                if (!tid.equals(cancelled) || transactions.remove(tid) == null) {
                    return failed("8.10.1", "3.9", "Unknown transaction");
                }
                return success();
            case "handleNotification":
                notifications.add(hex(request, "pendingNotification"));
                return null;
            default:
                return failed("8.1", "1.1", "Unknown function " + function);
        }
    }

    private JsonObject initiateAuthentication(String euiccChallenge, String euiccInfo1) {
        String tid = randomHex(16);
        Transaction transaction = new Transaction(randomHex(16));
        String ciKeyId = HexCodec.first(HexCodec.find(euiccInfo1, "BF20", "A9"), "04").encoded;
        String serverSigned1 = HexCodec.tlv("30", HexCodec.tlv("80", tid) + HexCodec.tlv("81", euiccChallenge)
                + HexCodec.tlv("83", text(address())) + HexCodec.tlv("84", transaction.serverChallenge));
        transactions.put(tid, transaction);
        JsonObject answer = success();
        answer.addProperty("transactionId", tid);
        answer.addProperty("serverSigned1", base64(serverSigned1));
        // The signature and certificate are fixed empty values. A real SM-DP+ signs serverSigned1
        // with its own key and sends its certificate, so no real eUICC would accept this answer.
        answer.addProperty("serverSignature1", base64("5F3700"));
        answer.addProperty("euiccCiPKIdToBeUsed", base64(ciKeyId));
        answer.addProperty("serverCertificate", base64("3000"));
        return answer;
    }

    private JsonObject authenticateClient(String tid, String authenticateServerResponse) {
        Transaction transaction = transactions.get(tid);
        String euiccSigned1 = HexCodec.find(authenticateServerResponse, "BF38", "A0", "30");
        // Only the transaction id and the server challenge are compared here. A real SM-DP+ also
        // verifies the eUICC's signature and certificate chain before it goes on.
        if (transaction == null || euiccSigned1 == null || !tid.equals(HexCodec.find(euiccSigned1, "80"))
                || !transaction.serverChallenge.equals(HexCodec.find(euiccSigned1, "84"))) {
            transactions.remove(tid);
            return failed("8.1", "6.1", "Verification failed");
        }
        Order order = orders.get(utf8(HexCodec.find(euiccSigned1, "A0", "80")));
        if (order == null) {
            transactions.remove(tid);
            return failed("8.2.6", "3.8", "Unknown matchingId");
        }
        transaction.order = order;
        String smdpSigned2 = HexCodec.tlv("30", HexCodec.tlv("80", tid) + "0101" + (order.confirmationCode == null ? "00" : "FF"));
        JsonObject answer = success();
        answer.addProperty("transactionId", tid);
        answer.addProperty("profileMetadata", base64(metadata(order)));
        answer.addProperty("smdpSigned2", base64(smdpSigned2));
        answer.addProperty("smdpSignature2", base64("5F3700"));
        answer.addProperty("smdpCertificate", base64("3000"));
        return answer;
    }

    private JsonObject getBoundProfilePackage(String tid, String prepareDownloadResponse) {
        Transaction transaction = transactions.remove(tid);
        String euiccSigned2 = HexCodec.find(prepareDownloadResponse, "BF21", "A0", "30");
        if (transaction == null || transaction.order == null || euiccSigned2 == null || !tid.equals(HexCodec.find(euiccSigned2, "80"))) {
            return failed("8.10.1", "3.9", "Unknown transaction");
        }
        Order order = transaction.order;
        if (order.confirmationCode != null && !hashCc(order.confirmationCode, tid).equals(HexCodec.find(euiccSigned2, "04"))) {
            return failed("8.2.7", "2.2", "Confirmation code refused");
        }
        String bpp = HexCodec.tlv("BF36", HexCodec.tlv("BF23", HexCodec.tlv("80", tid))
                + HexCodec.tlv("A1", HexCodec.tlv("88", metadata(order))) + HexCodec.tlv("A3", HexCodec.tlv("86", randomHex(PROFILE_SIZE))));
        JsonObject answer = success();
        answer.addProperty("transactionId", tid);
        answer.addProperty("boundProfilePackage", base64(bpp));
        return answer;
    }

    private static String metadata(Order order) {
        return HexCodec.tlv("BF25", HexCodec.tlv("5A", HexUtil.encodeIccid(order.iccid))
                + HexCodec.tlv("91", text(order.serviceProviderName)) + HexCodec.tlv("92", text(order.profileName)));
    }

    private static String hashCc(String code, String tid) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(sha256.digest(code.getBytes(StandardCharsets.UTF_8)));
            return HexUtil.bytesToHex(sha256.digest(HexUtil.hexToBytes(tid)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject success() {
        return header("Executed-Success", null);
    }

    private static JsonObject failed(String subjectCode, String reasonCode, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("subjectCode", subjectCode);
        data.addProperty("reasonCode", reasonCode);
        data.addProperty("message", message);
        return header("Failed", data);
    }

    private static JsonObject header(String status, JsonObject statusCodeData) {
        JsonObject execution = new JsonObject();
        execution.addProperty("status", status);
        if (statusCodeData != null) {
            execution.add("statusCodeData", statusCodeData);
        }
        JsonObject header = new JsonObject();
        header.add("functionExecutionStatus", execution);
        JsonObject answer = new JsonObject();
        answer.add("header", header);
        return answer;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexUtil.bytesToHex(value);
    }

    private static String hex(JsonObject request, String field) {
        return HexUtil.bytesToHex(Base64.getDecoder().decode(request.get(field).getAsString()));
    }

    private static String base64(String hex) {
        return Base64.getEncoder().encodeToString(HexUtil.hexToBytes(hex));
    }

    private static String text(String value) {
        return HexUtil.bytesToHex(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String utf8(String hex) {
        return new String(HexUtil.hexToBytes(hex), StandardCharsets.UTF_8);
    }
}
