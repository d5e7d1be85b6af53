package app.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * HTTP GET and POST requests, each run with HttpURLConnection on its own worker thread and
 * answered through its listener on that thread, unless cancelled first. Requests are kept by the
 * reference the caller gives, so that cancel can find them.
 */
public class CallbackRegistry {

	/**
	 * Milliseconds, used for both the connect and each read of the answer.
	 */
	private static final int TIMEOUT = 30000;

	private static final CallbackRegistry instance = new CallbackRegistry();

	/**
	 * A reference in use is overwritten, so cancel then reaches only the newest request under it.
	 */
	private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

	public static CallbackRegistry getInstance() {
		return instance;
	}

	public void get(int reference, String url, AppUserControlListener listener) {
		start(new Request(reference, url, null, listener));
	}

	public void post(int reference, String url, byte[] postData, AppUserControlListener listener) {
		// A null body is turned into an empty one, because a null postData marks a GET.
		start(new Request(reference, url, postData != null ? postData : new byte[0], listener));
	}

	public void cancel(int reference) {
		Request request = requests.remove(reference);
		if (request != null) {
			request.cancel();
		}
	}

	private void start(Request request) {
		requests.put(request.reference, request);
		new Thread(request, "WebRequest " + request.reference).start();
	}

	private class Request implements Runnable {
		final int reference;
		final String url;
		final byte[] postData;
		final AppUserControlListener listener;
		private HttpURLConnection connection = null;
		private boolean cancelled = false;

		Request(int reference, String url, byte[] postData, AppUserControlListener listener) {
			this.reference = reference;
			this.url = url;
			this.postData = postData;
			this.listener = listener;
		}

		/**
		 * Runs on another thread. disconnect aborts a running request, which then fails and
		 * reports nothing.
		 */
		synchronized void cancel() {
			cancelled = true;
			if (connection != null) {
				connection.disconnect();
			}
		}

		@Override
		public void run() {
			int responseCode = 0;
			byte[] data = null;
			String baseUrl = url;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(url).openConnection();
				synchronized (this) {
					// Cancelled before the connection was stored: nothing is sent, and the finally
					// still disconnects c.
					if (cancelled) {
						return;
					}
					connection = c;
				}
				c.setConnectTimeout(TIMEOUT);
				c.setReadTimeout(TIMEOUT);
				if (postData != null) {
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					// Sends a Content-Length of the body size and streams the body without
					// buffering it.
					c.setFixedLengthStreamingMode(postData.length);
					OutputStream out = c.getOutputStream();
					out.write(postData);
					out.close();
				}
				responseCode = c.getResponseCode();
				// The URL after any redirects.
				baseUrl = c.getURL().toString();
				// Error statuses carry their body in the error stream. It may be null, and data
				// then stays null.
				InputStream in = responseCode >= 400 ? c.getErrorStream() : c.getInputStream();
				if (in != null) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int length;
					while ((length = in.read(buffer)) >= 0) {
						body.write(buffer, 0, length);
					}
					in.close();
					data = body.toByteArray();
				}
			} catch (IOException e) {
				// The status got so far is kept. A read failure after a 200 reports 200 with null
				// data; a connect failure reports 0.
				Logger.debug("WebRequest", "Request " + reference + " failed: " + e);
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
			// A cancel that lands after the request finished still suppresses the result.
			synchronized (this) {
				if (cancelled) {
					return;
				}
			}
			// Removes the entry only while it still maps to this request.
			requests.remove(reference, this);
			listener.onWebResult(reference, responseCode, data, data != null ? data.length : 0, baseUrl);
		}
	}
}
