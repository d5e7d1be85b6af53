package app.sockets;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The engine's SSL connections, by the reference the engine gave each one. The server's
 * certificate is checked against the SSL service name (the host when none is given). Results come
 * back through the Listener on the connection's own threads.
 */
public class SslConnectionManager {

	public interface Listener {
		void onSslConnected(int iSystemReference, String localAddress, int localPort);

		void onSslData(int iSystemReference, byte[] byteData, int iDataLength);

		void onSslConnectionClosed(int iSystemReference, boolean bExceptionOccured);

		void onSslConnectionError(int iSystemReference, String sError, boolean bExceptionOccured);
	}

	private static final SslConnectionManager instance = new SslConnectionManager();

	/**
	 * Handed to each connection. send, close and disconnect find connections here by the engine's
	 * reference.
	 */
	private final Map<Integer, StreamConnection> connections = new ConcurrentHashMap<Integer, StreamConnection>();

	public static SslConnectionManager getInstance() {
		return instance;
	}

	public void connect(final int iSystemReference, String sTargetAddress, int iPortNr, String sSslServiceName, final Listener listener) {
		// A null or empty service name falls back to the target address.
		final String serviceName = (sSslServiceName != null && sSslServiceName.length() > 0) ? sSslServiceName : sTargetAddress;
		new StreamConnection(iSystemReference, sTargetAddress, iPortNr, connections) {
			@Override
			Socket open(Socket plain) throws IOException {
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				// Layered over the already connected plain socket. With autoClose true, closing
				// the SSL socket also closes the plain one.
				SSLSocket ssl = (SSLSocket) factory.createSocket(plain, serviceName, port, true);
				// The handshake comes first, so the session holds the server's certificate before
				// the name is checked.
				ssl.startHandshake();
				// SSLSocket does not check the host name itself. A certificate that does not match
				// the service name closes the socket and fails the connection.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serviceName, ssl.getSession())) {
					ssl.close();
					throw new SSLPeerUnverifiedException("Certificate does not match " + serviceName);
				}
				return ssl;
			}

			@Override
			void onConnected(String localAddress, int localPort) {
				listener.onSslConnected(iSystemReference, localAddress, localPort);
			}

			@Override
			void onData(byte[] data, int length) {
				listener.onSslData(iSystemReference, data, length);
			}

			@Override
			void onEnd(String error, boolean wasConnected) {
				// A connection that had been established is reported as closed, with the exception
				// flag set only when there is an error. One that never connected is always
				// reported as an error with the flag set, using "Not connected" when no message is
				// given.
				if (wasConnected) {
					listener.onSslConnectionClosed(iSystemReference, error != null);
				} else {
					listener.onSslConnectionError(iSystemReference, error != null ? error : "Not connected", true);
				}
			}
		}.start();
	}

	public void send(int iSystemReference, byte[] data) {
		// An unknown or finished reference is ignored.
		StreamConnection connection = connections.get(iSystemReference);
		if (connection != null) {
			connection.send(data);
		}
	}

	public void close(int iSystemReference) {
		StreamConnection connection = connections.get(iSystemReference);
		if (connection != null) {
			connection.close();
		}
	}

	public void disconnect(int iSystemReference) {
		StreamConnection connection = connections.get(iSystemReference);
		if (connection != null) {
			connection.disconnect();
		}
	}
}
