package app.athena.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS for the uploads, with the platform's trust and host name checks.
 */
public class SslHelper {

    /**
     * The platform's default verifier, taken once when the class loads.
     */
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * A TLS context on the platform's trust managers, null when none can be made.
     */
    public static SSLContext createContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source select the platform defaults.
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            // Callers must handle a null context.
            return null;
        }
    }
}
