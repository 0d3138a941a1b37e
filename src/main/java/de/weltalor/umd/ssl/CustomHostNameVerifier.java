/*
 * Matches certificate names for Apache HttpClient: AbstractVerifier extracts the peer
 * certificate's common names and subject alternative names and passes them to verify. The
 * connection is accepted only when one of the two lists holds the fixed wildcard entry.
 */
package de.weltalor.umd.ssl;

import de.weltalor.umd.util.Logger;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class CustomHostNameVerifier extends AbstractVerifier {

    private final boolean isTrustedHost(String[] hosts) {
        boolean isTrustedHost = false;
        if (hosts != null) {
            try {
                if (hosts.length > 0) {
                    int index = 0;
                    // Stops at the first match and skips null entries, and a null or empty array
                    // yields false. Example: {"*.Telemetry-Service.example"} matches after
                    // lowercasing.
                    while (index < hosts.length && !isTrustedHost) {
                        if (hosts[index] != null) {
                            isTrustedHost = "*.telemetry-service.example".equals(hosts[index].toLowerCase(Locale.getDefault()));
                        }
                        index++;
                    }
                }
            } catch (Exception exception) {
                Logger.info("CustomHostNameVerifier", exception.getMessage());
            }// try-catch
        }// if
        return isTrustedHost;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts)
            throws SSLException {
        if (!isTrustedHost(cns) && !isTrustedHost(subjectAlts)) {
            throw new SSLException("Hostname validation exception!");
        }
    }

}
