/*
 * Defines the contract for an account screen: it extends IUserAccount and IUserAlert and adds
 * methods for dialogs, toasts, balance, caller IDs, verification lookup and per-action permission
 * checks. Nested classes are plain data holders with public mutable fields, such as dialog
 * definitions, registration credentials and balance view state. Nested interfaces report the
 * progress of feedback, purchase and verification flows through state enums. Several enums convert
 * to and from integers, but not in the same way: VerificationResultCode and VerificationMethod
 * fall back to a default constant for unknown values, while ReceiveState throws.
 */
package app.common;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;

//===================================================================================================

public interface AccountView extends IUserAccount, IUserAlert
{
	/**
	 * Holds everything needed to build a two-button dialog; the constructor treats its third
	 * argument as the positive button and its fourth as the negative one, so swapping them swaps
	 * their roles.
	 */
	static class TwoButtonDialog
	{
		static public class DialogButton
		{
			public String label;
			public DialogInterface.OnClickListener listener;

			/**
			 * Stores the label and listener exactly as given, with no null check, so either field
			 * may end up null.
			 */
			public DialogButton(String l, DialogInterface.OnClickListener list)
			{
				label = l;
				listener = list;
			}
		}

		public String title;
		public String message;
		public DialogButton positiveButton;
		public DialogButton negativeButton;

		//	The constructor
		public TwoButtonDialog(String t, String m, DialogButton b1, DialogButton b2)
		{
			title = t;
			message = m;
			positiveButton = b1;
			negativeButton = b2;

		}
	};
	/**
	 * Reports one of two outcomes: either a URL string is delivered or the attempt failed.
	 */
	static interface Callback
	{
		void onUrl(String url);

		void onFailed();
	}

	static class RatingSettings
	{
		public Float rating;
	}

	static class RegistrationInfo
	{
		public String username;
		public String password;
		public String token;

		/**
		 * Takes the token first, then username and password; since all three are Strings, passing
		 * them in field order would compile and silently mix the values.
		 */
		public RegistrationInfo(String _token, String _username, String _password)
		{
			username = _username;
			password = _password;
			token = _token;
		}

		/**
		 * Leaves token, username and password null until they are assigned.
		 */
		public RegistrationInfo() {}
	}

	static enum AccountAction
	{
		LogIn, LogOut, ManageCallerId, BuyCredit, ForgotPassword, CreateUser, SendMessage,
		CallVoip, CallBack, LocalAccess, ViewVOIPContacts, SendInvitations, ForgotUsername,
		MobileTopUp,
	};

	class ViewState
	{
		/**
		 * Declares no methods, so it acts only as a type tag for the listener field of ViewState.
		 */
		public interface StateMarker
		{
		}

		public String text;
		public boolean isLow;
		public Float progress;
		public StateMarker listener;

		/**
		 * Only the marker is set; text is null, isLow is false and progress is null until
		 * assigned.
		 */
		public ViewState(StateMarker _listener)
		{
			listener = _listener;
		}
	}

	interface MessageHandler
	{
		void showError(String text);

		void onCancel();
	}

	boolean handleLowBalance();

	/**
	 * Each button carries its own label and click listener, so the caller decides both the text
	 * and the action of ok and cancel.
	 */
	void showDialog(String title, String text, TwoButtonDialog.DialogButton ok,
					TwoButtonDialog.DialogButton cancel);

	UserAccountInfo getAccountInfo();

	void showPopupToast(String title, String text, int duration,
							int gravity);

	void showToast(String text, int duration, int gravity);

	interface FeedbackFlow
	{
		static enum FeedbackState
		{
			Idle, WaitResponse, Submitted, Error
		};

		void setUserNotified();

		void cancel();

		FeedbackState getState();

		boolean wasUserNotified();
	}

	interface Verification
	{
		/**
		 * Codes are grouped by range: 0 to 5 general results, 100 to 110 account checks, 1000s
		 * call results, 10000s SMS, 20000s auto-verify and 100000s code validation; 1001 has no
		 * constant.
		 */
		static enum VerificationResultCode
		{
			rcUnknown(0),
			rcSuccess(1),
			rcSystemError(2),
			rcAlreadyVerified(3),
			rcNotMobileNumber(4),
			rcThirdPartyError(5),

			rcAccountCliInBlockedPrefixes(100),
			rcAccountCliInBnrFraudBlock(101),
			rcAccountCliInBlockedPRSPrefixes(102),
			rcAccountCliInvalidNumber(103),
			rcAccountCliVelocityExceeded(104),
			rcAccountUsernameVelocityExceeded(105),
			rcAccountLockVelocityExceeded(106),
			rcAccountFraudDetectionByHitList(107),
			rcAccountCliInGmsBlockedPrefixes(108),
			rcAccountCliInvalidByCarrierResult(109),

