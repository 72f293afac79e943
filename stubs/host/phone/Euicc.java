/*
 * Answers APDUs from in-memory state: transmit gathers STORE DATA blocks into one ES10 request,
 * es10 dispatches on its outer tag, and the handlers change the profiles, notifications and
 * download session before building the reply TLVs. Only ISD-R and ISD are selectable here, whereas
 * a real eUICC also holds an ECASD.
 */
package phone;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.jalderex.HexCodec;
import util.HexUtil;

/**
 * Stand-in for the eUICC in a phone's SIM slot: no device is here. It holds its EID, SCID, ATR,
 * profiles, queued notifications and the current download session, and answers the APDUs and ES10
 * functions of shared/PROTOCOL.md from that state. Nothing is signed or checked cryptographically.
 */
public class Euicc {
    public static final String ISD_R = "A0000005591010FFFFFFFF8900000100";
    public static final String ISD = "A000000533C000FF860000000427";
    private static final String PROFILE_VERSION = "020300";
    private static final String SVN = "020200";
    private static final String FIRMWARE = "010400";
    private static final String CI_KEY_ID = "F54172BDF98A95D65CBEB88A38A1C11D800A85C3";

    public static final class Profile {
        public final String iccid;
        public volatile boolean enabled;
        public final String nickname;
        public final String serviceProviderName;
        public final String profileName;
        public final String notificationAddress;
        final int size;

        Profile(String iccid, boolean enabled, String nickname, String serviceProviderName, String profileName,
                String notificationAddress, int size) {
            this.iccid = iccid;
            this.enabled = enabled;
            this.nickname = nickname;
            this.serviceProviderName = serviceProviderName;
            this.profileName = profileName;
            this.notificationAddress = notificationAddress;
            this.size = size;
        }
    }

    public final String eid;
    public final String scid;
    public final String atr = "3B9F96801FC78031E073FE211B63F100AD830F9000";
    /** Profiles by ICCID, in the order they came. */
    public final Map<String, Profile> profiles = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Pending notifications by sequence number (hex): [metadata, pending notification]. */
    public final Map<String, String[]> notifications = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The download session's transaction, from AuthenticateServer until its package or cancel. */
    public volatile String transactionId = null;

    private final SecureRandom random = new SecureRandom();
    private final StringBuilder storeData = new StringBuilder();
    private int nextSeq = 1;
    private long freeNvm = 0x80000;
    private String challenge = null;
    private String serverAddress = null;

    public Euicc(String eid, String scid) {
        this.eid = eid;
        this.scid = scid;
    }

    public Euicc addProfile(String iccid, boolean enabled, String nickname, String serviceProviderName, String profileName) {
        profiles.put(iccid, new Profile(iccid, enabled, nickname, serviceProviderName, profileName, null, 0));
        return this;
    }

    public boolean hasApplet(String aid) {
        return aid.equalsIgnoreCase(ISD_R) || aid.equalsIgnoreCase(ISD);
    }

    /**
     * One APDU on a logical channel to the applet aid; the answer ends with its status word.
     */
    public synchronized byte[] transmit(String aid, byte[] command) {
        String apdu = HexUtil.bytesToHex(command);
        String answer = "6D00";
        // GET DATA to the ISD returns the SCID whatever data object the command names, whereas a
        // real card answers according to the tag requested.
        if (aid.equalsIgnoreCase(ISD) && apdu.startsWith("80CA")) {
            answer = scid + "9000";
        } else if (aid.equalsIgnoreCase(ISD_R) && apdu.startsWith("80E2")) {
            int p1 = Integer.parseInt(apdu.substring(4, 6), 16);
            int lc = Integer.parseInt(apdu.substring(8, 10), 16);
            if (apdu.startsWith("00", 6)) {
                storeData.setLength(0);
            }
            storeData.append(apdu, 10, 10 + 2 * lc);
            if (p1 == 0x11) {
                answer = "9000";
            } else {
                String response = es10(storeData.toString());
                storeData.setLength(0);
                answer = response == null ? "6A80" : response + "9000";
            }
        }
        return HexUtil.hexToBytes(answer);
    }

