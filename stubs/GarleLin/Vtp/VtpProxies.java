/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

import GarleLin.CEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy, well-known host and client setting updates (from a silent push). The engine keeps them
 * through IVtpProxies (the listener among those given to Init that implements it).
 */
public class VtpProxies
{
	private static VtpProxies	instance	= new VtpProxies();

	public static VtpProxies getInstance()
	{
		return instance;
	}

	private static IVtpProxies store()
	{
		return CEngine.get().vtpProxies;
	}

	/**
	 * Adds the proxies to the stored ones; a proxy with the same address and port replaces the
	 * stored one.
	 */
	public void AddProxies( Proxy[] proxies )
	{
		IVtpProxies store = store();
		if ( store == null )
		{
			return;
		}
		List stored = new ArrayList();
		store.LoadProxies( stored );
		List<Proxy> merged = new ArrayList<Proxy>();
		for ( Object entry : stored )
		{
			Proxy old = (Proxy)entry;
			boolean bReplaced = false;
			for ( Proxy proxy : proxies )
			{
				bReplaced |= proxy.getIPAddress().equals( old.getIPAddress() ) && proxy.getPort() == old.getPort();
			}
			if ( !bReplaced )
			{
				merged.add( old );
			}
		}
		for ( Proxy proxy : proxies )
		{
			merged.add( proxy );
		}
		store.SaveProxies( merged.toArray( new Proxy[ 0 ] ) );
	}

	public void AddWellKnownHosts( Dns[] hosts )
	{
		IVtpProxies store = store();
		for ( int i = 0; store != null && i < hosts.length; i++ )
		{
			store.SetWellKnownServerAddressList( hosts[ i ].getName(),hosts[ i ].getDestinations() );
		}
	}

	public void SetClientSettings( Setting[] settings )
	{
		IVtpProxies store = store();
		for ( int i = 0; store != null && i < settings.length; i++ )
		{
			store.SetClientSetting( settings[ i ] );
		}
	}
}
