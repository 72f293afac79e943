/*
 * Runs one profile download against an SM-DP+ in two calls that must come in order: prepare, then
 * install, and install only after prepare returned true. prepare exchanges the card's challenge
 * and info with the server, has the card authenticate the server, sends the card's answer back,
 * and keeps in fields the transaction ID and signed data that install needs. install hands that
 * data to the card, fetches the bound profile package and loads it, or cancels the session when a
 * needed confirmation code is missing. The caller reads iccid, spn and ccRequiredFlag between the
 * two calls.
 */
package lpa;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import app.jalderex.ApduChannelException;
import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import download.DownloadParams;
import errors.CancelFinishException;
import profile.ProfileStore;
import progress.ApduTransmitter;
import progress.ProfileEventListener;
import util.HexUtil;

/**
 * One profile download from an SM-DP+: prepare authenticates the card and the server to each
 * other and reads the profile's metadata, install fetches the bound profile package and loads it.
 */
public class PredownloadTask {
    /**
     * Empty until prepare fills them from the server's profile metadata; setIccid can also
     * overwrite iccid.
     */
    public String iccid = "";
    public String spn = "";
    public boolean ccRequiredFlag = false;

    private final String address;
    private final String matchingId;
    private final String imeiNumber;
    private final DownloadParams downloadParams;
    private final SecureElementTransport transport;
    private final ProfileStore profileStore;
    private final ApduTransmitter transmitter = new ApduTransmitter();

    /**
     * Session state written by prepare and read by install; all four stay null if prepare stopped
     * early or never ran.
     */
    private String transactionId;
    private String smdpSigned2;
    private String smdpSignature2;
    private String smdpCertificate;

