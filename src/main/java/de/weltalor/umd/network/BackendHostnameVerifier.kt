package de.weltalor.umd.network

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/**
 * Accepts only host names ending with the backend domain whose SSL session certificate
 * matches the host name according to the platform's default verification.
 */
internal class BackendHostnameVerifier : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        if (hostname == null || session == null) {
            return false
        }
        // Both checks must pass. The suffix includes the leading dot, so "api.backend.example" can
        // match but "backend.example" itself never does.
        return hostname.endsWith(".backend.example") &&
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
