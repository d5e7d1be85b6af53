/*
 * Runs the screen for one outgoing call, either VoIP or call-back, and routes its audio to
 * Bluetooth when a headset is available. onCreate reads the call details from the Intent. It then
 * resumes a started call, reattaches to a call the bound service reports active, or binds
 * ActiveCallService, whose connection callback calls startCall through the static instance.
 * startCall shows the matching fragment and asks CallManager to start the call once, guarded by
 * callStarted, which survives recreation. Bluetooth callbacks feed routeBluetoothAudio, and
 * stopCallActivity releases SCO routing before finishing.
 */
package solredor.MobileVoip.ui.activities;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.CallManager;
import app.common.CallEventListener;
import app.contactdetails.ActiveCallFragment;
import app.core.CrashLogger;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.MobileApplication;

import logging.Logger;

public class CallActivity extends BaseActivity {

	/**
	 * Set in onCreate so the application's service connection can reach this activity and call
	 * startCall.
	 */
	public static CallActivity instance;
	
	/**
	 * Holds an R.id value: fab_voip_type selects the VoIP fragment and fab_call_back_type the
	 * call-back fragment. fab_voip_type is also the default when the Intent lacks the extra.
	 */
	private int callType = R.id.fab_voip_type;
	private String phoneNumber = null;
	private String callBackNumber = null;
	private String callerName = null;
	/**
	 * True once CallManager has been asked to start the call. It is saved with the instance state
	 * so a recreated activity does not start the same call again.
	 */
	private boolean callStarted = false;

	public BaseFragment fragment = null;

	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothA2dp a2dpProfile = null;
	private AudioManager audioManager = null;
	private boolean a2dpReady = false;

	/**
	 * Gives a readable name for SCO state extras in the log. Any other value, including the -1
	 * default when an extra is missing, becomes an empty string.
	 */
	private String scoStateName(int state) {
		switch (state) {
			case AudioManager.SCO_AUDIO_STATE_ERROR:
				return "SCO_AUDIO_STATE_ERROR";
			case AudioManager.SCO_AUDIO_STATE_CONNECTING:
				return "SCO_AUDIO_STATE_CONNECTING";
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				return "SCO_AUDIO_STATE_CONNECTED";
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				return "SCO_AUDIO_STATE_DISCONNECTED";
		}
		return "";
	}

	BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onReceive] receive intent for action : " + action);

			// A2DP connect and disconnect drive routing; intermediate states such as connecting
			// are ignored.
			if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

				if (state == BluetoothProfile.STATE_CONNECTED) {
					routeBluetoothAudio(true);
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					routeBluetoothAudio(false);
				}

			} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				// SCO updates are only logged; they do not change routing.
				int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
				int nextState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

				Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onReceive] ACTION_SCO_AUDIO_STATE_UPDATED -> " +
						"previous state: " + scoStateName(previousState) +
						", current state: " + scoStateName(nextState));
			}
		}
	};

	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] a2dp service connected. profile = " + profile);

			// Routing starts right away only when A2DP audio is already on; otherwise it waits for
			// a later connection broadcast.
			if (profile == BluetoothProfile.A2DP) {
				a2dpProfile = (BluetoothA2dp) proxy;

				boolean testA = audioManager.isBluetoothA2dpOn();

				if (testA) {
					routeBluetoothAudio(true);
				} else {
					Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] bluetooth a2dp is not on while service connected");
				}
			}
		}

		public void onServiceDisconnected(int profile) {
			routeBluetoothAudio(false);
		}
	};

	/**
	 * Records readiness and toggles voice routing. When ready and SCO is already routing, it
	 * disconnects; when ready and not routing, it connects. With ready false only the flag
	 * changes. On Android S and later the communication-device API replaces the older SCO start
	 * and stop calls.
	 */
	private void routeBluetoothAudio(boolean ready) {
		a2dpReady = ready;
		boolean isRouting = audioManager.isBluetoothScoOn();

		Logger.debug("CALL_ACTIVITY", "CallActivity::setIsA2dpReady ->" + "ready: " + ready);

		if (a2dpReady) {
			if (isRouting) {
				// disconnect
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					audioManager.clearCommunicationDevice();
				} else {
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
				}
			} else {
				// connect
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

					// Holds the first SCO device found, or null if none is offered.
					AudioDeviceInfo anyBTAudioDevice = null;

					// get first available bluetooth SCO device to make connection
					for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
						if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
							anyBTAudioDevice = device;
							break;
						}
					}

					AudioDeviceInfo actualDevice = audioManager.getCommunicationDevice();

					if (actualDevice != null) {
						int type = actualDevice.getType();
						// Only an A2DP or BLE headset current device is switched. An A2DP device
						// is swapped for the SCO device found above when there is one, while a BLE
						// headset is kept. With no current device, or one of any other type,
						// nothing is routed.
						if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
							try {
								AudioDeviceInfo toDevice = actualDevice;
								if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && anyBTAudioDevice != null) {
									toDevice = anyBTAudioDevice;
								}

								if (!audioManager.setCommunicationDevice(toDevice)) {
									Logger.debug("CALL_ACTIVITY", "BluetoothControl::routeAudioBluetoothRequest() Error connecting: " + type);
								}
								return;
							} catch (Exception e) {
								e.printStackTrace();
								Logger.error("CALL_ACTIVITY", "BluetoothControl::routeAudioBluetoothRequest() Error connecting: " + type);
							}
						}
					}
				} else {
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
				}
			}

		}
	}
	/**
	 * Skips setRequestedOrientation when the requested orientation already matches, and logs
	 * either case.
	 */
	@Override
	void setOrientationLock(int orientation){
		if (getRequestedOrientation() != orientation) {
			setRequestedOrientation(orientation);
			Logger.debug("Orientation", ">>> CallActivity -> SET Current orientation: " + orientation + "<<<");
		}else{
			Logger.debug("Orientation", ">>> CallActivity -> SKIP setting current orientation: " + orientation + "<<<");
		}
	}
	public void startCall() {
		Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] >>> StartCall() <<< -> number: " + phoneNumber);

		// Needs a positive call type and a non-empty number; otherwise the call is stopped through
		// CallManager without showing a fragment.
		if (callType > 0 && phoneNumber != null && !phoneNumber.isEmpty()) {

			setContentView(R.layout.activity_call);
			FragmentManager fragmentManager = getSupportFragmentManager();

			if (callType == R.id.fab_call_back_type) {
				// Looks up the fragment by its class-name tag first, so a recreated activity
				// reuses the existing fragment instead of adding a second one.
				fragment = (BaseFragment) fragmentManager.findFragmentByTag(ActiveCallFragment.class.getName());
				if (fragment == null)
					fragment = new ActiveCallFragment();
			} else if (callType == R.id.fab_voip_type) {
				fragment = (BaseFragment) fragmentManager.findFragmentByTag(ActiveCallDetailFragment.class.getName());
				if (fragment == null)
					fragment = new ActiveCallDetailFragment();
			}

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			if (fragment != null) {
				try {
					// A fragment not yet added is added to main_pane; otherwise it is replaced
					// there. Both paths use the class name as the tag and as the back-stack name.
					if (!fragment.isAdded())
						fragmentTransaction.add(R.id.main_pane, fragment, fragment.getClass().getName());
					else
						fragmentTransaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());

					fragmentTransaction.addToBackStack(fragment.getClass().getName());
					fragmentTransaction.commit();
				} catch (Throwable e) {
					String msg = "[" + getClass().getName() + "] StartCall() -> Exception: " + e.getMessage();
					Logger.error("CALL_ACTIVITY", msg);
					CrashLogger.log(msg);
				}

				// Prevents starting the same call twice, for example when startCall runs again
				// after recreation. In the reattach path of onCreate, callStarted is set
				// beforehand, so only the fragment is shown.
				if (!callStarted) {
					callStarted = true;

					// The fragment class decides the call kind: ActiveCallDetailFragment starts a
					// VoIP call and ActiveCallFragment starts a call-back. A failed start stops
					// the call; a successful one notifies CallManager with the main activity.
					if (fragment.getClass().getName() == ActiveCallDetailFragment.class.getName()) {
						if (!CallManager.getInstance().startVoipCall(phoneNumber, callerName, this)) {
							Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Could not start VOIP call! -> StopCallActivity");
							CallManager.getInstance().stopCall(this);
						} else {
							CallManager.getInstance().onCallStarted(MainActivity.instance);
						}
					} else if (fragment.getClass().getName() == ActiveCallFragment.class.getName()) {
						// A call-back needs a non-empty call-back number; without one the call is
						// stopped and startCallBack is never called.
						if (callBackNumber == null || callBackNumber.isEmpty() || !CallManager.getInstance().startCallBack(phoneNumber, callerName, callBackNumber, this)) {
							setVisible(callActivityFlag);
							CallManager.getInstance().stopCall(this);
						} else {
							CallManager.getInstance().onCallStarted(MainActivity.instance);
						}
					} else {
						Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Invalid fragment: " + fragment.getClass().getName() + " -> StopCallActivity");
						CallManager.getInstance().stopCall(this);
					}
				} else
					Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Call already started!");
			} else {
				Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > NO fragment found!! -> StopCallActivity");
				CallManager.getInstance().stopCall(this);
			}
		} else {
			Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Invalid calltype: " + callType + ", or invalid number: " + phoneNumber + " -> StopCallActivity");
			CallManager.getInstance().stopCall(this);
		}
	}

	public void stopCallActivity() {
		Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StopCallActivity() > mAlertDialog: " + currentDialog + ", Is bluetooth on: " + audioManager.isBluetoothScoOn());

		if (audioManager.isBluetoothScoOn()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// disconnect
				audioManager.clearCommunicationDevice();
			} else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
		}

		// Finishes at once when no dialog is showing; when one is showing, finishing waits until
		// that dialog is dismissed.
		if (currentDialog == null || !currentDialog.isShowing())
			finish();

		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	/**
	 * A call counts as active while the application reports the call service bound and holding a
	 * service object.
	 */
	public boolean isCallActive() {
		return getVoipApplication().isServiceBound();
	}

	/**
	 * Does not call super; back opens the main activity instead.
	 */
	@Override
	public void onBackPressed() {
		Logger.debug("CALLACTIVITY", "[" + getClass().getName() + ".onBackPressed()");
		openMainActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores callStarted from a previous instance, or false when nothing was saved.
		if (savedInstanceState != null)
			callStarted = savedInstanceState.getBoolean("CallStarted", false);

		instance = this;

		// Tablets with a ready account follow the sensor; every other case is locked to portrait.
		if(getResources().getBoolean(R.bool.isTablet) && MobileApplication.instance.isAccountReady())
			this.setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			this.setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras leave the number, call-back number and name null, and the call type
			// at fab_voip_type.
			callType = intent.getIntExtra("MobibleVoipCallActivity_Call_Type", R.id.fab_voip_type);
			phoneNumber = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
			callBackNumber = intent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
			callerName = intent.getStringExtra("MobibleVoipCallActivity_Name");
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The A2DP proxy arrives asynchronously through profileListener; devices without a
		// Bluetooth adapter skip this step.
		if (bluetoothAdapter != null)
			bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);


		// There are three start paths. A restored started call just re-shows its fragment. A call
		// already active in the bound service is rebuilt from the call listener, with VoIPOut
		// mapped to the VoIP type and any other type to call-back. Otherwise the service is bound,
		// and startCall runs from its connection callback.
		if (callStarted) {
			Logger.debug("MOBILEVOIPAPPLICATION", "[onCreate] Start a Call, isShutdown: " + isSuppressed() + ", callActive: " + isActive());
			startCall();
		} else {
			if (isCallActive()) {
				callType = getVoipApplication().callListener.getCallType() == CallEventListener.CallType.VoIPOut ? R.id.fab_voip_type : R.id.fab_call_back_type;
				phoneNumber = getVoipApplication().callListener.getCurrentNumber();
				callBackNumber = "";
				callerName = getVoipApplication().callListener.getCurrentName();
				callStarted = true;
				startCall();
			} else {
				getVoipApplication().bindCallService();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");

		if (bluetoothAdapter != null)
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);

		super.onDestroy();

		fragment = null;
	}

	@Override
	protected void onPause() {
		Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
		// Clears the current-activity pointer and records this activity as the last one, mirroring
		// onResume.
		BaseActivity.current = null;

		BaseActivity.lastActivity = this;
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "::onRestoreInstanceState()]");
		CrashLogger.log("[" + getClass().getName() + "::onRestoreInstanceState()]");
		super.onRestoreInstanceState(savedInstanceState);
		callStarted = savedInstanceState.getBoolean("CallStarted", false);
	}

	@Override
	protected void onResume() {
		Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

		setVisible(callActivityFlag);

		BaseActivity.current = this;

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves callStarted under the key read back in onCreate and onRestoreInstanceState.
		outState.putBoolean("CallStarted", callStarted);
		super.onSaveInstanceState(outState);
	}
}
