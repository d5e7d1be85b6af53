/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Test;

import GarleLin.CEngine;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.pm.PackageManager;

/**
 * The diagnose test: steps for the data connection, the stored account, the log-on, the credit
 * and the microphone permission, one every 0.8 s; then ITestResultOk, or ITestResultFailed with
 * the report mail the app sends (the app's TestReport: recipient, subject, text), which names
 * the first failure.
 */
public class Test
{
	private static Test	instance	= new Test();

	private int			runningTest	= -1;

	public static Test getInstance()
	{
		return instance;
	}

	private static CEngine engine()
	{
		return CEngine.get();
	}

	public synchronized int Start( int[] aiTestId, String sConfig )
	{
		if ( !engine().isRunning() )
		{
			return CEngine.ERROR_NOT_STARTED;
		}
		final int iTest = engine().newReference();
		aiTestId[ 0 ] = iTest;
		runningTest = iTest;
		final String[] asWhy = new String[ 1 ];
		final boolean[] abMicrophone = { true };
		step( iTest,0,asWhy,abMicrophone );
		return 0;
	}

	private void step( final int iTest, final int iStep, final String[] asWhy, final boolean[] abMicrophone )
	{
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				synchronized ( Test.this )
				{
					if ( runningTest != iTest )
					{
						return;
					}
				}
				String sInfo;
				String sResult;
				switch ( iStep )
				{
					case 0:
						sInfo = "Data connection";
						sResult = engine().connections.IConnectionsIsDataConnectionAvailable() ? "OK" : "not available";
						break;
					case 1:
						IConfigurationStorage.CAccount account = engine().readStoredAccount();
						sInfo = "Account";
						sResult = account != null && account.sUserName != null && account.sUserName.length() > 0 ? "OK (" + account.sUserName + ")" : "none stored";
						break;
					case 2:
						sInfo = "Log-on";
						sResult = engine().isLoggedOn() ? "OK" : engine().getState().toUserFriendlyString();
						break;
					case 3:
						sInfo = "Credit";
						sResult = engine().isLoggedOn() && engine().getBalance() > 0 ? "OK (" + CEngine.formatMoney( engine().getBalance() ) + ")" : "no credit";
						break;
					default:
						sInfo = "Microphone";
						abMicrophone[ 0 ] = engine().getContext() != null && engine().getContext().checkCallingOrSelfPermission( "android.permission.RECORD_AUDIO" ) == PackageManager.PERMISSION_GRANTED;
						sResult = abMicrophone[ 0 ] ? "OK" : "no permission to record audio";
						break;
				}
				if ( !sResult.startsWith( "OK" ) && asWhy[ 0 ] == null )
				{
					asWhy[ 0 ] = sInfo + ": " + sResult;
				}
				engine().test.ITestTestDataEachStep( iTest,sInfo,sResult );
				if ( iStep < 4 )
				{
					step( iTest,iStep + 1,asWhy,abMicrophone );
					return;
				}
				synchronized ( Test.this )
				{
					runningTest = -1;
				}
				if ( asWhy[ 0 ] == null )
				{
					engine().test.ITestResultOk( iTest );
				}
				else
				{
					engine().test.ITestResultFailed( iTest,abMicrophone[ 0 ],true,"testreport@support.example","TestReport: " + asWhy[ 0 ],asWhy[ 0 ] );
				}
			}
		},800 );
	}

	public synchronized void Cancel( int iTestId )
	{
		if ( runningTest == iTestId )
		{
			runningTest = -1;
		}
	}
}
