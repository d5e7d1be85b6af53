/*
 * Application object that owns the binding to ActiveCallService and picks the branded application
 * type at startup. bindCallService requests the bind under the shared CLock. The ServiceConnection
 * built in the constructor then stores the service, sets serviceBound and hands control to
 * CallActivity.instance.startCall(), so that activity must exist before the connection arrives.
 * The connection callbacks and the bind and unbind methods change callService and serviceBound
 * while holding CLock.
 */
package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import solredor.Frynga.R;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

import shared.MobileVoip.MobileApplication;

import logging.DebugLog;
import logging.Logger;

public class MobileVoipApplication extends MobileApplication {

	/**
	 * Built once in the constructor and passed to both bindService and unbindService, which must
	 * receive the same connection object.
	 */
	private ServiceConnection       serviceConnection;
    /**
     * Set true only when the connection callback runs, not when the bind is requested. It is
     * cleared by a disconnect, by an unbind, or by isServiceBound when callService is null.
     */
    private boolean                 serviceBound = false;
    private ActiveCallService       callService;
    
	public MobileVoipApplication() {
	    super();
		Logger.debug("MOBILEVOIPAPPLICATION", "[" + getClass().getName() + "] Constructing MobileVoipApplication");
		
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder iservice) {
				CLock lock = CLock.getInstance();

	            lock.myLock();
	            DebugLog.enter();
	            try
	            {
			        // If a stop was requested while the bind was pending, the service is ignored:
			        // nothing is stored and no call is started.
			        if (!isStopRequested())
			        {
		                ActiveCallService.LocalBinder binder = (ActiveCallService.LocalBinder)iservice;
		                callService = binder.getService();
		                serviceBound = true;
		                // Relies on CallActivity.instance having been set in its onCreate before
		                // binding. This line is what starts the call once the service is ready.
		                CallActivity.instance.startCall();
			        }
	            }
	            finally 
	            {
		            DebugLog.leave();
		            lock.myUnlock();
	            }
			}

			public void onServiceDisconnected(ComponentName name) {
				CLock lock = CLock.getInstance();
				
	            lock.myLock();
	            DebugLog.enter();
	            try
	            {
	            	callService = null;
	                serviceBound = false;
	            }
	            finally 
	            {
		            DebugLog.leave();
		            lock.myUnlock();
	            }
			}};
	}
	
	@Override
	protected void initialize() {
		// Defaults to MobileVoip when the name is null or matches no prefix. Matching is a
		// case-insensitive prefix test: an app name of "SipGo Phone" lowercases to "sipgo phone"
		// and selects SipGo.
		IConfigurationStorage.ApplicationType mType = IConfigurationStorage.ApplicationType.MobileVoip;
		String name = getAppName();

		if (name != null) {

			if (name.toLowerCase().startsWith("sipgo"))
				mType = IConfigurationStorage.ApplicationType.SipGo;
			else if (name.toLowerCase().startsWith("yourdialer"))
				mType = IConfigurationStorage.ApplicationType.YourDialer;
			else if (name.toLowerCase().startsWith("softdialer"))
				mType = IConfigurationStorage.ApplicationType.SoftDialer;
			else if (name.toLowerCase().startsWith("mobicalls"))
				mType = IConfigurationStorage.ApplicationType.MobiCalls;
			else if (name.toLowerCase().startsWith("callmi"))
				mType = IConfigurationStorage.ApplicationType.Callmi;
		}

		Logger.debug("MV_APPLICATION", "[" + getClass().getName() + "] init()");

		configure(0,
		        mType,
				IConfigurationStorage.Platform.platformAndroid,
				name, 
				name, 
				MainActivity.class, 
				R.layout.listview_row_events_item, R.id.event_when, R.id.event_type, R.id.event_info, R.id.event_row,
				-1, -1, -1,
				R.string.app_name,
				R.drawable.icon,
				SplashScreenActivity.class);

	}
	public void bindCallService() {
		CLock lock = CLock.getInstance();
		
        lock.myLock();
        DebugLog.enter();
        try
        {
	        // The guard blocks a second bind only after the first connection has arrived, because
	        // serviceBound is set in onServiceConnected. BIND_AUTO_CREATE creates the service if
	        // it is not already running.
	        if (!serviceBound)
	        {
	            Logger.info("APPLICATION", "Bind service");
	            bindService(new Intent(this, ActiveCallService.class),
	            serviceConnection, android.content.Context.BIND_AUTO_CREATE);
	        }
	        else
	        {
	        	Logger.error("APPLICATION", "Service already bound");
	        }
        }
        finally 
        {
            DebugLog.leave();
            lock.myUnlock();
        }
	}
	
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	public solredor.MobileVoip.services.ActiveCallService getCallService() {
		return callService;
	}
	
	/**
	 * A null callService forces the flag to false, so a bound flag without a service object
	 * reports as not bound.
	 */
	public boolean isServiceBound() {
		if (callService == null)
			serviceBound = false;
		
		return serviceBound;
	}
	
    public void unbindCallService() {
        CLock lock = CLock.getInstance();
        
        lock.myLock();
        DebugLog.enter();
        try
        {
            Logger.info("APPLICATION", "Unbind service");
            // Unbinding happens only when the service object is present; otherwise the method just
            // logs.
            if (isServiceBound())
            {
            	unbindService(serviceConnection);
            	serviceBound = false;
            }
        }
        finally {
            DebugLog.leave();
            lock.myUnlock();
        }
    }
}