    private String es10(String request) {
        HexCodec.Tlv command = HexCodec.parse(request).get(0);
        String value = command.value;
        switch (command.tag) {
            case "BF3E":
                return HexCodec.tlv("BF3E", HexCodec.tlv("5A", eid));
            case "BF2D":
                return profilesInfo(HexCodec.find(value, "A0", "5A"), HexCodec.find(value, "5C"));
            case "BF31":
                return enable(HexCodec.find(value, "A0", "5A"));
            case "BF32":
                return disable(HexCodec.find(value, "A0", "5A"));
            case "BF33":
                return delete(HexCodec.find(value, "5A"));
            case "BF20":
                String ciKey = HexCodec.tlv("04", CI_KEY_ID);
                return HexCodec.tlv("BF20", HexCodec.tlv("82", SVN) + HexCodec.tlv("A9", ciKey) + HexCodec.tlv("AA", ciKey));
            case "BF22":
                return euiccInfo2();
            case "BF2E":
                challenge = randomHex(16);
                return HexCodec.tlv("BF2E", HexCodec.tlv("80", challenge));
            case "BF38":
                return authenticateServer(value);
            case "BF21":
                return prepareDownload(value);
            case "BF36":
                return loadBoundProfilePackage(value);
            case "BF41":
                transactionId = null;
                String cancelled = HexCodec.tlv("80", HexCodec.find(value, "80")) + "0600" + HexCodec.tlv("81", HexCodec.find(value, "81"));
                return HexCodec.tlv("BF41", HexCodec.tlv("A0", HexCodec.tlv("30", cancelled) + "5F3700"));
            case "BF28":
                StringBuilder list = new StringBuilder();
                synchronized (notifications) {
                    notifications.values().forEach(notification -> list.append(notification[0]));
                }
                return HexCodec.tlv("BF28", HexCodec.tlv("A0", list.toString()));
            case "BF2B":
                String[] notification = notifications.get(HexCodec.find(value, "A0", "80"));
                return HexCodec.tlv("BF2B", HexCodec.tlv("A0", notification == null ? "" : notification[1]));
            case "BF30":
                return result("BF30", notifications.remove(HexCodec.find(value, "80")) == null ? 1 : 0);
            default:
                return null;
        }
    }

    private String profilesInfo(String searchedIccid, String tagList) {
        List<String> tags = tagList == null ? null : tags(tagList);
        StringBuilder list = new StringBuilder();
        synchronized (profiles) {
            for (Profile profile : profiles.values()) {
                String iccid = HexUtil.encodeIccid(profile.iccid);
                if (searchedIccid != null && !searchedIccid.equalsIgnoreCase(iccid)) {
                    continue;
                }
                StringBuilder fields = new StringBuilder();
                field(fields, tags, "5A", iccid);
                field(fields, tags, "9F70", profile.enabled ? "01" : "00");
                if (profile.nickname != null) {
                    field(fields, tags, "90", text(profile.nickname));
                }
                field(fields, tags, "91", text(profile.serviceProviderName));
                field(fields, tags, "92", text(profile.profileName));
                list.append(HexCodec.tlv("E3", fields.toString()));
            }
        }
        return HexCodec.tlv("BF2D", HexCodec.tlv("A0", list.toString()));
    }

    private static void field(StringBuilder fields, List<String> tags, String tag, String value) {
        if (tags == null || tags.contains(tag)) {
            fields.append(HexCodec.tlv(tag, value));
        }
    }

    private static List<String> tags(String tagList) {
        List<String> tags = new ArrayList<>();
        int pos = 0;
        while (pos < tagList.length()) {
            int end = HexCodec.tagEnd(tagList, pos);
            tags.add(tagList.substring(pos, end));
            pos = end;
        }
        return tags;
    }

    private String enable(String encodedIccid) {
        Profile profile = profile(encodedIccid);
        if (profile == null || profile.enabled) {
            return result("BF31", profile == null ? 1 : 2);
        }
        profiles.values().forEach(other -> other.enabled = false);
        profile.enabled = true;
        queue(profile, "40");
        return result("BF31", 0);
    }

    private String disable(String encodedIccid) {
        Profile profile = profile(encodedIccid);
        if (profile == null || !profile.enabled) {
            return result("BF32", profile == null ? 1 : 2);
        }
        profile.enabled = false;
        queue(profile, "20");
        return result("BF32", 0);
    }

    private String delete(String encodedIccid) {
        Profile profile = profile(encodedIccid);
        if (profile == null || profile.enabled) {
            return result("BF33", profile == null ? 1 : 2);
        }
        profiles.remove(profile.iccid);
        freeNvm += profile.size;
        queue(profile, "10");
        return result("BF33", 0);
    }

    private Profile profile(String encodedIccid) {
        return encodedIccid == null ? null : profiles.get(HexUtil.decodeIccid(encodedIccid));
    }

    private static String result(String tag, int code) {
        return HexCodec.tlv(tag, HexCodec.tlv("80", String.format("%02X", code)));
    }

    private String euiccInfo2() {
        String resources = HexCodec.tlv("84", HexCodec.tlv("82", String.format("%08X", freeNvm)));
        return HexCodec.tlv("BF22", HexCodec.tlv("81", PROFILE_VERSION) + HexCodec.tlv("82", SVN)
                + HexCodec.tlv("83", FIRMWARE) + resources);
    }