			/*!
			*	The specific product has phone verification disabled.
			*/
			rcPhoneVerifyDisabled(110),
			rcNarratorFailedToStartCall(1000),

			rcNarratorConnectedNoCodePlayed(1002),
			/*!
			*	We are unable to get an answer from your land line
			*/
			rcNarratorNoAnswer(1003),
			/*!
			*	Busy
			*/
			rcNarratorBusy(1004),
			rcSmsNotMobileNumber(10000),
			/*!
			*	The sms number was recognised as a mobile number but the send failed
			*/
			rcSmsFailed(10001),
			/*!
			*	The maximum number of attempts has been passed for this user
			*/
			rcAutoverifyMaxAttemptsExceeded(20000),
			/*!
			*	The system cannot get a free number to allocate to the account
			*/
			rcAutoverifyNoFreeLinenumber(20001),
			/*!
			*	There are not enough free codes at the moment
			*/
			rcAutoverifyNoFreeCode(20002),
			/*!
			*	The velocity limit has been reached (by username)
			*/
			rcAutoverifyVelocityLockAlreadySet(20003),
			/*!
			*	The state server could get no start timestamp for the call so can't match it to an account
			*/
			rcAutoverifyNoCallStartFound(20004),
			/*!
			*	CALL END firing multiple times
			*/
			rcAutoverifyMultipleCallEnds(20005),
			/*!
			*	Current users server error while handling validate
			*/
			rcAutoverifyUserServerError(20006),
			/*!
			*	A new call was received while an account had already been allocated
			*/
			rcAutoverifyMultipleCallStarts(20007),
			/*!
			*	A call was received without receiving the CALL_START message sent by the application
			*/
			rcAutoverifyCallWithoutAppStart(20008),
			rcAutoverifyStarted(20009),
			rcAutoverifyCallStarted(20010),
			rcAutoverifyCancelled(20011),
			rcValidateInvalidCode(100000),
			rcValidateCodeNotFound(100001);


			/**
			 * The integer sent or stored for this result; getValue returns it and fromCode maps it
			 * back to a constant.
			 */
			private final int code;

			private VerificationResultCode(int code)
			{
				this.code = code;
			}

			/**
			 * Maps an integer with an explicit case per constant, so a new constant also needs a
			 * case here or it will decode as rcUnknown. Any unlisted value falls to rcUnknown. For
			 * example, fromCode(1001) returns rcUnknown, whose getValue() is 0, so the original
			 * number is lost.
			 */
			public static VerificationResultCode fromCode(int code)
			{
				switch (code)
				{
					case 0:
						return rcUnknown;
					case 1:
						return rcSuccess;
					case 2:
						return rcSystemError;
					case 3:
						return rcAlreadyVerified;
					case 4:
						return rcNotMobileNumber;
					case 5:
						return rcThirdPartyError;

					case 100:
						return rcAccountCliInBlockedPrefixes;
					case 101:
						return rcAccountCliInBnrFraudBlock;
					case 102:
						return rcAccountCliInBlockedPRSPrefixes;
					case 103:
						return rcAccountCliInvalidNumber;
					case 104:
						return rcAccountCliVelocityExceeded;
					case 105:
						return rcAccountUsernameVelocityExceeded;
					case 106:
						return rcAccountLockVelocityExceeded;
					case 107:
						return rcAccountFraudDetectionByHitList;
					case 108:
						return rcAccountCliInGmsBlockedPrefixes;
					case 109:
						return rcAccountCliInvalidByCarrierResult;
					case 110:
						return rcPhoneVerifyDisabled;

					case 1000:
						return rcNarratorFailedToStartCall;
					case 1002:
						return rcNarratorConnectedNoCodePlayed;
					case 1003:
						return rcNarratorNoAnswer;
					case 1004:
						return rcNarratorBusy;
					case 10000:
						return rcSmsNotMobileNumber;
					case 10001:
						return rcSmsFailed;
					case 20000:
						return rcAutoverifyMaxAttemptsExceeded;
					case 20001:
						return rcAutoverifyNoFreeLinenumber;
					case 20002:
						return rcAutoverifyNoFreeCode;
					case 20003:
						return rcAutoverifyVelocityLockAlreadySet;
					case 20004:
						return rcAutoverifyNoCallStartFound;
					case 20005:
						return rcAutoverifyMultipleCallEnds;
					case 20006:
						return rcAutoverifyUserServerError;
					case 20007:
						return rcAutoverifyMultipleCallStarts;
					case 20008:
						return rcAutoverifyCallWithoutAppStart;
					case 20009:
						return rcAutoverifyStarted;
					case 20010:
						return rcAutoverifyCallStarted;
					case 20011:
						return rcAutoverifyCancelled;
					case 100000:
						return rcValidateInvalidCode;
					case 100001:
						return rcValidateCodeNotFound;
					default:
						return rcUnknown;
				}
			}

