/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.UserAccount;

import GarleLin.VCCBException;

import java.util.ArrayList;
import java.util.List;

public class UserAccount
{
	public enum PhoneNumberType
	{
		Unspecified( -1 ), Mobile( 0 ), Landline( 1 ), VOIPIn( 2 );

		private final int	id;

		PhoneNumberType( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static PhoneNumberType parse( int iId )
		{
			for ( PhoneNumberType type : values() )
			{
				if ( type.id == iId )
				{
					return type;
				}
			}
			return Unspecified;
		}
	}

	public enum EIssueType
	{
		General, Call, Sms, Account, Payment
	}

	public static class PhoneInfo
	{
		public PhoneNumberType	phoneNrType;
		public String			phoneNr;

		public PhoneInfo( PhoneNumberType eType, String sNumber )
		{
			phoneNrType = eType;
			phoneNr = sNumber;
		}
	}

	public static class PhoneVerifyInfo
	{
		public PhoneInfo	phoneInfo;
		public boolean		verified;

		public PhoneVerifyInfo( PhoneInfo info, boolean bVerified )
		{
			phoneInfo = info;
			verified = bVerified;
		}
	}

	public static class PhoneNumberInfo
	{
		/**
		 * The account's incoming VoIP number; empty when it has none.
		 */
		public String					VoipInNr				= "";
		public List<PhoneVerifyInfo>	phoneVerifyInfoList		= new ArrayList<PhoneVerifyInfo>();
	}

	public static class Cli
	{
		public String	phoneNr;

		public Cli( String sNumber )
		{
			phoneNr = sNumber;
		}
	}

	private static UserAccount	instance	= new UserAccount();

	public static UserAccount getInstance()
	{
		return instance;
	}

	public Boolean GetWxxProductNr( IUserAccount.WxxProduct product )
	{
		return Boolean.FALSE;
	}

	public int GetWxxProductNumber()
	{
		return 0;
	}

	public String GetCurrency()
	{
		return "";
	}

	public String GetCurrentUserName()
	{
		return "";
	}

	public String GetLabelName()
	{
		return "";
	}

	public int GetCurrentCountryCode()
	{
		return -1;
	}

	public boolean IsFeatureEnabled( int iFeature )
	{
		return false;
	}

	public int GetSIPUserAccount( IUserAccount.UserAccountInfo info )
	{
		return 1;
	}

	public int SetSIPUserAccount( String sUserName, String sPassword, String sSipProvider, String sRegistrarHost, int iRegistrarPort, String sProxyHost, int iProxyPort )
	{
		return 1;
	}

	public int StartLogin( String sUserName )
	{
		return 1;
	}

	public void LogOff()
	{
	}

	public void CreateMVUser( int iMvVersion, int iPhoneId, int iMobileId, String sUserName, String sPassword, int iCountryCode, String sFirstName, String sLastName )
	{
	}

	public int SetCli( String sCli, boolean bVerify )
	{
		return 1;
	}

	public Cli GetCallerId() throws VCCBException
	{
		throw new VCCBException( "Not logged on" );
	}

	public PhoneNumberInfo GetPhoneNumberInfo()
	{
		return new PhoneNumberInfo();
	}

	public int SetPhoneNrInfo( int iCount, int[] phoneNrTypes, String[] phoneNrs )
	{
		return 1;
	}

	public void SetContactList( String[] names, String[] numbers, int iCount )
	{
	}

	public int GetAutoLoginUrl( int[] aiSystemReference )
	{
		return 1;
	}

	public int GetMobileTopUpUrl( String sNumber, int[] aiSystemReference )
	{
		return 1;
	}

	public void CancelGetUrl( int iSystemReference )
	{
	}

	public int GetProviderList( int[] aiSystemReference )
	{
		return 1;
	}

	public void CancelGetProviderList( int iSystemReference )
	{
	}

	public int GetSIPProviderList( int[] aiSystemReference )
	{
		return 1;
	}

	public void RegistrationResult( int iResultCode, byte[] ayData, int iDataLength )
	{
	}

	public int SendFeedBack( int[] aiSystemReference, String sFromDescription, String sFeedbackText, EIssueType eIssueType, String sEmailAddress )
	{
		return 1;
	}

	public void CancelSendFeedback( int iSystemReference )
	{
	}

	public void updateOutboxStatus( int iMessageId, long lCreatedTimestamp, IUserAccount.OutboxStatus eStatus )
	{
	}

	public int startValidateVerificationRequest( int[] aiSystemReference, String sPhoneNumber, String sCode )
	{
		return 1;
	}

	public void cancelValidateVerificationRequest( int iSystemReference )
	{
	}

	public int startNarratorVerificationRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		return 1;
	}

	public void cancelNarratorVerificationRequest( int iSystemReference )
	{
	}

	public int startSmsVerificationRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		return 1;
	}

	public void cancelSmsVerificationRequest( int iSystemReference )
	{
	}

	public int startAutoVerificationRequest( int[] aiSystemReference )
	{
		return 1;
	}

	public void cancelAutoVerificationRequest( int iSystemReference )
	{
	}

	public int startCancelAutoVerificationRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		return 1;
	}

	public void cancelCancelAutoVerificationRequest( int iSystemReference )
	{
	}

	public int startCallEndAutoVerificationRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		return 1;
	}

	public void cancelCallEndAutoVerificationRequest( int iSystemReference )
	{
	}

	public int startGetAllowedVerificationTypesRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		return 1;
	}

	public void cancelGetAllowedVerificationTypesRequest( int iSystemReference )
	{
	}

	public int startGetAllowedAnonymousCallerIdRequest( int[] aiSystemReference )
	{
		return 1;
	}

	public void cancelGetAllowedAnonymousCallerIdRequest( int iSystemReference )
	{
	}
}