    public PredownloadTask(String address, String matchingId, String imeiNumber, DownloadParams downloadParams,
                           SecureElementTransport transport, ProfileStore profileStore) {
        this.address = address;
        this.matchingId = matchingId;
        this.imeiNumber = imeiNumber;
        this.downloadParams = downloadParams;
        this.transport = transport;
        this.profileStore = profileStore;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public ProfileEventListener getEventListener() {
        return downloadParams.eventListener;
    }

    /**
     * @return true once the SM-DP+ has authenticated the card, false when it reports a failure
     *     (the card's own AuthenticateServer error reaches it and fails there).
     */
    public boolean prepare() throws ApduChannelException, CancelFinishException, IOException {
        // The card's challenge is the 80 value under BF2E; the whole answer to BF2000 is sent to
        // the server unparsed as euiccInfo1.
        String euiccChallenge = HexCodec.find(transmitter.transmit(transport, "BF2E00"), "BF2E", "80");
        String euiccInfo1 = transmitter.transmit(transport, "BF2000");
        JsonObject server = Es9PlusClient.call(address, "initiateAuthentication", Map.of(
                "euiccChallenge", Es9PlusClient.base64(euiccChallenge),
                "euiccInfo1", Es9PlusClient.base64(euiccInfo1),
                "smdpAddress", address));
        if (server == null) {
            return false;
        }
        // Kept as the server sent it, and later read as hex digits both in the cancel request and
        // in the confirmation-code hash.
        transactionId = server.get("transactionId").getAsString();

        // TAC: the first 8 IMEI digits in BCD; the IMEI itself is swapped like an ICCID.
        String deviceInfo = HexCodec.tlv("80", imeiNumber.substring(0, 8)) + "A100" + HexCodec.tlv("82", HexUtil.encodeIccid(imeiNumber));
        // The matching ID goes in as the hex of its UTF-8 bytes, so "ORDER-1" becomes
        // 4F524445522D31. For the IMEI 356938035643809, the device info holds 35693803 under 80
        // and the padded, swapped 53968330653408F9 under 82.
        String ctxParams1 = HexCodec.tlv("A0", HexCodec.tlv("80", HexUtil.bytesToHex(matchingId.getBytes(StandardCharsets.UTF_8)))
                + HexCodec.tlv("A1", deviceInfo));
        // The four server fields are turned back into hex and placed in this order inside BF38,
        // followed by ctxParams1.
        String authenticateServer = HexCodec.tlv("BF38", Es9PlusClient.hex(server, "serverSigned1")
                + Es9PlusClient.hex(server, "serverSignature1") + Es9PlusClient.hex(server, "euiccCiPKIdToBeUsed")
                + Es9PlusClient.hex(server, "serverCertificate") + ctxParams1);
        // A request over 255 bytes goes out in several blocks, and the answer used is the one to
        // the last block.
        String authenticateServerResponse = transmitter.transmit(transport, authenticateServer);

        JsonObject client = Es9PlusClient.call(address, "authenticateClient", Map.of(
                "transactionId", transactionId,
                "authenticateServerResponse", Es9PlusClient.base64(authenticateServerResponse)));
        if (client == null) {
            return false;
        }
        // The ICCID is turned from card order back into digits, and spn is the 91 value read as
        // UTF-8; both come from under BF25.
        String metadata = Es9PlusClient.hex(client, "profileMetadata");
        iccid = HexUtil.decodeIccid(HexCodec.find(metadata, "BF25", "5A"));
        spn = ProfileListCommand.text(HexCodec.find(metadata, "BF25", "91"));
        smdpSigned2 = Es9PlusClient.hex(client, "smdpSigned2");
        smdpSignature2 = Es9PlusClient.hex(client, "smdpSignature2");
        smdpCertificate = Es9PlusClient.hex(client, "smdpCertificate");
        // Any value other than 00 under 30 then 01 counts as required, and so does no value at
        // all.
        ccRequiredFlag = !"00".equals(HexCodec.find(smdpSigned2, "30", "01"));
        return true;
    }

    /**
     * @return true when the card reports the profile installed.
     * @throws CancelFinishException when a confirmation code is required and none was given: the
     *     session is then cancelled on the card and on the SM-DP+.
     */
    public boolean install() throws ApduChannelException, CancelFinishException, IOException {
        String code = downloadParams.confirmationCode;
        if (ccRequiredFlag && code.isEmpty()) {
            // Reason 0: the end user rejected the download.
            String cancelSessionResponse = transmitter.transmit(transport, HexCodec.tlv("BF41", HexCodec.tlv("80", transactionId) + "810100"));
            // An IOException from this call propagates in place of the CancelFinishException.
            Es9PlusClient.call(address, "cancelSession", Map.of(
                    "transactionId", transactionId,
                    "cancelSessionResponse", Es9PlusClient.base64(cancelSessionResponse)));
            throw new CancelFinishException(String.format("transaction %s needs a confirmation code: cancelled", transactionId));
        }

        // Without the flag no 04 element is sent, so a code given for an order that needs none is
        // not used.
        String hashCc = ccRequiredFlag ? HexCodec.tlv("04", hashConfirmationCode(code)) : "";
        // The parts are joined in this order inside BF21, with the hashed code between the
        // signature and the certificate.
        String prepareDownloadResponse = transmitter.transmit(transport, HexCodec.tlv("BF21", smdpSigned2 + smdpSignature2 + hashCc + smdpCertificate));
        JsonObject bpp = Es9PlusClient.call(address, "getBoundProfilePackage", Map.of(
                "transactionId", transactionId,
                "prepareDownloadResponse", Es9PlusClient.base64(prepareDownloadResponse)));
        if (bpp == null) {
            return false;
        }
        // The whole package is sent as one command; the transmitter splits it into 255-byte
        // blocks, and only the answer to the last block is checked.
        String result = transmitter.transmit(transport, Es9PlusClient.hex(bpp, "boundProfilePackage"));
        // True only when the answer has an A0 under BF37, BF27 and A2; the value itself is not
        // inspected.
        return HexCodec.find(result, "BF37", "BF27", "A2", "A0") != null;
    }

    /**
     * SHA-256(SHA-256(code) || transactionId).
     */
    private String hashConfirmationCode(String code) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] codeHash = sha256.digest(code.getBytes(StandardCharsets.UTF_8));
            // digest resets the MessageDigest, so this update starts a second, separate hash over
            // the code's hash followed by the transaction ID's bytes.
            sha256.update(codeHash);
            return HexUtil.bytesToHex(sha256.digest(HexUtil.hexToBytes(transactionId)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
