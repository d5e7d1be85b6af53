/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.UserAccount;

/**
 * Account events from the engine: log-on state, balance, account creation, provider lists,
 * caller-ID verification, URLs, feedback, banners and contacts.
 */
public interface IUserAccount
{
	enum UserState
	{
		Unknown( 0, "Unknown" ),
		LoggedOnFailed( 1, "Log-on failed" ),
		Disconnected( 2, "Disconnected" ),
		NoInternet( 3, "No internet" ),
		LoggedOff( 4, "Logged off" ),
		LoggedOn( 5, "Logged on" ),
		Connected( 6, "Connected" ),
		LoggingOn( 7, "Logging on" ),
		Connecting( 8, "Connecting" ),
		StartCalibrating( 9, "Calibrating" ),
		ReadyCalibrating( 10, "Calibrated" ),
		LogonRequest( 11, "Log-on requested" ),
		LoggedOffByUser( 12, "Logged off by user" );

		private final int		id;
		private final String	text;

		UserState( int iId, String sText )
		{
			id = iId;
			text = sText;
		}

		public int getId()
		{
			return id;
		}

		public String toUserFriendlyString()
		{
			return text;
		}

		/**
		 * An id that names no state gives Unknown.
		 */
		public static UserState parse( int iId )
		{
			for ( UserState state : values() )
			{
				if ( state.id == iId )
				{
					return state;
				}
			}
			return Unknown;
		}
	}

	enum ConnectionType
	{
		TCP, UDP
	}

	/**
	 * A notice's status as the server numbers it: the app counts 0 and 1 as unread (inbox, draft)
	 * and 4 as removed.
	 */
	enum OutboxStatus
	{
		New( 0 ), Opened( 2 ), Removed( 4 );

		private final int	id;

		OutboxStatus( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}
	}

	class WxxProduct
	{
		public int	wxxProductNr;
	}

	class UserAccountInfo
	{
		public String	sUserName;
		public String	sPassword;
		public String	SIPProviderName;
		public String	RegistrarHost;
		public int		RegistrarPort;
		public String	ProxyHost;
		public int		ProxyPort;
	}

	class LocationResult
	{
		public double	latitude;
		public double	longitude;
	}

	class RegistrationResult
	{
		public boolean	mCreating;
		public boolean	mSuccess;
	}

	void IUserAccountAutoVerificationRequestFailed( int iSystemReference, int iResultCode );

	void IUserAccountAutoVerificationRequestSuccess( int iSystemReference, String sAutoVerifyNumber );

	void IUserAccountBannerHide();

	void IUserAccountBannerShowContent( String sTopLine, String sContent );

	void IUserAccountBannerThirdParty( String[] propertyNames, String[] propertyValues );

	void IUserAccountCallEndAutoVerificationRequestFailed( int iSystemReference, String sVerifiedPhoneNumber, int iResultCode );

	void IUserAccountCallEndAutoVerificationRequestSuccess( int iSystemReference, String sVerifiedPhoneNumber );

	void IUserAccountCallRegistrationUrl( String sUrl );

	void IUserAccountCancelAutoVerificationRequestFailed( int iSystemReference, int iResultCode );

	void IUserAccountCancelAutoVerificationRequestSuccess( int iSystemReference );

	void IUserAccountCancelGetLocation( int iSystemReference );

	void IUserAccountCreateAccountResult( ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode );

	void IUserAccountGetAllowedAnonymousCallerIdRequestFailed( int iSystemReference, int iResultCode );

	void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess( int iSystemReference, boolean bAllowed );

	void IUserAccountGetAllowedVerificationTypesRequestFailed( int iSystemReference, int iResultCode );

	void IUserAccountGetAllowedVerificationTypesRequestSuccess( int iSystemReference, int iAllowedTypesCount, VerificationType[] allowedTypes );

	void IUserAccountGetAutoLoginUrlResult( int iSystemReference, int iError, String sUrl );

	int IUserAccountGetConnectionType();

	void IUserAccountGetContactList();

	String IUserAccountGetDeviceIdentifier();

	boolean IUserAccountGetLocation( int iSystemReference, LocationResult result );

	String IUserAccountGetNativeCellularNetworkType();

	void IUserAccountGetPushToken();

	int IUserAccountGetWxxProductNumber();

	void IUserAccountNarratorVerificationRequestFailed( int iSystemReference, String sPhoneNumber, int iResultCode );

	void IUserAccountNarratorVerificationRequestSuccess( int iSystemReference );

	void IUserAccountNewVerificationCodeResult( int iError, int iErrorCode, int iVerificationType );

	void IUserAccountNotificationConfirmation( String[] confirmationIds );

	void IUserAccountPhoneNumberListUpdated();

	void IUserAccountProviderListResult( int iSystemReference, int iProviderListCount, int[] ids, int[] codes, int[] flags, String[] names );

	void IUserAccountRegistrationFailed( int iError, int iErrorFromServer );

	void IUserAccountSIPProviderListResult( int iSystemReference, String[] providers );

	void IUserAccountSendFeedbackError( int iSystemReference, int iResultCode );

	void IUserAccountSendFeedbackOk( int iSystemReference );

	void IUserAccountSmsVerificationRequestFailed( int iSystemReference, String sPhoneNumber, int iResultCode );

	void IUserAccountSmsVerificationRequestSuccess( int iSystemReference, String sSmsPattern );

	void IUserAccountUserBalanceInformationString( float fBalance, String sUserBalanceName, String sUserBalanceInformation );

	void IUserAccountUserLogonResult( ConnectionType connectionType, UserState eState, int iError, String sError );

	void IUserAccountValidatePhoneNrVerificationCode( int iSystemReference, int iVerificationMethod, String sPhoneNr );

	void IUserAccountValidatePhoneNrVerificationCodeResult( int iSystemReference, String sPhoneNr, boolean bSuccess, int iErrorCode, String sErrorInfo );

	void IUserAccountValidatePhoneNrVerificationError( int iSystemReference, String sPhoneNr, int iErrorCode, String sErrorInfo );

	void IUserAccountValidateVerificationCodeResult( ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode );

	void IUserAccountVerificationValidationRequestFailed( int iSystemReference, int iResultCode );

	void IUserAccountVerificationValidationRequestSuccess( int iSystemReference );

	void IUserAccountVoipClientContact( String sContactId, String sDisplayName, String sUserName, String sProvider, int iNumberCount, String[] numbers, int[] numberTypes );

	void IValidateVerificationCode( int iVerificationType );
}
