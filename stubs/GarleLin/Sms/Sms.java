/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Sms;

public class Sms
{
	private static Sms	instance	= new Sms();

	public static Sms getInstance()
	{
		return instance;
	}

	public boolean IsSmsAllowed()
	{
		return false;
	}

	public int SendSms( int[] aiSystemReference, String sNumber, String sText )
	{
		return 1;
	}

	public void SmsInfo( String sText, int[] aiMessageCount, int[] aiCharacterCount, int[] aiCharactersLeft, int[] aiMaxCharacters )
	{
	}
}
