/*
 * Lists every profile on the card as one map of strings per profile. execute sends the request
 * through a fresh block transmitter, walks the entries under BF2D then A0, and decodes each one's
 * ICCID, state and names. NotificationQueue and PredownloadTask also use text to read UTF-8
 * values.
 */
package lpa;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.jalderex.ApduChannelException;
import app.jalderex.HexCodec;
import app.jalderex.SecureElementTransport;
import app.jalderex.ReaderNotPresentException;
import progress.ApduTransmitter;
import util.HexUtil;

/**
 * ES10c GetProfilesInfo for every profile on the card.
 */
public class ProfileListCommand {
    private final SecureElementTransport transport;

    public ProfileListCommand(SecureElementTransport transport) {
        this.transport = transport;
    }

    /**
     * @return a map a profile, or null when the card gives no answer or an error.
     */
    public List<Map<String, String>> execute() throws ApduChannelException, ReaderNotPresentException, IOException {
        String response = new ApduTransmitter().transmit(transport, "BF2D00");
        // An empty answer becomes null before find is called, so an unanswered request and a
        // missing list end the same way.
        String list = response.isEmpty() ? null : HexCodec.find(response, "BF2D", "A0");
        if (list == null) {
            return null;
        }
        List<Map<String, String>> profiles = new ArrayList<>();
        for (HexCodec.Tlv info : HexCodec.parse(list)) {
            Map<String, String> profile = new HashMap<>();
            profile.put("iccid", HexUtil.decodeIccid(HexCodec.find(info.value, "5A")));
            // Only a 9F70 value of 01 reads as enabled; any other value, or none, reads as
            // disabled.
            profile.put("profileState", "01".equals(HexCodec.find(info.value, "9F70")) ? "enabled" : "disabled");
            String nickname = HexCodec.find(info.value, "90");
            // When the profile has no nickname, the key is left out rather than set to null.
            if (nickname != null) {
                profile.put("profileNickname", text(nickname));
            }
            profile.put("serviceProviderName", text(HexCodec.find(info.value, "91")));
            profile.put("profileName", text(HexCodec.find(info.value, "92")));
            profiles.add(profile);
        }
        return profiles;
    }

    /**
     * Hex to UTF-8 text: "4F70" gives "Op".
     */
    static String text(String hex) {
        return new String(HexUtil.hexToBytes(hex), StandardCharsets.UTF_8);
    }
}
