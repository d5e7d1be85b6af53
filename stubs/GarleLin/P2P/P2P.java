/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.P2P;

/**
 * P2P sessions. The stand-in's server opens none (the app starts no outgoing session), so there
 * is never a session to end: EndSession answers 1, no such session.
 */
public class P2P
{
	private static P2P	instance	= new P2P();

	public static P2P getInstance()
	{
		return instance;
	}

	public int EndSession( int iSystemReference, String sInformation )
	{
		return 1;
	}

	public int EndSession( int iSystemReference, IP2P.CallResult eResult, String sInformation )
	{
		return 1;
	}
}
