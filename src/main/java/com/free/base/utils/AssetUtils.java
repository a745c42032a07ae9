/*
 * Reads one file from the app's assets into memory through a 4 KB buffer and decodes it.
 */
package com.free.base.utils;

import com.free.base.helper.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AssetUtils {

    private AssetUtils() {
    }

    /**
     * The whole asset as UTF-8 text, "" when it cannot be read.
     */
    public static String readAsset(String name) {
        // try-with-resources closes the stream on both paths. Any exception, including a missing
        // asset or Utils not yet initialised, is logged and gives "", so an empty asset and an
        // unreadable one look alike.
        try (InputStream in = Utils.getApp().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
