// Stand-in for strongSwan's org.strongswan.android.security.LocalCertificateKeyStoreProvider: the
// java.security.Provider the app installs at start-up for strongSwan's local certificate store.
// It offers no services: the IKEv2 stand-in uses no certificates.
package org.strongswan.android.security;

import java.security.Provider;

/**
 * Registers only a provider name, version and description.
 */
public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", "1.0", "KeyStore for local certificates");
    }
}
