/*
 * Converts strings to and from Base64 text encrypted with DES in CBC mode with PKCS5 padding.
 * encryptString and decryptString turn text into bytes with the platform default charset and hand
 * off to the byte methods. Those methods rebuild the key and IV on every call from the same two
 * static arrays, so ciphertext only round-trips while both arrays stay unchanged. Any failure,
 * such as bad Base64, a wrong key or bad padding, is printed and turns into a null return.
 */
package com.free.base.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
    public static String decryptString(String data) {
        return decryptBytes(data.getBytes());
    }

    public static String decryptBytes(byte[] src) {
        try {
            // Decoding with DEFAULT accepts the line breaks that encryptBytes inserts with its own
            // DEFAULT encoding.
            byte[] decodeByte = Base64.decode(src, Base64.DEFAULT);
            DESKeySpec desKey = new DESKeySpec(androidx.appcompat.app.a.a);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = secretKeyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(androidx.appcompat.app.a.b);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            return new String(cipher.doFinal(decodeByte));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptString(String data) {
        return encryptBytes(data.getBytes());
    }

    public static String encryptBytes(byte[] src) {
        try {
            DESKeySpec desKey = new DESKeySpec(androidx.appcompat.app.a.a);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(androidx.appcompat.app.a.b);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte encryptedData[] = cipher.doFinal(src);
            // The DEFAULT flag wraps output at 76 characters and ends it with a newline, so
            // callers comparing or embedding the result must allow for that.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
