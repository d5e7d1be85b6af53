/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin;

/**
 * Thrown by engine calls that cannot answer in the current state.
 */
public class VCCBException extends Exception
{
	public VCCBException( String sMessage )
	{
		super( sMessage );
	}
}
