/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

public class VtpProxies
{
	private static VtpProxies	instance	= new VtpProxies();

	public static VtpProxies getInstance()
	{
		return instance;
	}

	public void AddProxies( Proxy[] proxies )
	{
	}

	public void AddWellKnownHosts( Dns[] hosts )
	{
	}

	public void SetClientSettings( Setting[] settings )
	{
	}
}