			public int getValue()
			{
				return code;
			}
		}

		/**
		 * Unspecified carries -1, outside the 0 to 3 range that the other methods use.
		 */
		static enum VerificationMethod
		{
			Unspecified(-1), Text(0), PhoneCall(1), Validate(2), AutoVerify(3);

			private final int value;

			private VerificationMethod(int value)
			{
				this.value = value;
			}

			/**
			 * Anything other than 0 to 3 returns Unspecified through the default branch, including
			 * -1, so Unspecified still round-trips: fromValue(-1) gives Unspecified.
			 */
			public static VerificationMethod fromValue(int v)
			{
				switch (v)
				{
					case 0:
						return Text;
					case 1:
						return PhoneCall;
					case 2:
						return Validate;
					case 3:
						return AutoVerify;
					default:
						return Unspecified;
				}
			}

			;

			public int getValue()
			{
				return value;
			}
		}

		;

		boolean isComplete();

		VerificationMethod getMethod();

		String getPhoneNumber();

		boolean isVerified();

		VerificationResultCode getResultCode();

	}

	interface VerificationListener
	{
		void onResult(Verification verification);
	}

	Verification getVerification(String accountPhoneNumber);

	/**
	 * Implements the raw Comparable type, so compareTo receives an Object and must cast it;
	 * sorting a collection of these orders them by name, ignoring case.
	 */
	static class NamedItem implements Comparable
	{
		public int wxxProduct;
		public int brand;
		public int product;
		public String name;

		/**
		 * Orders by name only, ignoring case; wxxProduct, brand and product play no part, so items
		 * differing only in those compare as equal. A null argument returns 1, placing it before
		 * this item, while a null name on either side throws NullPointerException.
		 */
		public int compareByName(final NamedItem item)
		{
			if (item == null)
			{
				return 1;
			}
			return name.compareToIgnoreCase(item.name);
		}

		/**
		 * Passing anything that is not a NamedItem throws ClassCastException. Null casts without
		 * error, so compareTo(null) also returns 1 through compareByName.
		 */
		@Override
		public int compareTo(Object obj)
		{
			return compareByName((NamedItem) obj);
		}

		/**
		 * Returns only the name, so string conversion shows neither the product nor the brand
		 * numbers, and returns null when no name has been set.
		 */
		@Override
		public String toString()
		{
			return name;
		}
	}


	interface PurchaseFlow
	{
		static enum PurchaseState
		{
			Idle,
			ResolvingBillingSupported,
			RequestingProductsList,
			SelectProduct,
			InAppBillingNotPossible,
			CheckingProductAllowed,
			RequestingPurchase,
			PurchaseOk,
			PurchaseFailed,
			Error,
			Cancelled
		};

		boolean isBusy();

		boolean isInAppBillingNotPossible();

		String getErrorMessage();

		boolean wasUserNotified();

		void setUserNotified();

		boolean isCancelled();

		PurchaseState getState();
	}

	public enum ReceiveState
	{
		Idle(0),
		Receiving(1),
		Received(2);
		private final int value;

		private ReceiveState(int value)
		{
			this.value = value;
		}

		/**
		 * Unlike the other decoders here, an out-of-range value throws
		 * java.security.InvalidParameterException instead of returning a default. For example,
		 * fromValue(3) throws, so callers decoding stored integers must handle the exception.
		 */
		public static ReceiveState fromValue(int v)
		{
			switch (v)
			{
				case 0:
					return Idle;
				case 1:
					return Receiving;
				case 2:
					return Received;
			}
			throw new InvalidParameterException();
		}

		public int getValue()
		{
			return value;
		}

	}

	/**
	 * Each value equals the constant's declared position, from Idle at 0 to Created at 5; getValue
	 * returns it.
	 */
	static public enum CreationState
	{
		Idle(0),
		Creating(1),
		Asking_Validate_Code(2),
		Wait_Request_New_Validate_Code_Result(3),
		Validating(4),
		Created(5);

		private CreationState(int state)
		{
			m_state = state;
		}

		public int getValue()
		{
			return m_state;
		}

		/**
		 * Declared after the constructor but still final, assigned exactly once when each constant
		 * is created.
		 */
		private final int m_state;

	}

	String getCallerId();

	IConfigurationStorage.ApplicationType getApplicationType();

	boolean canPerformAction(AccountAction action);

	/**
	 * Returns a raw ArrayList, so the element type is not declared and callers must cast each
	 * element.
	 */
	ArrayList getCallerIds();

	void startBuyCredit();

	/**
	 * Reports the balance as a ViewState holding text, a low flag, an optional progress value and
	 * a marker.
	 */
	public ViewState getBalance();

	UserState getUserState();
}
//===================================================================================================
