/*
 * Provides two constant byte arrays, taken from fixed strings in the platform's default encoding,
 * for a cipher; nothing else lives here.
 */
package androidx.appcompat.app;

/**
 * The project's own DES key and IV for {@link com.free.base.utils.DesCipher}: what the app stores
 * (the bundled server config, cached server data) is encrypted with them.
 */
public final class a {
    /** DES key (8 bytes are used). */
    public static final byte[] a = "fVpnK3y!".getBytes();
    /** CBC initialisation vector, 8 bytes. */
    public static final byte[] b = "iV8bYt3s".getBytes();

    /**
     * Private, so the class only holds its two constants.
     */
    private a() {
    }
}
