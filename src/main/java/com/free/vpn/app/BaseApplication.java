package com.free.vpn.app;

import com.free.base.CoreApplication;

import java.security.Security;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

/**
 * VPN 业务的基础类
 */
public abstract class BaseApplication extends CoreApplication {
    static {
        /* Key store provider for locally stored certificates */
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    /**
     * Adds nothing; the keystore provider was already registered when the class loaded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
