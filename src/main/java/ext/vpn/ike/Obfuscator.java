/*
 * XOR with the same mask is its own inverse, so decoding the Base64 and XORing again with MASK
 * restores the original UTF-8 bytes.
 */
package ext.vpn.ike;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Hides the IKEv2 secret passed to CharonVpnService in its "obfs" extra: the UTF-8 bytes are
 * XORed with a fixed mask and Base64 encoded. A null input gives null.
 */
public class Obfuscator {
    private static final byte[] MASK = "allconnect-ike".getBytes(StandardCharsets.UTF_8);

    public static String obfuscate(String secret) {
        if (secret == null) {
            return null;
        }
        byte[] bytes = secret.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // Byte i uses MASK[i % MASK.length], so the mask repeats for secrets longer than it.
            bytes[i] ^= MASK[i % MASK.length];
        }
        // NO_WRAP gives a single line with no trailing newline, so the value fits in an intent
        // extra unchanged.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
