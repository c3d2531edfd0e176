package app.net;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Utility per configurare la validazione SSL su {@link HttpURLConnection}.
 */
public class SslTrustHelper {

    private static SSLSocketFactory cachedSocketFactory;

    /**
     * Restituisce (e cacha) un SSLSocketFactory che valida i certificati
     * con i trust manager predefiniti della piattaforma. Creato una sola volta.
     */
    static synchronized SSLSocketFactory getTrustAllSocketFactory(
            HttpsURLConnection conn)
            throws KeyManagementException, NoSuchAlgorithmException {
        // The class lock makes the factory get built only once, even with concurrent callers.
        if (cachedSocketFactory == null) {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sc.init(null, null, null);
            cachedSocketFactory = sc.getSocketFactory();
        }
        return cachedSocketFactory;
    }

    /**
     * Applica la validazione SSL predefinita a una connessione HTTPS (no-op su HTTP plain).
     */
    public static void applyTrustAll(HttpURLConnection conn)
            throws KeyManagementException, NoSuchAlgorithmException {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(getTrustAllSocketFactory(https));
            // Replaces any per-connection hostname verifier with the process-wide default, so
            // hostnames are checked the same way as the certificates.
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
    }
}
