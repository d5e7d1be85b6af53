/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

import java.util.List;

/**
 * Where the engine keeps the proxies, well-known servers and client settings that reach it
 * through VtpProxies.
 */
public interface IVtpProxies
{
	boolean LoadProxies( List proxyArray );

	void SaveProxies( Proxy[] proxies );

	void SetClientSetting( Setting setting );

	void SetWellKnownServerAddressList( String sSsl, Destination[] destinations );
}
