/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

/**
 * The app's storage, which the engine reads and writes: the account, proxies, well-known servers,
 * settings and device facts. A null or empty key means plain values.
 */
public interface IConfigurationStorage
{
	enum ApplicationType
	{
		MobileVoip, Scydo, ScydoTest, SipGo, YourDialer, SoftDialer, MobiCalls, Callmi
	}

	enum Platform
	{
		platformAndroid
	}

	class CApplicationInfo
	{
		public ApplicationType	eApplicationType;
		public Platform			ePlatform;
		public String			sApplicationName;
		public int				iMajor;
		public int				iMinor;
		public int				iBuild;
	}

	class CUniqueNr
	{
		public String	sNumber;
	}

	class CAccount
	{
		public String	sUserName;
		public String	sPassword;
	}

	class CSetting
	{
		public String	sKey;
		public String	sValue;
	}

	class CProxyAddress
	{
		public String	sIpAddress;
		public String	sSslServiceName;
		public int		iPortNr;
	}

	class CWellKnownAddress
	{
		public String	sIpAddress;
		public int		iPortNr;
	}

	String IConfigurationStorageGetAppLanguage();

	void IConfigurationStorageGetApplicationInfo( CApplicationInfo applicationInfo );

	String IConfigurationStorageGetDeviceInfoProximitySensorName();

	String IConfigurationStorageGetImeiNumber();

	int IConfigurationStorageGetMsTimestamp();

	String IConfigurationStorageGetOsLanguage();

	String IConfigurationStorageGetProjectId();

	boolean IConfigurationStorageGetUniqueNr( CUniqueNr uniqueNr );

	boolean IConfigurationStorageGetUserAccount( byte[] ayKey, CAccount account );

	boolean IConfigurationStorageLoadProxyIpAddressArray( byte[] ayKey, List addressList );

	boolean IConfigurationStorageLoadWellKnownIpAddressArray( byte[] ayKey, String sName, List addressList );

	boolean IConfigurationStorageSettingGet( byte[] ayKey, CSetting setting );

	void IConfigurationStorageSettingSet( byte[] ayKey, CSetting setting );

	/**
	 * Setting types: 0 boolean, 1 integer, 2 string.
	 */
	void IConfigurationStorageStoreClientSettings( String[] names, int[] types, String[] values );

	void IConfigurationStorageStoreProxyIpAddressArray( byte[] ayKey, CProxyAddress[] addresses );

	boolean IConfigurationStorageStoreUserAccount( byte[] ayKey, CAccount account );

	void IConfigurationStorageStoreWellKnownIpAddressArray( byte[] ayKey, String sName, CWellKnownAddress[] addresses );
}
