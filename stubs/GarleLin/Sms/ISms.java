/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Sms;

public interface ISms
{
	enum SmsResult
	{
		Success, Failed, BalanceTooLow, InvalidNumber
	}

	void ISmsResult( int iSystemReference, SmsResult eResult, String sResultString );
}
