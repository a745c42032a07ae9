/*
 * Reads facts about this app from the PackageManager through the context that Utils holds, so
 * every method needs Utils.init to have run. The version and signature methods share
 * getPackageInfo, which turns a missing package into null; callers then return "" or -1 instead of
 * throwing.
 */
package com.free.base.helper.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import java.security.MessageDigest;

/**
 * Facts about this app (name, package, version, icon, signature) and installed packages.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getAppName() {
        return Utils.getApp().getApplicationInfo().loadLabel(Utils.getApp().getPackageManager()).toString();
    }

    public static String getAppPackageName() {
        return Utils.getApp().getPackageName();
    }

    public static Drawable getAppIcon() {
        return Utils.getApp().getApplicationInfo().loadIcon(Utils.getApp().getPackageManager());
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo(0);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo(0);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Upper-case hex SHA-1 of the first signing certificate, bytes joined by ':'. With no
     * certificate it is the SHA-1 of no bytes, never empty.
     */
    public static String getAppSignatureSha1() {
        PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
        // Only the first signing certificate is hashed; any further signers are ignored.
        Signature[] signatures = info == null ? null : info.signatures;
        byte[] cert = signatures == null || signatures.length == 0 ? new byte[0] : signatures[0].toByteArray();
        try {
            // A SHA-1 digest is 20 bytes, so the result is 20 hex pairs joined by 19 colons.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(cert);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every byte except the first, so none appears at either end.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // b & 0xFF turns the signed byte into 0 to 255, so a byte of -1 prints as "FF".
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // A missing package throws NameNotFoundException, which is caught and reported as not
            // installed.
            return Utils.getApp().getPackageManager().getApplicationInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shared lookup of this app's own package. flags pick extra data such as signatures, and null
     * stands for a package that was not found.
     */
    private static PackageInfo getPackageInfo(int flags) {
        try {
            return Utils.getApp().getPackageManager().getPackageInfo(getAppPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
