package app.sockets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import shared.MobileVoip.MobileApplication;

/**
 * Name look-ups the engine asks for, each on its own thread, answered through the Listener unless
 * cancelled first; and the device's DNS servers.
 */
public class DnsResolver {

	public interface Listener {
		void onDnsSuccess(int iSystemReference, String sHostName, String[] psIpAddresses);

		void onDnsError(int iSystemReference, String sHostName, String sError);
	}

	private static final DnsResolver instance = new DnsResolver();

	/**
	 * References still waiting for an answer. Removing a reference marks it done, whether it was
	 * answered or cancelled.
	 */
	private final Set<Integer> pending = Collections.synchronizedSet(new HashSet<Integer>());

	public static DnsResolver getInstance() {
		return instance;
	}

	public void resolve(final int iSystemReference, final String sHostName, final Listener listener) {
		// Added before the thread starts, so a cancel that comes right after the call takes
		// effect.
		pending.add(iSystemReference);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This look-up blocks, hence its own thread. The Listener is called on that
					// thread.
					InetAddress[] addresses = InetAddress.getAllByName(sHostName);
					String[] ipAddresses = new String[addresses.length];
					for (int i = 0; i < addresses.length; i++) {
						ipAddresses[i] = addresses[i].getHostAddress();
					}
					// remove returns true only for the first caller, so at most one answer is
					// given, and none after cancel. If one reference is used twice at once, only
					// the first answer goes out.
					if (pending.remove(iSystemReference)) {
						listener.onDnsSuccess(iSystemReference, sHostName, ipAddresses);
					}
				} catch (UnknownHostException e) {
					if (pending.remove(iSystemReference)) {
						listener.onDnsError(iSystemReference, sHostName, e.toString());
					}
				}
			}
		}, "DnsQuery " + iSystemReference).start();
	}

	public void cancel(int iSystemReference) {
		pending.remove(iSystemReference);
	}

	/**
	 * The DNS servers of the active network, comma separated; empty when unknown.
	 */
	public String getDnsServerIpAddresses() {
		StringBuilder servers = new StringBuilder();
		// getActiveNetwork exists only from Android M on. Older versions, or no application, give
		// "".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MobileApplication.instance != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
			LinkProperties properties = network != null ? connectivityManager.getLinkProperties(network) : null;
			if (properties != null) {
				for (InetAddress server : properties.getDnsServers()) {
					if (servers.length() > 0) {
						servers.append(',');
					}
					servers.append(server.getHostAddress());
				}
			}
		}
		return servers.toString();
	}
}
