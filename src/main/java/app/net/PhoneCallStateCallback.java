/*
 * Joins TelephonyCallback with its call-state listener for subclasses to implement.
 */
package app.net;

import android.telephony.TelephonyCallback;

public abstract class PhoneCallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
}
