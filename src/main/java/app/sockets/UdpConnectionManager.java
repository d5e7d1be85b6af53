package app.sockets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import logging.Logger;

/**
 * The engine's UDP sockets (media and the like), by the reference the engine gave each one. With
 * doConnect the socket is connected to the target, so it only takes data from there. Each socket
 * receives on its own thread and sends on a second one; results come back through the Listener.
 */
public class UdpConnectionManager {

	public interface Listener {
		void onUdpConnected(int iSystemReference, InetAddress address, int port, boolean doConnect);

		void onUdpData(int iSystemReference, byte[] bytData, int iLen, InetAddress address, int port, boolean doConnect);

		void onUdpDataSent(int iSystemReference, int iDataLength, InetAddress address, int port, boolean doConnect);

		void onUdpError(int iSystemReference, InetAddress address, int port, String sError, boolean doConnect);

		void onUdpConnectionClosed(int iSystemReference, InetAddress address, int port, String sCloseReason, boolean doConnect);

		void onUdpConnectionCancelled(int iSystemReference, InetAddress address, int port, boolean doConnect, String sReason);
	}

	private static final UdpConnectionManager instance = new UdpConnectionManager();

	private final Map<Integer, UdpConnection> connections = new ConcurrentHashMap<Integer, UdpConnection>();

	public static UdpConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Registered before the thread starts, so sends can be queued at once; they wait on the latch.
	 */
	public void connect(int iSystemReference, String sTargetAddress, int iPortNr, Listener listener, boolean doConnect) {
		UdpConnection connection = new UdpConnection(iSystemReference, sTargetAddress, iPortNr, listener, doConnect);
		connections.put(iSystemReference, connection);
		new Thread(connection, "UdpConnection " + iSystemReference).start();
	}

	public void send(int iSystemReference, byte[] data) {
		UdpConnection connection = connections.get(iSystemReference);
		if (connection != null) {
			connection.send(data);
		}
	}

	/** Closes at the engine's request and reports it cancelled with the reason. */
	public void close(int iSystemReference, String sReason) {
		// Removed first, so later sends for this reference are ignored. Cancelled is reported even
		// if the socket never opened.
		UdpConnection connection = connections.remove(iSystemReference);
		if (connection != null) {
			connection.close(sReason);
		}
	}

	private class UdpConnection implements Runnable {
		private final int reference;
		private final String host;
		private final int port;
		private final Listener listener;
		private final boolean doConnect;
		private final ExecutorService sender = Executors.newSingleThreadExecutor();
		private InetAddress address;
		private DatagramSocket socket = null;
		private boolean ready = false;
		private boolean ended = false;
		// Sends wait until the socket is open (or the connection ended): the engine is told of no
		// connect and may send right after the start.
		private final CountDownLatch opened = new CountDownLatch(1);

		UdpConnection(int reference, String host, int port, Listener listener, boolean doConnect) {
			this.reference = reference;
			this.host = host;
			this.port = port;
			this.listener = listener;
			this.doConnect = doConnect;
			// Until the name is resolved the address carries the name with 0.0.0.0.
			try {
				this.address = InetAddress.getByAddress(host, new byte[4]);
			} catch (UnknownHostException e) {
				this.address = null;
			}
		}

		@Override
		public void run() {
			try {
				// Resolution and socket creation run outside the lock. A failure here reports
				// onUdpError with the placeholder address that still carries the name.
				InetAddress target = InetAddress.getByName(host);
				DatagramSocket s = new DatagramSocket();
				synchronized (this) {
					// The resolved address is stored even when a close came meanwhile, so a close
					// after this point reports it.
					address = target;
					// close already reported cancelled and opened the latch, so the new socket is
					// only closed.
					if (ended) {
						s.close();
						return;
					}
					socket = s;
				}
				if (doConnect) {
					// A connected socket only takes datagrams from the target and can throw
					// PortUnreachableException.
					s.connect(target, port);
				}
				synchronized (this) {
					// ready turns true only after the connect, so no queued send goes out on the
					// unconnected socket.
					ready = true;
				}
				opened.countDown();
				// The latch opens first, so a queued send and its onUdpDataSent may be reported
				// before onUdpConnected.
				listener.onUdpConnected(reference, target, port, doConnect);

				byte[] buffer = new byte[65536];
				while (true) {
					// A fresh packet each time: receive shrinks a packet's length to the last
					// datagram, which would truncate longer ones if the packet were reused.
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					s.receive(packet);
					// The copy lets the listener keep the data while the buffer is reused.
					listener.onUdpData(reference, Arrays.copyOf(buffer, packet.getLength()), packet.getLength(), packet.getAddress(), packet.getPort(), doConnect);
				}
			} catch (PortUnreachableException e) {
				if (end()) {
					listener.onUdpConnectionClosed(reference, address, port, e.toString(), doConnect);
				}
			} catch (IOException e) {
				// Also reached when close shuts the socket under receive. end then returns false
				// and nothing is reported.
				if (end()) {
					listener.onUdpError(reference, address, port, e.toString(), doConnect);
				}
			}
		}

		void send(final byte[] data) {
			try {
				sender.execute(new Runnable() {
					@Override
					public void run() {
						DatagramSocket s;
						InetAddress target;
						try {
							// An interrupted wait stops waiting. If the socket is not ready yet,
							// the data is reported as a "Not connected" error.
							opened.await();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						synchronized (UdpConnection.this) {
							// Tasks queued before a close or end still run afterwards and report
							// onUdpError, either here or from the closed socket.
							s = ready ? socket : null;
							target = address;
						}
						try {
							if (s == null) {
								throw new IOException("Not connected");
							}
							// On a connected socket the packet address must match the connected
							// one. target is that same resolved address.
							s.send(new DatagramPacket(data, data.length, target, port));
							listener.onUdpDataSent(reference, data.length, target, port, doConnect);
						} catch (IOException e) {
							// A datagram that cannot go out is reported; the socket stays open.
							listener.onUdpError(reference, target, port, e.toString(), doConnect);
						}
					}
				});
			} catch (RejectedExecutionException e) {
				Logger.debug("SOCKETS", "Data for closed UDP connection " + reference + " dropped");
			}
		}

		void close(String reason) {
			InetAddress target;
			synchronized (this) {
				if (ended) {
					return;
				}
				ended = true;
				target = address;
				if (socket != null) {
					socket.close();
				}
			}
			// Opens the latch so waiting sends go on and fail at once instead of blocking the
			// sender thread.
			opened.countDown();
			sender.shutdown();
			// Reported outside the lock and at most once, since the ended check returns early.
			listener.onUdpConnectionCancelled(reference, target, port, doConnect, reason);
		}

		/** Ends after a failure; true when the end is still to be reported. */
		private boolean end() {
			synchronized (this) {
				if (ended) {
					return false;
				}
				ended = true;
				if (socket != null) {
					socket.close();
				}
			}
			opened.countDown();
			sender.shutdown();
			// Removes the entry only while it still maps to this object.
			connections.remove(reference, this);
			return true;
		}
	}
}
