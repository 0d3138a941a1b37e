/*
 * Apache SSLSocketFactory subclass that builds its sockets from a caller-supplied SSLContext.
 * Layered sockets are wrapped by that context and checked against the inherited hostname verifier
 * before they are returned.
 */
package de.weltalor.umd.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Eigene SSLContext-basierte Implementierung der SocketFactory.
 */
public class SslContextSocketFactory extends SSLSocketFactory {

	/**
	 * Created during construction and then replaced by the constructor argument; because
	 * getInstance can throw NoSuchAlgorithmException, the constructor must declare it.
	 */
	private SSLContext
			sslContext =
			SSLContext.getInstance("TLS");

	public SslContextSocketFactory
	  (SSLContext ctx)
    throws KeyManagementException,
    	KeyStoreException,
    	NoSuchAlgorithmException, UnrecoverableKeyException {
		super((KeyStore) null);

		this.sslContext = ctx;
	}

	@Override
	public Socket createSocket
      (Socket socket, String host, int port, boolean autoClose)
      throws IOException {
		SSLSocket sslSocket = (SSLSocket) this.sslContext.
        getSocketFactory().
        createSocket(
        		socket, host, port, autoClose);
		// Throws SSLException, an IOException, when the certificate names fail the configured
		// verifier, so the caller never receives the socket.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket()
    throws IOException {
		return this.sslContext.
        getSocketFactory().
        createSocket();
	}
}
