package app.sockets;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's TCP connections, by the reference the engine gave each one. Results come back
 * through the Listener on the connection's own threads.
 */
public class TcpConnectionManager {

	/**
	 * Calls arrive on connection threads. Connected and data come from the reading thread; closed
	 * and error come from whichever thread ended the connection.
	 */
	public interface Listener {
		void onTcpConnected(int iSystemReference, String localAddress, int localPort);

		void onTcpData(int iSystemReference, byte[] data, int dataLength);

		void onTcpConnectionClosed(int iSystemReference);

		void onTcpConnectionError(int iSystemReference, String errorDescription);
	}

	private static final TcpConnectionManager instance = new TcpConnectionManager();

	private final Map<Integer, StreamConnection> connections = new ConcurrentHashMap<Integer, StreamConnection>();

	public static TcpConnectionManager getInstance() {
		return instance;
	}

	/**
	 * A reference still in use is overwritten in the map. The older connection keeps running but
	 * can no longer be reached by send, close or disconnect.
	 */
	public void connect(final int iSystemReference, String sTargetAddress, int iPortNr, final Listener listener) {
		new StreamConnection(iSystemReference, sTargetAddress, iPortNr, connections) {
			@Override
			Socket open(Socket plain) throws IOException {
				return plain;
			}

			@Override
			void onConnected(String localAddress, int localPort) {
				listener.onTcpConnected(iSystemReference, localAddress, localPort);
			}

			@Override
			void onData(byte[] data, int length) {
				listener.onTcpData(iSystemReference, data, length);
			}

			@Override
			void onEnd(String error, boolean wasConnected) {
				// wasConnected is not passed on. A failed connect and a broken connection both
				// reach onTcpConnectionError.
				if (error == null) {
					listener.onTcpConnectionClosed(iSystemReference);
				} else {
					listener.onTcpConnectionError(iSystemReference, error);
				}
			}
		}.start();
	}

	/**
	 * An unknown or already ended reference is ignored without any report.
	 */
	public void send(int iSystemReference, byte[] data) {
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
