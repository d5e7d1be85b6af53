package app.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The Wi-Fi network and the SIM and mobile network the engine asks about, as the platform reports
 * them ("" or false where it reports nothing; without location access it hides the Wi-Fi names).
 */
public class NetworkInfoProvider {

	/**
	 * Static methods only. It is never instantiated.
	 */
	private NetworkInfoProvider() {
	}

	private static WifiInfo wifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager != null ? wifiManager.getConnectionInfo() : null;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	public static String getWifiSsid(Context context) {
		WifiInfo info = wifiInfo(context);
		// A missing connection or name gives "".
		String ssid = info != null ? orEmpty(info.getSSID()) : "";
		// The platform quotes a name it could read as text.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			// The length check keeps a lone quote character, which both starts and ends with a
			// quote, from reaching substring(1, 0), which would throw. An unquoted name is
			// returned as it is.
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static String getWifiBssid(Context context) {
		WifiInfo info = wifiInfo(context);
		return info != null ? orEmpty(info.getBSSID()) : "";
	}

	public static String getSimCountryIso(Context context) {
		TelephonyManager telephonyManager = telephony(context);
		return telephonyManager != null ? orEmpty(telephonyManager.getSimCountryIso()) : "";
	}

	public static String getSimOperator(Context context) {
		TelephonyManager telephonyManager = telephony(context);
		// "" when the platform reports no SIM operator, as with no SIM.
		return telephonyManager != null ? orEmpty(telephonyManager.getSimOperator()) : "";
	}

	public static String getNetworkCountryIso(Context context) {
		TelephonyManager telephonyManager = telephony(context);
		return telephonyManager != null ? orEmpty(telephonyManager.getNetworkCountryIso()) : "";
	}

	public static String getNetworkOperator(Context context) {
		TelephonyManager telephonyManager = telephony(context);
		return telephonyManager != null ? orEmpty(telephonyManager.getNetworkOperator()) : "";
	}

	public static boolean isRoaming(Context context) {
		TelephonyManager telephonyManager = telephony(context);
		// Without the telephony service this reports false.
		return telephonyManager != null && telephonyManager.isNetworkRoaming();
	}
}
