/*
 * Checks that DesCipher round-trips text and that the bundled server asset decrypts into an
 * InitResponse with servers. It also checks that text encrypted under a different key, or text
 * that is not Base64 at all, decrypts to null instead of throwing.
 */
package com.free.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.free.allconnect.bean.InitResponse;
import com.free.base.utils.AssetUtils;
import com.free.base.utils.DesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** Job "what the app stores is encrypted and read back with the project's key". */
@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {

    @Test
    public void storedDataRoundTripsWithTheProjectKey() throws Exception {
        String json = "{\"country\":\"US\",\"host\":\"vpn1.local\"}";
        String stored = DesCipher.encryptString(json);
        // The host fragment must not show through in the stored form.
        assertFalse(stored.contains("vpn1"));
        assertEquals(json, DesCipher.decryptString(stored));

        // The bundled config is in that form and decodes to the servers the app lists.
        InitResponse config = JSON.parseObject(DesCipher.decryptString(AssetUtils.readAsset("server")),
                InitResponse.class);
        // The asset is read, decrypted and parsed with fastjson; a null decrypt would fail the
        // parse or leave the list empty.
        assertFalse(config.getServers().isEmpty());

        // Under another key: no text, and no crash.
        Cipher other = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // This uses the same DES in CBC mode with PKCS5 padding, a fixed IV and Base64 output as
        // stored values, but a different key. The result has the right shape, so only the key
        // tells it apart.
        other.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("OtherKey".getBytes())),
                new IvParameterSpec("iV8bYt3s".getBytes()));
        String foreign = Base64.encodeToString(other.doFinal(json.getBytes()), Base64.DEFAULT);
        // If both ciphertexts were equal, the key would be the same and the null check below would
        // prove nothing.
        assertNotEquals(stored, foreign);
        // A wrong key gives null rather than garbage text or an exception.
        assertNull(DesCipher.decryptString(foreign));
        assertNull(DesCipher.decryptString("not base64 at all!"));
    }
}
