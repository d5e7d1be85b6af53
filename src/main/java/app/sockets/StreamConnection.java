package app.sockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import logging.Logger;

/**
 * One TCP or SSL connection the engine asked for. It connects and reads on its own thread and
 * writes on a second one, in the order the data was given. Its end (closed by the peer, an error,
 * or disconnect) is reported once; a close at the engine's request is not reported.
 */
abstract class StreamConnection implements Runnable {

	/**
	 * Milliseconds. A connect with no answer within 30 seconds fails with an IOException and is
	 * reported as an error of a connection that never connected.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	protected final int reference;
	protected final String host;
	protected final int port;

	private final Map<Integer, StreamConnection> owner;
	/**
	 * A single thread for writes, so data goes out in the order send was called. Once it is shut
	 * down, send only logs and drops the data.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private Socket socket = null;		// the socket to close
	private Socket stream = null;		// the connected socket to write to
	private boolean ended = false;

	StreamConnection(int reference, String host, int port, Map<Integer, StreamConnection> owner) {
		this.reference = reference;
		this.host = host;
		this.port = port;
		this.owner = owner;
	}

	/** Lays a protocol over the connected plain socket (SSL), or returns it as it is (TCP). */
	abstract Socket open(Socket plain) throws IOException;

	abstract void onConnected(String localAddress, int localPort);

	abstract void onData(byte[] data, int length);

	/** error is null when the peer closed the connection or it was disconnected. */
	abstract void onEnd(String error, boolean wasConnected);

	void start() {
		// The connection is registered before its thread starts, so send, close and disconnect
		// find it at once. A send before the socket is connected ends the connection with "Not
		// connected".
		owner.put(reference, this);
		new Thread(this, "Connection " + reference).start();
	}

	@Override
	public void run() {
		boolean connected = false;
		try {
			Socket plain = new Socket();
			// A close or end that came first makes attach close this socket, and the thread stops
			// with nothing reported.
			if (!attach(plain, false)) {
				return;
			}
			// The connect runs outside the lock. A close meanwhile closes this socket, so the
			// connect throws, and end reports nothing because ended is already set.
			plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			Socket s = open(plain);
			if (!attach(s, true)) {
				return;
			}
			connected = true;
			onConnected(s.getLocalAddress().getHostAddress(), s.getLocalPort());

			InputStream in = s.getInputStream();
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) >= 0) {
				if (length > 0) {
					// Each chunk is copied, so the receiver may keep it while the buffer is reused
					// for the next read.
					onData(Arrays.copyOf(buffer, length), length);
				}
			}
			// read returned -1: the peer closed the stream, which is reported with a null error.
			end(null, true);
		} catch (IOException e) {
			// Also reached when close or disconnect closes the socket under a blocked read. ended
			// is then already set and nothing more is reported.
			end(e.toString(), connected);
		}
	}

	/**
	 * Records the socket unless the connection has ended. In that case the socket is closed and
	 * false is returned.
	 */
	private synchronized boolean attach(Socket s, boolean isConnected) {
		if (ended) {
			closeQuietly(s);
			return false;
		}
		socket = s;
		if (isConnected) {
			stream = s;
		}
		return true;
	}

	void send(final byte[] data) {
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					Socket s;
					synchronized (StreamConnection.this) {
						s = stream;
					}
					try {
						if (s == null) {
							throw new IOException("Not connected");
						}
						OutputStream out = s.getOutputStream();
						out.write(data);
						out.flush();
					} catch (IOException e) {
						// A null stream means the send came before the connect finished.
						end(e.toString(), s != null);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Logger.debug("SOCKETS", "Data for ended connection " + reference + " dropped");
		}
	}

	/** Closes at the engine's request; nothing more is reported. */
	void close() {
		synchronized (this) {
			ended = true;
			closeQuietly(socket);
		}
		sender.shutdown();
		// Removes the entry only while it still maps to this object, so a newer connection under
		// the same reference stays.
		owner.remove(reference, this);
	}

	/** Drops the connection and reports it closed. */
	void disconnect() {
		boolean wasConnected;
		synchronized (this) {
			wasConnected = stream != null;
		}
		end(null, wasConnected);
	}

	/**
	 * Every end path passes through here. Only the first one calls onEnd, and only if close came
	 * after it.
	 */
	private void end(String error, boolean wasConnected) {
		boolean report;
		synchronized (this) {
			report = !ended;
			ended = true;
			closeQuietly(socket);
		}
		sender.shutdown();
		owner.remove(reference, this);
		if (report) {
			Logger.debug("SOCKETS", "Connection " + reference + " to " + host + ":" + port + " ended: " + error);
			onEnd(error, wasConnected);
		}
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
