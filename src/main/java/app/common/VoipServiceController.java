/*
 * Drives the lifecycle of the CGarleLin engine and publishes each state change. init hands the
 * app's callback implementations to the engine once, starts AppServices, and moves through
 * Starting to Started; stop exits the engine and moves through Stopping to Stopped. Each state
 * change is logged and broadcast, and reaching Stopped schedules the process to kill itself: after
 * 5 s while an activity is active, otherwise after 2 s. The initialized flag makes a repeated
 * init, or a stop before init, return false without acting.
 */
package app.common;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.AppDiagnostics;
import util.AppServices;
import logging.DebugLog;
import logging.Logger;

public class VoipServiceController {

	/**
	 * Set only after a complete init and cleared only after a complete stop.
	 */
	private boolean initialized = false;

	private Context context;
	private ServiceState state;

	public VoipServiceController(Context context) {

		this.state = ServiceState.Unstarted;
		this.context = context;
		// Create the singleton instance
		@SuppressWarnings("unused")
		CGarleLin voip = CGarleLin
				.getInstance();
	}

	/**
	 * Synchronized together with getState, so a reader never sees a state while it is being
	 * changed.
	 */
	private synchronized void setState(ServiceState state) {
		DebugLog.enter();		
		try
		{			
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Application,
					"Voip base is " + state.toString());

			this.state = state;
			
			// Stopped is terminal: the process is killed after a delay of 5000 ms with an active
			// activity, or 2000 ms otherwise.
			if (state == ServiceState.Stopped) {
				if (BaseActivity.isActive()) {
					// Handler() binds to the calling thread's looper, so setState(Stopped) must
					// run on a thread that has one.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Logger.debug("AppVVCBControl", ">>>>>>>>>> KILL PROCESS <<<<<<<");
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}

					}, 5000);
				} else {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Logger.debug("AppVVCBControl", ">>>>>>>>>> KILL PROCESS <<<<<<<");
							android.os.Process
									.killProcess(android.os.Process.myPid());
						}

					}, 2000);
				}
			}

			// Inform Applications System Context

			Intent intent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", state.getValue());
			
			// The lock covers only the trace; the broadcast is sent after it is released.
			CLock.getInstance().myLock();
			
			try
			{
				DebugLog.trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", state.toString());
			}
			finally
			{
			CLock.getInstance().myUnlock();
			}
			
			context.sendBroadcast(intent);
		}
		finally
		{
			DebugLog.leave();		
		}
	}

	public synchronized ServiceState getState() {
		return state;
	}

	public boolean init(ICallControl callControl, IConnections connections,
			IUserAlert userAlert, IConfigurationStorage configStorage,
			IMedia media, IUserAccount userAccount, IP2P p2p, IChat chat,
			IStorage chatStorage, ICharge charge, IPhone2PhoneControl phone2PhoneControl, ISms sms, ILocalAccess localAccess,
			ITest test, INotiboxMessage notibox, IPayment payment) {
		if (!initialized) {
			DebugLog.enter();
			try {
				setState(ServiceState.Starting);
				CGarleLin voipBase = CGarleLin
						.getInstance();
				voipBase.Init(callControl, connections, userAlert, configStorage, media,
						userAccount, p2p, chat, chatStorage, charge, phone2PhoneControl, sms,
						localAccess, test, notibox, payment);				
				// AppServices starts only after engine Init returns. If Init throws, the state
				// stays Starting and initialized stays false, so a later init tries again.
				AppServices.getInstance().start();
				setState(ServiceState.Started);
				// The flag is set last, so a failure in any earlier step leaves init repeatable.
				initialized = true;
				
			} finally {
				DebugLog.leave();
			}
			return true;

		}
		return false;
	}

	public boolean stop() {
		DebugLog.enter();		
		try
		{
			if (!initialized)
				return false;

			setState(ServiceState.Stopping);
			CGarleLin voipBase = CGarleLin
					.getInstance();
			voipBase.Exit();
			
			setState(ServiceState.Stopped);
			// Cleared after Exit, so a later init can start the engine again.
			initialized = false;
		}
		finally
		{
			DebugLog.leave();		
		}

		return true;
	}

}
