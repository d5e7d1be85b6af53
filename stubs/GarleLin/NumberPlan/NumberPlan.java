/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.NumberPlan;

public class NumberPlan
{
	public static ApplyNumberPlan ApplyNumberPlan( String sPhoneNumber, int iCountryCode, boolean bInternational, int iOperatorCode, String sOwnNumber, boolean bKeepLocalPrefix )
	{
		return new ApplyNumberPlan( sPhoneNumber );
	}
}