    private String authenticateServer(String value) {
        String serverSigned1 = HexCodec.find(value, "30");
        String tid = HexCodec.find(serverSigned1, "80");
        if (challenge == null || !challenge.equals(HexCodec.find(serverSigned1, "81"))) {
            return HexCodec.tlv("BF38", HexCodec.tlv("A1", HexCodec.tlv("80", tid) + "020106"));
        }
        challenge = null;
        transactionId = tid;
        serverAddress = HexCodec.find(serverSigned1, "83");
        String euiccSigned1 = HexCodec.tlv("30", HexCodec.tlv("80", tid) + HexCodec.tlv("83", serverAddress)
                + HexCodec.tlv("84", HexCodec.find(serverSigned1, "84")) + euiccInfo2() + HexCodec.first(value, "A0").encoded);
        // The signature and both certificate sequences are sent empty, whereas a real eUICC signs
        // euiccSigned1 and sends its own certificate and its EUM certificate.
        return HexCodec.tlv("BF38", HexCodec.tlv("A0", euiccSigned1 + "5F3700" + "3000" + "3000"));
    }

    private String prepareDownload(String value) {
        String smdpSigned2 = HexCodec.find(value, "30");
        String tid = HexCodec.find(smdpSigned2, "80");
        String hashCc = HexCodec.find(value, "04");
        int error = !tid.equals(transactionId) ? 5 : hashCc == null && !"00".equals(HexCodec.find(smdpSigned2, "01")) ? 2 : 0;
        if (error != 0) {
            return HexCodec.tlv("BF21", HexCodec.tlv("A1", HexCodec.tlv("80", tid) + String.format("0201%02X", error)));
        }
        // The one-time public key is 65 random bytes rather than a generated key pair, so no
        // session keys can be derived from it.
        String euiccSigned2 = HexCodec.tlv("30", HexCodec.tlv("80", tid) + HexCodec.tlv("5F49", randomHex(65))
                + (hashCc == null ? "" : HexCodec.tlv("04", hashCc)));
        return HexCodec.tlv("BF21", HexCodec.tlv("A0", euiccSigned2 + "5F3700"));
    }

    private String loadBoundProfilePackage(String value) {
        // A real eUICC receives the bound package in several segments and decrypts it; this one
        // takes it in one request, reads the metadata as plain text and checks only the
        // transaction ID.
        String tid = HexCodec.find(value, "BF23", "80");
        if (!tid.equals(transactionId)) {
            // bppCommandId 0 (initialiseSecureChannel), reason 3 (invalid transaction id)
            String error = HexCodec.tlv("A2", HexCodec.tlv("A1", "800100810103"));
            return HexCodec.tlv("BF37", HexCodec.tlv("BF27", HexCodec.tlv("80", tid) + error) + "5F3700");
        }
        transactionId = null;
        String metadata = HexCodec.find(value, "A1", "88");
        int size = HexCodec.find(value, "A3", "86").length() / 2;
        Profile profile = new Profile(HexUtil.decodeIccid(HexCodec.find(metadata, "BF25", "5A")), false, null,
                utf8(HexCodec.find(metadata, "BF25", "91")), utf8(HexCodec.find(metadata, "BF25", "92")), utf8(serverAddress), size);
        profiles.put(profile.iccid, profile);
        freeNvm -= size;
        String aid = String.format("A0000005591010FFFFFFFF8900%04X00", 0x1000 + profiles.size());
        String notification = metadata(profile, "80");
        String installed = HexCodec.tlv("A2", HexCodec.tlv("A0", HexCodec.tlv("4F", aid) + "0400"));
        String result = HexCodec.tlv("BF37", HexCodec.tlv("BF27", HexCodec.tlv("80", tid) + notification + installed) + "5F3700");
        notifications.put(HexCodec.find(notification, "BF2F", "80"), new String[] {notification, result});
        return result;
    }

    /**
     * Queues the notification of an enable, disable or delete, for a profile that names an SM-DP+.
     */
    private void queue(Profile profile, String operation) {
        if (profile.notificationAddress != null) {
            String notification = metadata(profile, operation);
            String pending = HexCodec.tlv("30", notification + "5F3700");
            notifications.put(HexCodec.find(notification, "BF2F", "80"), new String[] {notification, pending});
        }
    }

    private String metadata(Profile profile, String operation) {
        String seq = String.format("%02X", nextSeq++);
        return HexCodec.tlv("BF2F", HexCodec.tlv("80", seq) + "810207" + operation
                + HexCodec.tlv("0C", text(profile.notificationAddress)) + HexCodec.tlv("5A", HexUtil.encodeIccid(profile.iccid)));
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexUtil.bytesToHex(value);
    }

    private static String text(String value) {
        return HexUtil.bytesToHex(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String utf8(String hex) {
        return new String(HexUtil.hexToBytes(hex), StandardCharsets.UTF_8);
    }
}
