/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Overview;

public class StateRegister
{
	public static final StateRegister	instance	= new StateRegister();

	public void Set( String sGroup, String sKey, String sValue )
	{
	}

	public void Set( String sGroup, String sKey, int iValue )
	{
		Set( sGroup,sKey,Integer.toString( iValue ) );
	}
}
