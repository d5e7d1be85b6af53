/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.NumberPlan;

/**
 * A phone number written out by the number plan of a country.
 */
public class ApplyNumberPlan
{
	private final String	phoneNumber;

	ApplyNumberPlan( String sPhoneNumber )
	{
		phoneNumber = sPhoneNumber;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}
}
