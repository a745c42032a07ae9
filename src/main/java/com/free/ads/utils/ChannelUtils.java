/*
 * Derives a fixed 32-character channel string by hashing the first signing certificate's bytes
 * with MD5 and writing the digest as upper-case hex. A failed package lookup falls back to hashing
 * the empty array, so the result changes only with the signing certificate.
 */
package com.free.ads.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChannelUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The channel is the upper-case hex MD5 of the app's signing certificate. With no certificate
     * it is the MD5 of no bytes (D41D8CD98F00B204E9800998ECF8427E); never null or empty.
     */
    public static String getChannel(Context context) {
        byte[] cert = new byte[0];
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                cert = info.signatures[0].toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(cert);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Writes the high nibble, then the low one; the mask undoes sign extension, e.g.
                // byte 0xD4 (-44) gives -3 & 0xf = 13, 'D', then 4, '4'.
                hex.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
