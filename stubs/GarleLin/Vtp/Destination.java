/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Vtp;

/**
 * Address and port of a well-known server.
 */
public class Destination
{
	private final String	ipAddress;
	private final int		port;

	public Destination( String sIpAddress, int iPort )
	{
		ipAddress = sIpAddress;
		port = iPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}
}
