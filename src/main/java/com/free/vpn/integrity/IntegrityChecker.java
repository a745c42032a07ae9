/*
 * Compares the value AppInfo.getAppSignatureSha1 returns with the string HexStringDecoder
 * produces. On a mismatch it records a non-fatal IllegalArgumentException with Firebase
 * Crashlytics, with the app name, package, signature, version and this class's name as its
 * message. A single eagerly built INSTANCE behind a private constructor holds no state.
 */
package com.free.vpn.integrity;

import android.text.TextUtils;

import com.free.base.helper.util.AppInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class IntegrityChecker {
    public static final IntegrityChecker INSTANCE = new IntegrityChecker();

    private IntegrityChecker() {
    }

    /**
     * Never throws to the caller; a mismatch is only recorded as a report.
     */
    public static final void reportIfInvalid() {
        if (!INSTANCE.isSignatureValid()) {
            // post the diagnostic info to Crashlytics
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(INSTANCE.buildDiagnosticInfo()));
        }
    }

    /**
     * Check if the signature is valid.
     *
     * @return true if the signature is valid, false otherwise.
     */
    public final boolean isSignatureValid() {
        // decode never returns null, so a null signature from AppInfo never counts as valid.
        return TextUtils.equals(AppInfo.getAppSignatureSha1(), HexStringDecoder.decode(""));
    }

    /**
     * Build diagnostic info.
     *
     * @return diagnostic info.
     */
    public final String buildDiagnosticInfo() {
        // Each entry is a "Key:value" line ending in a newline and becomes the exception message,
        // so it appears in the crash report.
        StringBuilder sb = new StringBuilder();
        sb.append("AppName:").append(AppInfo.getAppName()).append("\n");
        sb.append("AppPackageName:").append(AppInfo.getAppPackageName()).append("\n");
        sb.append("AppSignatureSHA1:").append(AppInfo.getAppSignatureSha1()).append("\n");
        sb.append("AppVersionName:").append(AppInfo.getAppVersionName()).append("\n");
        sb.append("AppVersionCode:").append(AppInfo.getAppVersionCode()).append("\n");
        sb.append("CanonicalName:").append(IntegrityChecker.class.getCanonicalName()).append("\n");
        String diagnosticInfo = sb.toString();
        return diagnosticInfo;
    }
}
