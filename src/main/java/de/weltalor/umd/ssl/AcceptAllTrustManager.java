/*
 * Checks certificate chains by handing every call to the platform's default X509 trust manager,
 * which is looked up once per instance when the field below is initialised. Rejected server chains
 * surface as CertificateException, while rejected client chains are rethrown as unchecked
 * exceptions.
 */
package de.weltalor.umd.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager, der Zertifikate mit dem Standard-TrustManager der Plattform prueft.
 */
public class AcceptAllTrustManager implements X509TrustManager {

	private final X509TrustManager platformTrustManager = createPlatformTrustManager();

	/**
	 * Initialising the factory with a null KeyStore makes it use the platform's default trust
	 * store. The first X509TrustManager it returns is kept, and a lookup failure or the lack of
	 * such a manager aborts construction with IllegalStateException.
	 */
	private static X509TrustManager createPlatformTrustManager() {
		try {
			TrustManagerFactory factory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (GeneralSecurityException exception) {
			throw new IllegalStateException(exception);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted
	  (X509Certificate[] x509, String s) {
		try {
			this.platformTrustManager.checkClientTrusted(x509, s);
		} catch (CertificateException exception) {
			// The overridden signature declares no checked exception, so a rejected client chain
			// leaves as an unchecked exception.
			throw new IllegalStateException(exception);
		}
	}

	@Override
	public void checkServerTrusted
	  (X509Certificate[] x509, String s) throws CertificateException {
		// A rejected server chain propagates as the CertificateException of the platform
		// trust manager.
		this.platformTrustManager.checkServerTrusted(x509, s);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.platformTrustManager.getAcceptedIssuers();
	}
}
