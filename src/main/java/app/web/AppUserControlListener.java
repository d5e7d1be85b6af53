package app.web;

/**
 * The answer to a CallbackRegistry request: the HTTP status (0 when no answer came), the body
 * (null when there was none) and the URL that answered.
 */
public interface AppUserControlListener {
	/**
	 * respDataLength is the length of respData, and 0 when respData is null.
	 */
	void onWebResult(int reference, int httpResponseCode, byte[] respData, int respDataLength, String baseUrl);
}
