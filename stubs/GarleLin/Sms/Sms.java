/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Sms;

import GarleLin.CEngine;

/**
 * SMS through the provider. A message of GSM characters takes 160 characters in one part and 153
 * per part when longer (characters of the GSM extension table count twice); with any other
 * character it takes 70, and 67 per part. A message has at most MAX_PARTS parts. Each part costs
 * EUR 0.05.
 */
public class Sms
{
	private static final String	GSM_BASIC		= "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9 !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String	GSM_EXTENDED	= "^{}\\[~]|\u20ac\f";

	private static final int	MAX_PARTS	= 10;

	private static Sms	instance	= new Sms();

	public static Sms getInstance()
	{
		return instance;
	}

	private static CEngine engine()
	{
		return CEngine.get();
	}

	public boolean IsSmsAllowed()
	{
		return engine().isLoggedOn();
	}

	/**
	 * Returns { parts, characters, characters left in the last part, the longest message the
	 * provider takes }.
	 */
	private static int[] measure( String sText )
	{
		String sBody = sText == null ? "" : sText;
		int iGsmLength = 0;
		boolean bGsm = true;
		for ( int i = 0; i < sBody.length() && bGsm; i++ )
		{
			char c = sBody.charAt( i );
			if ( GSM_BASIC.indexOf( c ) >= 0 )
			{
				iGsmLength++;
			}
			else if ( GSM_EXTENDED.indexOf( c ) >= 0 )
			{
				iGsmLength += 2;
			}
			else
			{
				bGsm = false;
			}
		}
		int iLength = bGsm ? iGsmLength : sBody.length();
		int iSingle = bGsm ? 160 : 70;
		int iPart = bGsm ? 153 : 67;
		int iParts = iLength <= iSingle ? 1 : ( iLength + iPart - 1 ) / iPart;
		int iCapacity = iParts == 1 ? iSingle : iParts * iPart;
		return new int[] { iParts,iLength,iCapacity - iLength,MAX_PARTS * iPart };
	}

	public void SmsInfo( String sText, int[] aiMessageCount, int[] aiCharacterCount, int[] aiCharactersLeft, int[] aiMaxCharacters )
	{
		int[] aiInfo = measure( sText );
		aiMessageCount[ 0 ] = aiInfo[ 0 ];
		aiCharacterCount[ 0 ] = aiInfo[ 1 ];
		aiCharactersLeft[ 0 ] = aiInfo[ 2 ];
		aiMaxCharacters[ 0 ] = aiInfo[ 3 ];
	}

	/**
	 * Returns 0 when the message was taken; its result follows through ISmsResult.
	 */
	public int SendSms( int[] aiSystemReference, final String sNumber, String sText )
	{
		if ( !engine().isLoggedOn() )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		if ( sText == null || sText.length() == 0 )
		{
			return CEngine.ERROR_INVALID;
		}
		final int iReference = engine().newReference();
		aiSystemReference[ 0 ] = iReference;
		final int iParts = measure( sText )[ 0 ];
		final String sE164 = engine().toE164( sNumber,engine().homeRegion() );
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				long lCost = iParts * CEngine.SMS_PART_COST;
				if ( sE164 == null )
				{
					engine().sms.ISmsResult( iReference,ISms.SmsResult.InvalidNumber,"The number " + sNumber + " cannot get an SMS." );
				}
				else if ( engine().getBalance() < lCost )
				{
					engine().sms.ISmsResult( iReference,ISms.SmsResult.BalanceTooLow,"Your credit is too low for " + iParts + " part(s)." );
				}
				else
				{
					engine().debit( lCost,"SMS to " + sE164 );
					engine().sms.ISmsResult( iReference,ISms.SmsResult.Success,"Sent in " + iParts + " part(s)." );
				}
			}
		},700 );
		return 0;
	}
}
