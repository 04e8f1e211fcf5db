/*
 * Supplies an SSL context, trust manager and hostname verifier that accept every certificate chain
 * and every host name, each handed out according to AgProps flags. All three are shared static
 * instances built once at class initialization, and the context wraps the same trust manager that
 * getCustomTrustManager returns. The context and trust manager come back null when
 * USE_SSL_HTTP_MODE is set, while the verifier comes back null unless ALLOW_ALL_HOSTS is set.
 */
package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.resources.interfaces.crypto.AppGatewayHttpSSL;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A default implementation for the {@link AppGatewayHttpSSL}
 * <p>
 * This gives the implementation information for the low secure http context
 *
 */
class DefaultAppgatewayLowSecureHttpSSL implements AppGatewayHttpSSL {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(DefaultAppgatewayLowSecureHttpSSL.class.getName());
    /**
     * Neither check method throws, so any chain and auth type pass, and getAcceptedIssuers reports
     * null rather than an array.
     */
    static X509TrustManager certManager_trust_all_certificates = new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
        }
    };
    static HostnameVerifier hostnameVerifier_allow_all;
    static SecureRandom secureRandom;
    /**
     * Static initializers run in textual order, so this runs before the static block below and
     * secureRandom is still null when the context is built.
     */
    static SSLContext sslContext_disabled_validation = loadSslContextTLSToDisableSSLValidation();

    static {
        hostnameVerifier_allow_all = (hostname, session) -> true;
        secureRandom = new SecureRandom();
    }

    @Override
    public HostnameVerifier getCustomHostnameVerifier() {
        // return the allow-all hostname verifier only when all hosts are allowed
        if (AgProps.ALLOW_ALL_HOSTS) {
            // Otherwise null is returned, leaving hostname checks to whatever default the caller
            // applies.
            return getHostnameVerifier();
        }
        return null;
    }

    @Override
    public SSLContext getCustomHttpSSLContext() {
        // The custom context is used only when the flag is false; with SSL mode on, null defers to
        // the caller's default context.
        if (AgProps.USE_SSL_HTTP_MODE) {
            return null;
        }
        return sslContextTLSToDisableSSLValidation();
    }

    @Override
    public TrustManager getCustomTrustManager() {
        // Keyed on the same flag as getCustomHttpSSLContext, so the trust manager and context
        // switch together.
        if (AgProps.USE_SSL_HTTP_MODE) {
            return null;
        }
        return getTrustManagerToTrustAllCertificates();
    }

    /**
     * allow all certificates to be trusted
     *
     * @return
     */
    static X509TrustManager getTrustManagerToTrustAllCertificates() {
        return certManager_trust_all_certificates;
    }

    /**
     * Get a TLS SSLContext with certificate validation disabled
     *
     * @return
     */
    static SSLContext sslContextTLSToDisableSSLValidation() {
        return sslContext_disabled_validation;
    }

    /**
     * Allow all the hosts,DNS name to access this content
     *
     * @return
     */
    static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier_allow_all;
    }

    private static SSLContext loadSslContextTLSToDisableSSLValidation() {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random source makes
            // init fall back to a default one.
            sslContext.init(null, new X509TrustManager[]{certManager_trust_all_certificates}, secureRandom);
            return sslContext;
        } catch (Exception exception) {
            LOGGER.exception(exception);
            return null;
        }
    }
}
