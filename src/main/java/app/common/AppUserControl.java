/*
 * Bridges the UserAccount engine to the app. UI code calls request methods, and the engine answers
 * later through the IUserAccount callbacks here, each carrying a system reference. Each answer is
 * matched against a stored request id before state is updated and sent out as a broadcast or as a
 * fragment call on the UI thread. Shared state covers the user state, the account-creation state,
 * the provider-list state, and at most one pending verification and one pending validation, since
 * starting either cancels both. init() must run after construction and before anything that uses
 * the config, connection, contacts or network objects.
 */
package app.common;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.VCCBException;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.history.ui.CallFragment;
import app.web.AppUserControlListener;
import app.web.CallbackRegistry;
import app.calllog.CallLogManager;
import app.calllog.ConnectionError;
import app.common.AccountView.PurchaseFlow.PurchaseState;
import app.common.AccountView.Verification.VerificationResultCode;
import app.contacts.ContactSync;
import app.contacts.ContactSyncCallback;
import app.contacts.ContactSyncListener;
import app.core.CrashLogger;
import logging.DebugLog;
import logging.Logger;
import app.callerid.RegistrationFragment;
import app.sip.SipProvidersFragment;
import app.tasks.FingerprintTask;
import app.tasks.PushMessagesTask;
import app.verification.AutoVerifyCallerIdFragment;

import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.MobileApplication;

/**
 * Central account controller. The engine's callbacks arrive on the IUserAccount methods
 * implemented here. The permission checker, the feedback sender and the SIP login state machine
 * are built in the constructor. All other collaborators are handed in later through init().
 */
public class AppUserControl implements AccountView, ContactSyncListener, AppUserControlListener, CallLogManager.ResultListener {

	/**
	 * Replaced by a new flow on each buy-credit start, and the old flow is cancelled first. It is
	 * null until the first purchase attempt, and getPurchaseFlow returns it as it is, so callers
	 * must handle null.
	 */
	private BuyCreditFlow buyCreditFlow;
	/**
	 * Set by init(). On login the controller unblocks calls through it. On logoff or disconnect it
	 * blocks calls and gets a state-change notice. On exit it aborts all calls.
	 */
	private CallEventListener configStorage;
	/**
	 * appConfig, connectionInfo, voipContacts and networkInfo stay null until init() assigns them.
	 * Any method that dereferences them before then throws a NullPointerException.
	 */
	private AppSettingsStore appConfig;
	private ConnectionInfoProvider connectionInfo;
	private VoipContacts voipContacts;
	private PhoneDataController networkInfo;

	/**
	 * Read once in init() from the stored application info. It selects the fallback website, the
	 * SIP logoff path in signOut, and whether logon results are also fed to sipLogin.
	 */
	private IConfigurationStorage.ApplicationType applicationType;
	/**
	 * Validation type.
	 */
	private int validationType;
	/**
	 * User state.
	 */
	private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
	/**
	 * Starts equal to userState (Unknown). setCurrentUserState copies the old state here before
	 * overwriting it, so every user-state broadcast carries both values. When the same state is
	 * reported twice, this becomes equal to the current state.
	 */
	private IUserAccount.UserState previousUserState = userState;
	/**
	 * Contact list requested.
	 */
	private boolean contactListRequested = false;
	/**
	 * Auto login request identifier.
	 */
	private int[] autoLoginRequestId = null;

	/**
	 * Provider list.
	 */
	private ArrayList providerList = new ArrayList<>();
	/**
	 * Moves Idle to Receiving when GetProviderList succeeds, and Receiving to Received when the
	 * result callback arrives. cancelProviderList moves Receiving back to Idle.
	 * getProviderList(true) forces Idle so that a fresh request is sent.
	 */
	private AccountView.ReceiveState providerListState = AccountView.ReceiveState.Idle;
	/**
	 * Provider list request identifier.
	 */
	private int[] providerRequestId = new int[1];

	/**
	 * Re-login retries counter in case of 'UserState.NoInternet'.
	 */
	private long noInternetRetries = 0L;

	/**
	 * Result of the last request for a new validation code.
	 */
	private boolean newValidateCodeOk = false;

	/**
	 * registering and registrationSuccess are written inside synchronized(this) in
	 * sendRegistrationBroadcast and read the same way in getRegistrationResult, so a reader always
	 * sees the pair from a single broadcast.
	 */
	private boolean registering = false;
	private boolean registrationSuccess = false;
	/**
	 * Code-validation requests are kept here and every other verification kind in
	 * verificationRequest. cancelPendingRequests clears both, so across the two fields no more
	 * than one engine request is outstanding.
	 */
	private ValidateVerificationRequest validationRequest = null;
	private VerificationRequest verificationRequest = null;

	/**
	 * Mutable holder read by BuyCreditFlow.checkPurchaseAllowed. While the flag is false, that
	 * check puts the flow into InAppBillingNotPossible.
	 */
	private class PurchaseFlag {
		boolean flag = false;
	}

	private final PurchaseFlag purchaseFlag = new PurchaseFlag();
	/**
	 * SIP provider list.
	 */
	private String[] sipProviderNames = null;
	/**
	 * Non-null only while a SIP provider list request is outstanding. getSipProviders sends a new
	 * request only while this is null, and the matching result callback sets it back to null.
	 */
	private Integer sipProviderRequestId = null;

	/**
	 * All three banner callbacks write to bannerState. Each update replaces the previous type,
	 * content and properties, then broadcasts a banner update.
	 */
	private BannerState bannerState = new BannerState();
	private BannerState thirdPartyBanner = new BannerState();

	/**
	 * Set to true when a purchase is started in the app. When the balance next rises, it picks the
	 * in-app analytics action over the web one. Every balance update resets it to false, whether
	 * or not the balance rose.
	 */
	private boolean inAppPurchase = false;

	/**
	 * Connection type.
	 */
	private IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.TCP;

	// Pending url callbacks by request reference
	private final HashMap topUpUrlCallbacks = new HashMap<>();
	/**
	 * Keyed by the request id returned from requestAutoLoginUrl. An entry is removed when its URL
	 * result arrives or through cancelGetUrl. This map is separate from autoLoginRequestId, which
	 * only serves openWebsiteWithMessage.
	 */
	private final HashMap autoLoginCallbacks = new HashMap<>();

	/**
	 * Creation state.
	 */
	private AccountView.CreationState creationState = AccountView.CreationState.Idle;

	/**
	 * sendBalanceInfo refreshes text and isLow. progress holds the last numeric balance and is
	 * used to detect an increase. It is reset to null on logoff or disconnect, so the first
	 * balance after logging in again never counts as an increase.
	 */
	public AccountView.ViewState balanceInfo = new AccountView.ViewState(new AccountView.ViewState.StateMarker() {});

	private AccountView.RatingSettings ratingSettings = new AccountView.RatingSettings();

	/**
	 * Starts at -1, so the first dialog gets id 0. Each showDialog increments it, and
	 * getAlertDialog returns a dialog only for the newest id. A receiver holding an older id gets
	 * null.
	 */
	private int alertId = -1;

	private AccountView.TwoButtonDialog alertDialog = null;

	/**
	 * One shared listener handed to every request started through the public request methods. Each
	 * finished request that notifies goes to sendVerificationResult, which filters it and
	 * broadcasts the outcome.
	 */
	AccountView.VerificationListener verificationListener = new AccountView.VerificationListener() {
		@Override
		public void onResult(AccountView.Verification verification) {
			AppUserControl.this.sendVerificationResult(verification);
		}
	};

	private Context context;
	private MobileApplication application;
	private int applicationIndex;
	private final PermissionChecker permissionChecker;
	private FeedbackSender feedbackSender;
	private SipLoginStateMachine sipLogin;

	/**
	 * context and application refer to the same object. The permission checker loads all its
	 * resource strings here, so resources must be usable at construction time.
	 */
	public AppUserControl(MobileApplication application, int index) {
		this.context = application;
		this.application = application;
		this.applicationIndex = index;
		permissionChecker = new PermissionChecker(application);
		feedbackSender = new FeedbackSender();
		sipLogin = new SipLoginStateMachine(context, this);
	}

	/**
	 * Sent only from BuyCreditFlow.start, after the purchase check. It carries the current user
	 * state id so receivers can tell whether the user is logged on.
	 */
	private void sendBuyCreditUpdate() {
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
		intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
		context.sendBroadcast(intent);
	}

	private void sendPhoneVerificationUpdate() {
		DebugLog.enter();
		try {
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
			context.sendBroadcast(intent);
		} finally {
			DebugLog.leave();
		}
	}

	/**
	 * Every start method calls this before it creates a new request. Replacing the stored request
	 * means a late engine answer for the old one no longer matches and is ignored.
	 */
	private void cancelPendingRequests() {
		cancelLastVerification();
		cancelValidation();
	}

	/**
	 * Only an unfinished request is cancelled, because finish already cleared the engine id of a
	 * completed one. The reference is dropped in both cases.
	 */
	private void cancelValidation() {
		if (validationRequest != null) {
			if (!validationRequest.isComplete())
				validationRequest.cancel();
			validationRequest = null;
		}
	}

	/**
	 * Same rule as cancelValidation, applied to the non-validation request. The log shows what was
	 * pending when the cancel happened.
	 */
	private void cancelLastVerification() {
		Logger.debug("APPUSERCTRL", "[cancelLastVerificationRequest] -> lastVerificationRequest: " + verificationRequest);
		if (verificationRequest != null) {
			if (!verificationRequest.isComplete())
				verificationRequest.cancel();
			verificationRequest = null;
		}
	}

	/**
	 * Builds the fallback site address used when no auto-login URL is available. For two
	 * application types, when the engine reports a product number, an account page address is
	 * built with product=N. For example, product 42 gives product=42, and Locale.US keeps the
	 * digits ASCII. Otherwise the base site of that type is used, and any type without a case gets
	 * the default address.
	 */
	private String getWebsiteUrl() {
		String url;
		IUserAccount.WxxProduct productNrRef = new IUserAccount.WxxProduct();
		switch (applicationType) {
			case MobileVoip: {
				if (UserAccount.getInstance().GetWxxProductNr(productNrRef).booleanValue()) {
					url = String.format(
							Locale.US,
							"https://www.brand-one.example/mobile/myaccount.php?product=%d",
							Integer.valueOf(productNrRef.wxxProductNr)
					);
				} else {
					url = "http://www.brand-one.example/mobile/";
				}
				break;
			}
			case Scydo:
			case ScydoTest:
				url = "http://www.brand-two.example/";
				break;
			case SipGo: {
				url = "http://www.brand-three.example/";
				break;
			}
			case YourDialer: {
				url = "http://www.brand-four.example/";
				break;
			}
			case SoftDialer: {
				url = "http://www.brand-five.example/";
				break;
			}
			case MobiCalls: {
				if (UserAccount.getInstance().GetWxxProductNr(productNrRef).booleanValue()) {
					url = String.format(
							Locale.US,
							"https://www.brand-six.example/mobile/myaccount.php?product=%d",
							Integer.valueOf(productNrRef.wxxProductNr)
					);
				} else {
					url = "http://www.brand-six.example/";
				}
				break;
			}
			default:
				url = "http://www.maker.example/";
				break;
		}
		return url;
	}

	/**
	 * Builds the list with the VoIP-in number first, when it is requested and non-empty. After
	 * that comes each entry of phoneVerifyInfoList, skipping unverified ones when verifiedOnly is
	 * set. When pTypes is given, only entries whose type is in pTypes are kept. A null info yields
	 * an empty list. getCallerIds passes (true, true, null), which gives the VoIP-in number plus
	 * every verified number.
	 */
	private ArrayList collectPhoneNumbers(boolean includeVoipIn, boolean verifiedOnly,
			UserAccount.PhoneNumberType[] pTypes) {
		ArrayList phoneNumberList = new ArrayList<>();
		// The engine lock is held only while the snapshot is fetched. The iteration below runs on
		// that snapshot without the lock.
		CLock.getInstance().myLock();
		UserAccount.PhoneNumberInfo phoneNumberInfo = getPhoneNumberInfo();
		CLock.getInstance().myUnlock();

		if (phoneNumberInfo != null) {
			if (includeVoipIn) {
				// Add VoIP in number if present
				String voipInNr = phoneNumberInfo.VoipInNr;
				if (voipInNr != null && !voipInNr.contentEquals("")) {
					phoneNumberList.add(phoneNumberInfo.VoipInNr);
				}
			}

			for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNumberInfo.phoneVerifyInfoList) {
				if (!verifiedOnly || phoneVerifyInfo.verified) {
					if (pTypes != null) {
						// The break stops at the first matching type, so an entry is added at most
						// once even if pTypes repeats a type.
						for (UserAccount.PhoneNumberType pType : pTypes) {
							UserAccount.PhoneInfo phoneInfo = phoneVerifyInfo.phoneInfo;
							if (pType == phoneInfo.phoneNrType) {
								phoneNumberList.add(phoneInfo.phoneNr);
								break;
							}
						}
					} else {
						phoneNumberList.add(phoneVerifyInfo.phoneInfo.phoneNr);
					}
				}
			}
		}

		return phoneNumberList;
	}

	/**
	 * Synchronized creation state machine, in which an event that does not apply to the current
	 * state is ignored. The normal path runs Idle, then Creating on create_requested, then
	 * Asking_Validate_Code on ask_validation, then Validating, then Created on validation_ok. A
	 * wrong code returns to Asking_Validate_Code. Created has no outgoing transition in this
	 * switch.
	 */
	private synchronized void onCreationEvent(CreationEvent creationEvent) {
		DebugLog.d(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);
		switch (creationState) {
			case Idle:
				switch (creationEvent) {

					case create_requested:
						setCreationState(AccountView.CreationState.Creating);
						break;

					default:
						break;
				}
				break;

			// While Creating, a disconnect or a failed create returns to Idle, and the engine's
			// request for a code moves on to asking.
			case Creating:
				switch (creationEvent) {

					case disconnected:
					case create_failed:
						setCreationState(AccountView.CreationState.Idle);
						break;

					case ask_validation:
						setCreationState(AccountView.CreationState.Asking_Validate_Code);
						break;

					default:
						break;
				}
				break;

			// Asking a new code goes through a wait state. Only request_new_validate_code_result
			// leaves that wait, so a disconnect during the wait is ignored.
			case Asking_Validate_Code:
				switch (creationEvent) {

					case disconnected:
					case create_failed:
					case validation_cancelled:
						setCreationState(AccountView.CreationState.Idle);
						break;

					case validation_requested:
						setCreationState(AccountView.CreationState.Validating);
						break;

					case request_new_validate_code:
						setCreationState(AccountView.CreationState.Wait_Request_New_Validate_Code_Result);
						break;

					default:
						break;
				}
				break;

			// While Validating, only a disconnect aborts to Idle. A create_failed event is ignored
			// here.
			case Validating:
				switch (creationEvent) {

					case disconnected:
						setCreationState(AccountView.CreationState.Idle);
						break;

					case validation_ok:
						setCreationState(AccountView.CreationState.Created);
						break;

					case validation_wrong:
						setCreationState(AccountView.CreationState.Asking_Validate_Code);
						break;

					default:
						break;
				}
				break;

			case Wait_Request_New_Validate_Code_Result:
				switch (creationEvent) {

					case request_new_validate_code_result:
						setCreationState(AccountView.CreationState.Asking_Validate_Code);
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Does nothing when MobileApplication.instance is null. LoggedOn and LoggedOnFailed are also
	 * logged as a login event. Every state is tracked under the user-control category. A state
	 * without its own case gets the default action text with the state name appended.
	 */
	private void logUserState(IUserAccount.UserState eState) {
		if (MobileApplication.instance != null) {
			String strAction;

			switch (eState) {

				case LoggedOnFailed:
					strAction = context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
					MobileApplication.instance.getAppHelper().logEvent(context.getResources().getString(solredor.Frynga.R.string.FirebaseAnalyticsEvent_LogIn), strAction);
					break;

				case Disconnected:
					strAction = context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_UserStateDisconnected);
					break;

				case NoInternet:
					strAction = context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_UserStateNoInternet);
					break;

				case LoggedOff:
					strAction = context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_UserStateLoggedOff);
					break;

				case LoggedOn:
					strAction = context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_UserStateLoggedOn);
					MobileApplication.instance.getAppHelper().logEvent(context.getResources().getString(solredor.Frynga.R.string.FirebaseAnalyticsEvent_LogIn), strAction);
					break;

				default:
					strAction = context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_UserStateDefault) + eState;
					break;

			}

			MobileApplication.instance.getAppHelper().trackEvent(context.getResources().getString(solredor.Frynga.R.string.AnalyticsCategories_UserControl), strAction, context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventLabel_TotalClicks), 1L);
			IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
		}
	}

	/**
	 * Broadcasts the outcome of a verification request; allowed-types and
	 * anonymous caller id requests are not reported.
	 *
	 * @param verification
	 */
	private void sendVerificationResult(AccountView.Verification verification) {
		// These two kinds store their result in shared preferences instead, so nothing is
		// broadcast for them.
		if (verification instanceof AllowedVerificationTypesRequest || verification instanceof AnonymousCallerIdRequest)
			return;

		// Send message to activity to update
		String broadCastId;
		// Validation results and all other verification results use different actions. Both are
		// replaced below for the already-verified case.
		if (verification instanceof ValidateVerificationRequest) {
			broadCastId = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
		} else {
			broadCastId = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
		}

		// Get error message for the given error code
		int resId = context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_"
				+ verification.getResultCode().toString(),
				"string", context.getPackageName());
		// The string id above is looked up by name from the result code, for example rcSystemError
		// gives PhoneNumbersActivity_Errorcode_rcSystemError. Each code that can reach this method
		// needs such a resource: getIdentifier returns 0 otherwise, and getString(0) throws.
		String sMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resId));
		String sTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(solredor.Frynga.R.string.PhoneNumbersActivity_Errorcode_TitleMessage));

		Logger.debug("CLI", "[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: "
						+ verification.getResultCode().toString()
						+ ", message: " + sMessage);

		Intent tmp;
		// Success builds a simple broadcast. rcAlreadyVerified is reported as a completed
		// verification with success=true. Every other code is handled by the inner branch, which
		// returns before the final broadcast.
		if (verification.getResultCode() != VerificationResultCode.rcSuccess) {
			if (verification.getResultCode() == VerificationResultCode.rcAlreadyVerified) {
				// Already-verified uses the done action with the success flag set, so receivers
				// treat it as a success. Its title comes from the verifying-code string rather
				// than the error title.
				tmp = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
				tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
				tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", verification.getPhoneNumber());
				tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", verification.getMethod().getValue());
				tmp.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", verification.getResultCode().getValue());
				String pTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(solredor.Frynga.R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
				tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sMessage);
				tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", pTitle);
				broadCastId = "MobibleVoipApplication_Broadcast_Verification_Done";
			} else {
				// Declared final because the dialog's Retry listener captures it. The retry
				// broadcast is sent only when the user presses Retry, and it carries the
				// VERIFICATION_RETRY flag.
				final Intent intent = new Intent(broadCastId);
				intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", verification.getPhoneNumber());
				intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", verification.getMethod().getValue());
				intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", verification.getResultCode().getValue());
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sMessage);
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
				intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", verification.getMethod().getValue());

				Logger.debug("CLI", "[AppUserControl] ShowAlertDialog + sTitle: "
						+ sTitle
						+ ", VALUE_VERIFICATION_RESULT_CODE: " + verification.getResultCode());

				VerificationResultCode resultCode = verification.getResultCode();
				// Any code other than the three auto-verify exhaustion codes gets either a direct
				// broadcast or a Retry/Cancel dialog.
				if (resultCode != VerificationResultCode.rcAutoverifyMaxAttemptsExceeded
					&& resultCode != VerificationResultCode.rcAutoverifyNoFreeLinenumber
					&& resultCode != VerificationResultCode.rcAutoverifyNoFreeCode) {
					// Velocity-exceeded is broadcast at once with no dialog, so the receiver
					// decides how to show it.
					if (resultCode == VerificationResultCode.rcAccountUsernameVelocityExceeded) {
						context.sendBroadcast(intent);
					} else {
						showDialog(
								sTitle,
								sMessage,
								new AccountView.TwoButtonDialog.DialogButton(
										context.getResources().getString(
												solredor.Frynga.R.string.Global_ButtonTextRetry),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												intent.putExtra(
														"solredor.MobileVoip.Value.VERIFICATION_RETRY",
														true);
												context.sendBroadcast(intent);
											}
										}),
								new AccountView.TwoButtonDialog.DialogButton(
										context.getResources().getString(
												solredor.Frynga.R.string.Global_ButtonTextCancel),
										null));
					}
				} else {
					// For the three exhaustion codes, the phone type extra is overwritten with the
					// Mobile enum, which replaces the int put above. The intent is broadcast at
					// once below. Pressing OK broadcasts it again with RETRY_LATER, but only if
					// the auto-verify fragment is on screen.
					intent.putExtra(
							"solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE",
							UserAccount.PhoneNumberType.Mobile);

					showDialog(
							sTitle,
							sMessage,
							new AccountView.TwoButtonDialog.DialogButton(
									context.getResources()
											.getString(
													solredor.Frynga.R.string.Global_ButtonTextOk),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String fragName = BaseActivity.current
													.getCurrentFragmentTag();
											if ((fragName != null)
													&& (fragName
															.contentEquals(AutoVerifyCallerIdFragment.class
																	.getName()))) {
												intent.putExtra(
														"solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER",
														true);

												context.sendBroadcast(intent);
											}
										}
									}), null);

					context.sendBroadcast(intent);
				}
				Logger.debug("CLI", "[AppUserControl] sendVerificationResult" +
						" <" + broadCastId + ">" +
						", VALUE_VERIFICATION_RESULT_CODE: " + verification.getResultCode() +
						"phoneNumber: " + verification.getPhoneNumber());

				// Returning here skips the shared broadcast at the end, which only serves the
				// success and already-verified paths.
				return;
			}
		} else {
			// The success intent uses the action chosen above, so validation and verification
			// successes reach different receivers.
			tmp = new Intent(broadCastId);
			tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", verification.getPhoneNumber());
			tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", verification.getMethod().getValue());
			tmp.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", verification.getMethod().getValue());
		}
		Logger.debug("CLI", "[AppUserControl] SendBroadcast" +
				" <" + broadCastId + ">" +
				", VALUE_VERIFICATION_RESULT_CODE: " + verification.getResultCode());

		context.sendBroadcast(tmp);
	}

	/**
	 * Called only from onCreationEvent, and each of its transitions changes the state, so every
	 * call broadcasts a real change with from and to values. The new-code result extra is added
	 * only on the step from waiting back to asking. For example, after
	 * IUserAccountNewVerificationCodeResult with iError 0 the extra is true.
	 */
	private void setCreationState(AccountView.CreationState s) {
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Creation, "Creation is " + s.toString());
		AccountView.CreationState olds = creationState;
		creationState = s;

		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
		intent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", s.getValue());
		intent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", olds.getValue());

		if (s == AccountView.CreationState.Asking_Validate_Code) {
			intent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", validationType);
		}

		if (olds == AccountView.CreationState.Wait_Request_New_Validate_Code_Result &&
				s == AccountView.CreationState.Asking_Validate_Code) {
			intent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeOk);
		}

		DebugLog.d(this, "setCreationState - from: %s to: %s", olds, s);
		context.sendBroadcast(intent);
	}

	/**
	 * Stores the text and the low flag in balanceInfo, then sends the same string to the main,
	 * drawer and login receivers. Calling it with an empty string and false clears all three views
	 * on logoff.
	 */
	private void sendBalanceInfo(String userbalanceInformationString, boolean isLowCredit) {

		balanceInfo.text = userbalanceInformationString;
		balanceInfo.isLow = isLowCredit;

		Intent intentMain = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
		intentMain.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", userbalanceInformationString);
		intentMain.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
		context.sendBroadcast(intentMain);

		Intent intentDrawer = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
		intentDrawer.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", userbalanceInformationString);
		intentDrawer.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
		context.sendBroadcast(intentDrawer);

		Intent intentLogin = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
		intentLogin.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", userbalanceInformationString);
		intentLogin.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
		context.sendBroadcast(intentLogin);
	}

	/**
	 * The field changes at once on the calling thread. RegistrationFragment is told on the UI
	 * thread only if it is attached. MainActivity.instance must be non-null when this runs.
	 */
	private void setProviderListState(final AccountView.ReceiveState newState) {
		providerListState = newState;
		final Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
		intent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", newState.getValue());
		MainActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DebugLog.d(this, "setProviderListState - to: %s", AppUserControl.this.providerListState.toString());

				RegistrationFragment frag = (RegistrationFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
				if (frag != null) {
					frag.onProviderListState(intent);
				}
			}
		});
	}

	/**
	 * Register account failed.
	 *
	 * @param error
	 *			   Error code.
	 */
	private void notifyRegistrationFailed(int error) {
		sendRegistrationBroadcast(false, false, error);
	}

	/**
	 * The error code is mapped through ConnectionError to a header and a description.
	 * notifyRegistrationOk passes 0. The extras are read from the fields after the synchronized
	 * block, so they carry the values just set.
	 */
	private void sendRegistrationBroadcast(boolean mCreating, boolean mSuccess, int mError) {

		synchronized (this) {
			registering = mCreating;
			registrationSuccess = mSuccess;
		}
		String s = ConnectionError.getHeader(ConnectionError.fromCode(mError), context);
		String p = ConnectionError.getDescription(ConnectionError.fromCode(mError), context);

		// Send message to activity to update
		Intent intent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", registrationSuccess);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", registering);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", mError);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", p);
		intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", s);

		context.sendBroadcast(intent);
	}

	/**
	 * Register account succeeded.
	 */
	private void notifyRegistrationOk() {
		sendRegistrationBroadcast(false, true, 0);
	}

	/**
	 * Runs on the UI thread and refreshes SipProvidersFragment only if it is attached. The log
	 * dereferences sipProviderNames, so that field must already be set.
	 */
	private void notifySipProviderListChanged() {
		MainActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DebugLog.d(this, "setSIPProviderListState - to: %s", AppUserControl.this.sipProviderNames.toString());

				SipProvidersFragment frag = (SipProvidersFragment) MainActivity.instance.getSupportFragmentManager().findFragmentByTag(SipProvidersFragment.class.getName());
				if (frag != null) {
					frag.refreshProviders();
				}
			}
		});
	}

	/**
	 * Each start method uses the same pattern: cancel whatever is pending, create the request,
	 * start it, then store it. If the engine refuses to start, the request finishes at once with
	 * rcSystemError and no listener call, but it is still stored, so getVerificationRequest
	 * reports it as complete.
	 */
	private AccountView.Verification startAutoVerification(AccountView.VerificationListener listener) {
		cancelPendingRequests();
		AutoVerificationRequest n = new AutoVerificationRequest(listener);
		n.start();
		verificationRequest = n;
		return n;
	}

	private AccountView.Verification startCallEndVerification(String phoneNumber, AccountView.VerificationListener listener) {
		cancelPendingRequests();
		CallEndVerificationRequest n = new CallEndVerificationRequest(listener);
		n.start(phoneNumber);
		verificationRequest = n;
		return n;
	}

	private AccountView.Verification startCancelAutoVerification(String phoneNumber, AccountView.VerificationListener listener) {
		cancelPendingRequests();
		CancelAutoVerificationRequest n = new CancelAutoVerificationRequest(listener);
		n.start(phoneNumber);
		verificationRequest = n;
		return n;
	}

	private AccountView.Verification startAnonymousCallerIdRequest(AccountView.VerificationListener listener) {
		cancelPendingRequests();
		AnonymousCallerIdRequest n = new AnonymousCallerIdRequest(listener);
		n.start();
		verificationRequest = n;
		return n;
	}

	private AccountView.Verification startAllowedVerificationTypesRequest(String phoneNumber, AccountView.VerificationListener listener) {
		cancelPendingRequests();
		AllowedVerificationTypesRequest n = new AllowedVerificationTypesRequest(listener);
		n.start(phoneNumber);
		verificationRequest = n;
		return n;
	}

	private AccountView.Verification startNarratorVerification(String phoneNumber, AccountView.VerificationListener listener) {
		cancelPendingRequests();
		NarratorVerificationRequest n = new NarratorVerificationRequest(listener);
		n.start(phoneNumber);
		verificationRequest = n;
		return n;
	}

	private AccountView.Verification startSmsVerification(String phoneNumber, AccountView.VerificationListener listener) {
		cancelPendingRequests();
		SmsVerificationRequest n = new SmsVerificationRequest(listener);
		n.start(phoneNumber);
		verificationRequest = n;
		return n;
	}

	/**
	 * Unlike the other start methods, this stores the request in validationRequest, and
	 * onValidationResult matches against that field.
	 */
	private AccountView.Verification startValidateVerification(String phoneNumber,
			String code,
			AccountView.VerificationListener listener) {
		cancelPendingRequests();
		ValidateVerificationRequest n = new ValidateVerificationRequest(listener);
		n.start(phoneNumber, code);
		validationRequest = n;
		return n;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the context is the application rather than an
	 * activity. CATEGORY_BROWSABLE limits the target to browser-capable handlers.
	 */
	private void openUrl(String url) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.addCategory(Intent.CATEGORY_BROWSABLE);

		context.startActivity(myIntent);
	}

	/**
	 * Returns true only when the buy_credit feature is enabled and the dialog is shown. The Buy
	 * button acts only while the user is logged on. It replaces any existing flow. When the new
	 * flow is Idle and in-app billing is enabled, it marks the purchase as in-app, runs the
	 * purchase check and asks MainActivity to start buying.
	 */
	@Override
	public boolean handleLowBalance() {
		if (application.notificationSettings.isEnabled(FeatureFlags.FeatureId.buy_credit)) {
			showDialog(
					ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(solredor.Frynga.R.string.AppUserControl_ShowBuyCreditDialogTitle)),
					ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(solredor.Frynga.R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
					new AccountView.TwoButtonDialog.DialogButton(
							context.getResources().getString(solredor.Frynga.R.string.LayoutSettings_ButtonTextBuyCredit),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (getUserState() == IUserAccount.UserState.LoggedOn) {
										if (buyCreditFlow != null) {
											CLock.getInstance().myLock();
											buyCreditFlow.cancel();
											CLock.getInstance().myUnlock();
										}
										buyCreditFlow = new BuyCreditFlow();
										if (buyCreditFlow.state == PurchaseState.Idle
												&& ((MobileApplication) context).notificationSettings.isEnabled(FeatureFlags.FeatureId.inapp_billing)) {
											inAppPurchase = true;
											buyCreditFlow.checkPurchaseAllowed();
											MainActivity.instance.buyCreditRequest();
										}
									}
								}

							}),
					new AccountView.TwoButtonDialog.DialogButton(context.getResources().getString(solredor.Frynga.R.string.close), null));
			return true;
		}
		return false;
	}

	/**
	 * Goes through cancelPendingRequests like any start. Because this runs on every LoggedOn, a
	 * login also cancels any pending verification or validation.
	 */
	public AccountView.Verification requestAnonymousCallerIdAllowed() {
		return startAnonymousCallerIdRequest(verificationListener);
	}

	public AccountView.Verification requestAllowedVerificationTypes(String phoneNumber) {
		return startAllowedVerificationTypesRequest(phoneNumber, verificationListener);
	}

	public AccountView.PurchaseFlow getPurchaseFlow() {
		return buyCreditFlow;
	}

	/**
	 * Maps three currency codes, compared case-insensitively, to their symbols, so "eur" gives the
	 * euro sign. Any other code, such as CHF, is returned unchanged.
	 */
	public String getCurrencySymbol() {
		String currencySymbol;
		CLock.getInstance().myLock();
		try {
			currencySymbol = UserAccount.getInstance().GetCurrency();
		} finally {
			CLock.getInstance().myUnlock();
		}

		if (currencySymbol.compareToIgnoreCase("EUR") == 0) { // Euro currency
			currencySymbol = "\u20ac";
		}

		if (currencySymbol.compareToIgnoreCase("GBP") == 0) { // Pound currency
			currencySymbol = "\u00a3";
		}

		if (currencySymbol.compareToIgnoreCase("USD") == 0) { // Dollar currency
			currencySymbol = "$";
		}

		return currencySymbol;
	}

	/**
	 * Uses the current activity, or the last one if none is current. The toast is dropped when
	 * there is no activity. It is posted to the UI thread and skipped if that activity is
	 * finishing by then.
	 */
	@Override
	public void showPopupToast(String title, String text, int duration, int gravity) {
		Logger.info("CONTROL", "PopupToast - sTitle=\"" + title + "\", sText=\"" + text + "\", iDuration=\"" + Integer.toString(duration) + "\", iGravity=\"" + Integer.toString(gravity) + "\"");

		final Intent intent_popupToast = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", title);
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", text);
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", duration);
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", gravity);

		BaseActivity a = BaseActivity.current;
		if (a == null) a = BaseActivity.lastActivity;
		if (a == null) return;

		final BaseActivity x = a;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!x.isFinishing()) {
					x.showPopupToast(intent_popupToast);
				}
			}
		});
	}

	public String getUserName() {
		Logger.debug("UserControl", "[AppUserControl::GetUserName]");
		return UserAccount.getInstance().GetCurrentUserName();
	}

	/**
	 * Returns the list only in Received. In Idle it starts a request and returns null, and the
	 * caller learns of the result through the provider-list broadcast. Returns null while
	 * Receiving. refresh forces Idle first, so a received list is requested again.
	 */
	public ArrayList getProviderList(boolean refresh) {
		if (refresh) {
			providerListState = AccountView.ReceiveState.Idle;
		}

		switch (providerListState) {
			case Idle:
				if (requestProviderList() != 0) {
					cancelProviderList();
				}
				return null;
			case Received:
				return providerList;
			default:
				return null;
		}
	}

	public int getApplicationId() {
		IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
		appConfig.IConfigurationStorageGetApplicationInfo(applicationInfo);
		applicationInfo.sApplicationName.contains("MobileVOIP");
		return 0;
	}

	public String getAccountLabel() {
		return UserAccount.getInstance().GetLabelName();
	}

	/**
	 * Returns the filled account info only when the engine reports 0. Otherwise it returns null,
	 * which hasCredentials and isLoginRequired treat as having no stored credentials.
	 */
	@Override
	public IUserAccount.UserAccountInfo getAccountInfo() {
		Logger.debug("UserControl", "[AppUserControl::GetCurrentAccountInfo]");
		IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
		if (UserAccount.getInstance().GetSIPUserAccount(info) == 0) {
			return info;
		}
		return null;
	}

	/**
	 * The engine callbacks below forward to the matching on*Result method. Successes pass
	 * rcSuccess as the code. Those methods drop any answer whose reference does not match the
	 * stored request.
	 */
	@Override
	public void IUserAccountAutoVerificationRequestFailed(int systemReference,
			int resultCode) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountAutoVerificationRequestFailed] resultCode: " + resultCode);
		onAutoVerificationResult(systemReference, false, resultCode, "");
	}

	@Override
	public void IUserAccountAutoVerificationRequestSuccess(int systemReference,
			String autoVerifyNumber) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + autoVerifyNumber);
		onAutoVerificationResult(systemReference, true, VerificationResultCode.rcSuccess.getValue(), autoVerifyNumber);
	}

	@Override
	public void IUserAccountBannerHide() {
		bannerState.hide();
	}

	@Override
	public void IUserAccountBannerShowContent(String topLine, String content) {
		bannerState.showContent(topLine, content);
	}

	@Override
	public void IUserAccountBannerThirdParty(String[] propertyName,
			String[] propertyValue) {
		bannerState.showThirdParty(propertyName, propertyValue);
	}

	@Override
	public void IUserAccountCallEndAutoVerificationRequestFailed(
			int systemReference, String sVerifiedPhonenumber, int resultCode) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCallEndAutoVerificationRequestFailed] " +
				"sVerifiedPhonenumber: " + sVerifiedPhonenumber +
				" resultCode: " + resultCode);
		onCallEndVerificationResult(systemReference, false, resultCode, sVerifiedPhonenumber);
	}

	@Override
	public void IUserAccountCallEndAutoVerificationRequestSuccess(
			int systemReference, String sVerifiedPhonenumber) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCallEndAutoVerificationRequestSuccess] " +
				"sVerifiedPhonenumber: " + sVerifiedPhonenumber);
		onCallEndVerificationResult(systemReference, true, VerificationResultCode.rcSuccess.getValue(),
				sVerifiedPhonenumber);
	}

	/**
	 * The URL is fetched through CallbackRegistry with this object as listener. The response
	 * returns in onWebResult, which hands the raw data back to the engine.
	 */
	@Override
	public void IUserAccountCallRegistrationUrl(String sUrl) {
		DebugLog.d(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IUserAccountCallRegistrationUrl");
		CallbackRegistry.getInstance().get(0, sUrl, this);
	}

	@Override
	public void IUserAccountCancelAutoVerificationRequestFailed(
			int iSystemReference, int resultCode) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] " +
				"iSystemReference:" + iSystemReference +
				" resultCode: " + resultCode);
		onCancelAutoVerificationResult(iSystemReference, false, resultCode);
	}

	@Override
	public void IUserAccountCancelAutoVerificationRequestSuccess(
			int iSystemReference) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] " +
				"iSystemReference:" + iSystemReference);
		onCancelAutoVerificationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getValue());
	}

	@Override
	public void IUserAccountCancelGetLocation(int iSystemReference) {
	}

	/**
	 * Success only broadcasts. Failure broadcasts and also returns the creation state to Idle when
	 * it was Creating or Asking_Validate_Code.
	 */
	@Override
	public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType,
			boolean bSuccess, int iError, int iErrorCode) {
		DebugLog.d(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
				connectionType.toString(), (bSuccess) ? "true" : "false", iError, iErrorCode);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IUserAccountCreateAccountResult");
		if (bSuccess) {
			notifyRegistrationOk();
		} else {
			notifyRegistrationFailed(iError);
			onCreationEvent(CreationEvent.create_failed);
		}
	}

	@Override
	public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(
			int iSystemReference, int resultCode) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestFailed]" +
				" -- TODO -- iSystemReference:" + iSystemReference +
				" resultCode: " + resultCode);
	}

	@Override
	public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(
			int iSystemReference, boolean bAnonymousCallerIdAllowed) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess]" +
				" iSystemReference:" + iSystemReference +
				" bAllowed: " + bAnonymousCallerIdAllowed);
		onAnonymousCallerIdResult(iSystemReference, bAnonymousCallerIdAllowed);
	}

	@Override
	public void IUserAccountGetAllowedVerificationTypesRequestFailed(
			int iSystemReference, int resultCode) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedVerificationTypesRequestFailed]" +
				" -- TODO -- iSystemReference:" + iSystemReference +
				" resultCode: " + resultCode);
	}

	@Override
	public void IUserAccountGetAllowedVerificationTypesRequestSuccess(
			int iSystemReference, int iAllowedTypesCount, VerificationType[] iAllowedTypesArray) {
		Logger.debug("USRCTRL", "[" + getClass().getName() + ":IUserAccountGetAllowedVerificationTypesRequestSuccess]" +
				" iSystemReference:" + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);
		onAllowedTypesResult(iSystemReference, iAllowedTypesCount, iAllowedTypesArray);
	}

	/**
	 * Checks pending references in order: the openWebsiteWithMessage request first, then top-up
	 * callbacks, then auto-login callbacks. A reference that matches none is ignored. For the
	 * website request, an error opens the fallback site instead of the returned URL.
	 */
	@Override
	public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iError, String sUrl) {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try {
			int[] requestId = autoLoginRequestId;
			if (requestId != null && requestId[0] == iSystemReference) {
				autoLoginRequestId = null;
				openUrl(iError != 0 ? getWebsiteUrl() : sUrl);
			} else if (topUpUrlCallbacks.containsKey(iSystemReference)) {
				// Removing the entry before calling back means each callback fires at most once,
				// and cancelGetUrl afterwards finds nothing to remove.
				AccountView.Callback callback = (AccountView.Callback) topUpUrlCallbacks.remove(Integer.valueOf(iSystemReference));
				if (iError == 0) {
					callback.onUrl(sUrl);
				} else {
					callback.onFailed();
				}
			} else if (autoLoginCallbacks.containsKey(iSystemReference)) {
				AccountView.Callback callback = (AccountView.Callback) autoLoginCallbacks.remove(Integer.valueOf(iSystemReference));
				if (iError == 0) {
					callback.onUrl(sUrl);
				} else {
					callback.onFailed();
				}
			}
		} finally {
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public int IUserAccountGetConnectionType() {
		DebugLog.d(this, "IUserAccountGetConnectionType");
		return connectionInfo.getConnectionType().getCode();
	}

	/**
	 * The flag stays set after this call, so every later onLoaded also pushes contacts to the
	 * engine. When loadContacts returns a result, it is pushed here right away.
	 */
	@Override
	public void IUserAccountGetContactList() {
		DebugLog.d(this, "IUserAccountGetContactList");
		contactListRequested = true;
		AppDiagnostics eventLog = AppDiagnostics.eventLog;
		AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.VCCB;
		eventLog.log(category, "IUserAccountGetContactList");
		ContactSyncCallback contacts = ContactSync.getInstance().loadContacts(this, context);
		if (contacts != null) {
			ArrayList names = new ArrayList<>();
			ArrayList numbers = new ArrayList<>();
			// If count is smaller than a list's size, toArray allocates a larger array.
			// SetContactList still receives count separately.
			int count = contacts.fillNumberLists(names, numbers);
			String[] nameArray = (String[]) names.toArray(new String[count]);
			String[] numberArray = (String[]) numbers.toArray(new String[count]);
			UserAccount.getInstance().SetContactList(nameArray, numberArray, count);
			eventLog.log(category, "SetContactList (Sync)");
		}
	}

	/**
	 * Returns the stored unique number, or an empty string when the config has none.
	 */
	@Override
	public String IUserAccountGetDeviceIdentifier() {
		IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
		if (appConfig.IConfigurationStorageGetUniqueNr(uniqueNr)) {
			return uniqueNr.sNumber;
		}
		return "";
	}

	@Override
	public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult result) {
		return false;
	}

	@Override
	public String IUserAccountGetNativeCellularNetworkType() {
		DebugLog.d(this, "IUserAccountGetNativeCellularNetworkType");
		return connectionInfo.getCurrentNativeCellularNetworkType();
	}

	@Override
	public void IUserAccountGetPushToken() {
		DebugLog.d(this, "IUserAccountGetPushToken");
	}

	@Override
	public int IUserAccountGetWxxProductNumber() {
		return UserAccount.getInstance().GetWxxProductNumber();
	}

	@Override
	public void IUserAccountNarratorVerificationRequestFailed(
			int sSystemReference, String phoneNumber, int resultCode) {
		onNarratorResult(sSystemReference, false, resultCode);
	}

	@Override
	public void IUserAccountNarratorVerificationRequestSuccess(
			int sSystemReference) {
		onNarratorResult(sSystemReference, true, VerificationResultCode.rcSuccess.getValue());
	}

	/**
	 * Type and outcome are stored before the event fires, so setCreationState can attach them when
	 * it moves from waiting back to asking.
	 */
	@Override
	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
		DebugLog.d(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IUserAccountNewVerificationCodeResult");
		validationType = iVerificationType;
		newValidateCodeOk = iError == 0;
		onCreationEvent(CreationEvent.request_new_validate_code_result);
	}

	@Override
	public void IUserAccountNotificationConfirmation(String[] ids) {
	}

	/**
	 * Only relays the change as a phone-verification broadcast, and receivers re-read the numbers
	 * themselves.
	 */
	@Override
	public void IUserAccountPhoneNumberListUpdated() {
		DebugLog.enter();
		try {
			sendPhoneVerificationUpdate();
		} finally {
			DebugLog.leave();
		}
	}

	/**
	 * Rebuilds providerList from the parallel arrays, which must hold at least iProviderListCount
	 * entries each. It then sorts by NamedItem's ordering and moves the entry whose id equals
	 * getApplicationId() to index 0. An empty result shows a dialog but still ends in Received
	 * with an empty list.
	 */
	@Override
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] ids, int[] codes, int[] flags, String[] names) {
		DebugLog.d(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IUserAccountProviderListResult");
		CLock.getInstance().myLock();
		providerList.clear();
		if (iProviderListCount > 0) {
			int applicationId = getApplicationId();
			AccountView.NamedItem ownProvider = new AccountView.NamedItem();
			for (int i = 0; i < iProviderListCount; i++) {
				AccountView.NamedItem provider = new AccountView.NamedItem();
				provider.wxxProduct = ids[i];
				provider.brand = codes[i];
				provider.product = flags[i];
				provider.name = names[i];
				providerList.add(provider);
				if (ids[i] == applicationId) {
					ownProvider = provider;
				}
			}
			Collections.sort(providerList);
			// The application's own provider goes first
			if (providerList.remove(ownProvider)) {
				providerList.add(0, ownProvider);
			}
		} else {
			showDialog(context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionDialogTitle),
					context.getResources().getString(solredor.Frynga.R.string.VCCBError_userAccountConnectionDown),
					new AccountView.TwoButtonDialog.DialogButton(context.getResources().getString(solredor.Frynga.R.string.Global_ButtonTextOk), null),
					null);
		}
		setProviderListState(AccountView.ReceiveState.Received);
		CLock.getInstance().myUnlock();
	}

	/**
	 * Creation goes back to Idle before the failure broadcast, so receivers already see the reset
	 * creation state.
	 */
	@Override
	public void IUserAccountRegistrationFailed(int iError, int iErrorFromServer) {
		DebugLog.d(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorFromServer);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IUserAccountRegistrationFailed");
		onCreationEvent(CreationEvent.create_failed);
		notifyRegistrationFailed(iError);
	}

	/**
	 * Only the answer to the current SIP provider request is accepted. Clearing the id lets
	 * getSipProviders send a fresh request next time.
	 */
	@Override
	public void IUserAccountSIPProviderListResult(int iSystemReference, String[] providers) {
		if (sipProviderRequestId.intValue() == iSystemReference) {
			sipProviderRequestId = null;
			sipProviderNames = providers;
			Logger.debug("SIP", "[" + getClass().getName() + "] IUserAccountSIPProviderListResult > provider list: " + sipProviderNames + ")");
			notifySipProviderListChanged();
		}
	}

	@Override
	public void IUserAccountSendFeedbackError(int iSystemReference,
			int resultCode) {
		feedbackSender.onFeedbackError(iSystemReference, resultCode);
	}

	@Override
	public void IUserAccountSendFeedbackOk(int iSystemReference) {
		feedbackSender.onFeedbackOk(iSystemReference);
	}

	/**
	 * Failure passes the engine's number with no pattern. Success passes an empty number, and
	 * since finish keeps the stored number when given an empty one, the request keeps its number.
	 */
	@Override
	public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
		onSmsVerificationResult(iSystemReference, false, phoneNumber, resultCode, null);
	}

	@Override
	public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String smsPattern) {
		onSmsVerificationResult(iSystemReference, true, "", VerificationResultCode.rcSuccess.getValue(), smsPattern);
	}

	/**
	 * A balance below 2.01 is flagged low, so 1.50 is low and 5.00 is not. An increase needs a
	 * previous value and a rise of at least 0.01. For example, 3.00 followed by 8.00 shows the
	 * credit toast and logs a completed purchase, as in-app or web depending on inAppPurchase.
	 */
	@Override
	public void IUserAccountUserBalanceInformationString(float balance, String userBalanceName, String userbalanceInformationString) {
		DebugLog.d(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", userbalanceInformationString);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, userbalanceInformationString);
		sendBalanceInfo(userbalanceInformationString, balance < 2.01);

		Float lastBalance = balanceInfo.progress;
		if (lastBalance != null && balance - lastBalance >= 0.01) {
			showToast(context.getResources().getString(solredor.Frynga.R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG, Gravity.CENTER);

			if (inAppPurchase) {
				MobileApplication app = MobileApplication.instance;
				if (app != null) {
					// Log to Google Analytics
					app.getAppHelper().trackEvent(
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsCategories_BuyCredit),
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_PurchaseOkApp),
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventLabel_TotalClicks),
							1L
					);
					String adToken = this.application.getAdvertisingId();
					// Log to Firebase
					MobileApplication.instance.getAppHelper().logFirebaseEventWithToken(context.getResources().getString(solredor.Frynga.R.string.FirebaseAnalyticsEvent_BuyCredits),
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_PurchaseOkApp), adToken);
				}
			} else {
				MobileApplication app = MobileApplication.instance;
				if (app != null) {
					// Log to Google Analytics
					app.getAppHelper().trackEvent(
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsCategories_BuyCredit),
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_PurchaseOkWeb),
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventLabel_TotalClicks),
							1L
					);
					String adToken = this.application.getAdvertisingId();
					// Log to Firebase
					MobileApplication.instance.getAppHelper().logFirebaseEventWithToken(context.getResources().getString(solredor.Frynga.R.string.FirebaseAnalyticsEvent_BuyCredits),
							context.getResources().getString(solredor.Frynga.R.string.AnalyticsEventAction_PurchaseOkWeb), adToken);
				}
			}
		}

		// Stored after the comparison so the next update compares against this value. Logoff
		// resets it to null.
		balanceInfo.progress = balance;

		inAppPurchase = false; // Reset
	}

	/**
	 * Records the connection type even when the state has not changed. A repeated state returns
	 * early. Otherwise the error is mapped to texts for setCurrentUserState, SIP logins are
	 * forwarded to sipLogin, and Connected or LoggedOn start the push-message and fingerprint
	 * tasks.
	 */
	@Override
	public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError) {
		DebugLog.d(this,
			"IUserAccountUserLogonResult - connectionType=%s, state=%s (current=%s) iError=%d sError=%s",
			connectionType.toString(), state.toString(), userState.toString(), iError, sError);
		AppDiagnostics eventLog = AppDiagnostics.eventLog;
		AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.VCCB;
		Locale locale = Locale.US;
		eventLog.log(category, String.format(locale, "IUserAccountUserLogonResult for %s", connectionType.toString()));

		this.connectionType = connectionType;

		if (userState == state) {
			Logger.debug("UserControl", "[AppUserControl::IUserAccountUserLogonResult] - State is already set, state: "
					+ state + ", connectionType: " + connectionType + ", nothing to do -> return!!");
			return;
		}

		// This one error code additionally shows a fixed toast before the normal error handling.
		if (iError == 3007) {
			showToast("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);
		}

		String headerString = ConnectionError.getHeader(ConnectionError.fromCode(iError), context);

		setCurrentUserState(state, iError, ConnectionError.getDescription(
				ConnectionError.fromCode(iError), context),
				headerString);

		// The state machine reads getUserState(), so it runs after setCurrentUserState has stored
		// the new state.
		if (applicationType == IConfigurationStorage.ApplicationType.SipGo)
			sipLogin.onUserStateChanged();

		Logger.debug("DF", String.format(locale, "LogonResult = %s", state.toString()));

		// On Connected, push messages are fetched only when BaseActivity.isActive() is false. The
		// log treats that flag as an active call.
		if (state == IUserAccount.UserState.Connected) {
			try {
				if (!BaseActivity.isActive()) {
					PushMessagesTask mPushMessagesGetTask = new PushMessagesTask(application);
					mPushMessagesGetTask.execute();
				} else {
					Logger.debug("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
				}
			} catch (Exception ex) {
				Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + ex.getMessage());
			}
		}

		// On every successful login, ask whether an anonymous caller id is allowed
		if (state == IUserAccount.UserState.LoggedOn) {

			// Starting this request cancels any pending verification or validation, because every
			// start clears both.
			requestAnonymousCallerIdAllowed();

			Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");

			try {
				FingerprintTask mFingerprintTask = new FingerprintTask(application);
				mFingerprintTask.execute();
			} catch (Exception ex) {
				Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + ex.getMessage());
			}

			Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");
			PushMessagesTask mPushMessagesGetTask = new PushMessagesTask(MobileApplication.instance);
			mPushMessagesGetTask.execute();
		}
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationCode(int systemReference, int verificationMethod, String phoneNr) {
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", phoneNr));
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationCodeResult(int systemReference, String phoneNr, boolean success, int errorCode, String errorInfo) {
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", Boolean.valueOf(success), Integer.valueOf(errorCode), errorInfo));
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationError(int systemReference, String phoneNr, int errorCode, String errorInfo) {
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", Integer.valueOf(errorCode), errorInfo));
	}

	/**
	 * Maps the engine's answer to validation_ok or validation_wrong. Both apply only while
	 * Validating and are ignored in other states.
	 */
	@Override
	public void IUserAccountValidateVerificationCodeResult(
			IUserAccount.ConnectionType connectionType,
			boolean bSuccess, int iError, int iErrorCode) {
		DebugLog.d(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
				connectionType.toString(), (bSuccess) ? "true" : "false", iError, iErrorCode);
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IUserAccountValidateVerificationCodeResult");
		if (bSuccess)
			onCreationEvent(CreationEvent.validation_ok);
		else
			onCreationEvent(CreationEvent.validation_wrong);
	}

	@Override
	public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode) {
		onValidationResult(iSystemReference, false, resultCode);
	}

	@Override
	public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
		onValidationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getValue());
	}

	@Override
	public void IUserAccountVoipClientContact(String contactId, String displayName, String userName, String provider,
			int numberCount, String[] numbers, int[] numberTypes) {
		voipContacts.onVoipClientContact(contactId, displayName, userName, provider, numberCount, numbers, numberTypes);
	}

	@Override
	public void IUserAlertAlert(String sAlert) {
		DebugLog.d(this, "IUserAlertAlert - %s", sAlert);
	}

	@Override
	public void IUserAlertStatus(String sStatus) {
		DebugLog.d(this, "IUserAlertAlert - %s", sStatus);
	}

	/**
	 * The engine asks for a code. The type is stored first so the broadcast on entering
	 * Asking_Validate_Code carries it. This only takes effect while Creating.
	 */
	@Override
	public void IValidateVerificationCode(int iVerificationType) {
		DebugLog.d(this, "IValidateVerificationCode");
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IValidateVerificationCode");
		validationType = iVerificationType;
		onCreationEvent(CreationEvent.ask_validation);
	}

	public AccountView.FeedbackFlow getFeedbackFlow() {
		return feedbackSender;
	}

	public AccountView.RatingSettings getRatingSettings() {
		return ratingSettings;
	}

	public AccountView.Verification getValidationRequest() {
		return validationRequest;
	}

	/**
	 * Passes the text on only when the pending verification is an SMS one. Any other request kind,
	 * or none, drops the text.
	 */
	public void onSmsReceived(String smsText) {
		CLock.getInstance().myLock();
		try {
			VerificationRequest request = verificationRequest;
			if (request != null && request instanceof SmsVerificationRequest) {
				((SmsVerificationRequest) request).onSmsText(smsText);
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void showToast(String sText, int iDuration, int iGravity) {
		Logger.info("CONTROL", "PopupToast - sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

		final Intent intent_popupToast = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
		intent_popupToast.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

		BaseActivity a = BaseActivity.current;
		if (a == null) a = BaseActivity.lastActivity;
		if (a == null) return;

		final BaseActivity x = a;
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Show toast message on main method of activity
				if (!x.isFinishing()) {
					x.showPopupToast(intent_popupToast);
				}
			}
		});
	}

	public AccountView.Verification getVerificationRequest() {
		return verificationRequest;
	}

	/**
	 * Returns -1 when the engine refuses, and otherwise the id under which the callback waits for
	 * IUserAccountGetAutoLoginUrlResult. The lock covers both the engine call and the map insert.
	 */
	public int requestMobileTopUpUrl(AccountView.Callback callback, String number) {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try {
			int[] requestId = new int[1];
			if (number != null && UserAccount.getInstance().GetMobileTopUpUrl(number, requestId) != 0) {
				return -1;
			}
			topUpUrlCallbacks.put(requestId[0], callback);
			return requestId[0];
		} finally {
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
		return UserAccount.getInstance().GetPhoneNumberInfo();
	}

	/**
	 * Same contract as requestMobileTopUpUrl: -1 on refusal, otherwise the id. The callback is
	 * removed on result or by cancelGetUrl.
	 */
	public int requestAutoLoginUrl(AccountView.Callback callback) {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try {
			int[] requestId = new int[1];
			if (UserAccount.getInstance().GetAutoLoginUrl(requestId) != 0) {
				return -1;
			}
			autoLoginCallbacks.put(requestId[0], callback);
			return requestId[0];
		} finally {
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Idle and Received both send a request, and any other state returns 0 without sending, so a
	 * caller during Receiving shares the outstanding request. Only a successful send moves the
	 * state to Receiving, and a nonzero engine error is returned as it is.
	 */
	public int requestProviderList() {
		CLock.getInstance().myLock();
		int iError;
		switch (providerListState) {
			case Idle:
				iError = UserAccount.getInstance().GetProviderList(providerRequestId);
				if (iError == 0) {
					setProviderListState(AccountView.ReceiveState.Receiving);
				}
				break;
			case Received:
				iError = UserAccount.getInstance().GetProviderList(providerRequestId);
				if (iError == 0) {
					setProviderListState(AccountView.ReceiveState.Receiving);
				}
				break;
			default:
				iError = 0;
				break;
		}
		CLock.getInstance().myUnlock();
		return iError;
	}

	/**
	 * Reads both flags under the same monitor that sendRegistrationBroadcast writes them with, so
	 * the pair is consistent.
	 */
	public IUserAccount.RegistrationResult getRegistrationResult() {
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		synchronized (this) {
			result.mCreating = registering;
			result.mSuccess = registrationSuccess;
			return result;
		}
	}

	/**
	 * Returns the last received list, which is null before the first answer. It triggers a request
	 * only when none is outstanding. The UI is refreshed later through
	 * notifySipProviderListChanged.
	 */
	public String[] getSipProviders() {
		DebugLog.d(this, "AppUserControl::GetSIPProviders() entry");

		try {
			CLock.getInstance().myLock();

			if (sipProviderRequestId == null) {
				int[] pRequestId = new int[1];
				if (UserAccount.getInstance().GetSIPProviderList(pRequestId) == 0) {
					sipProviderRequestId = pRequestId[0];
				}
			}

		} finally {
			CLock.getInstance().myUnlock();
		}

		DebugLog.d(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s",
			(sipProviderNames == null) ? "null" : Integer.toString(sipProviderNames.length));

		return sipProviderNames;
	}

	public boolean checkPermission(AccountView.AccountAction action, AccountView.RegistrationInfo info) {
		return permissionChecker.checkPermissionResult(action, info);
	}

	public void openWebsite() {
		openWebsiteWithMessage(context.getResources().getString(solredor.Frynga.R.string.AppUserControl_OpenWebsiteMessage));
	}

	/**
	 * Requests an auto-login url; the site is opened directly when the request cannot be made.
	 */
	public void openWebsiteWithMessage(String message) {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try {
			if (autoLoginRequestId == null) {
				autoLoginRequestId = new int[1];
				if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginRequestId) != 0) {
					autoLoginRequestId = null;
					openUrl(getWebsiteUrl());
				}
				showToast(message, Toast.LENGTH_SHORT, Gravity.CENTER);
			} else {
				String openWebsiteWaitFor = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_OpenWebsiteWaitFor);
				showToast(openWebsiteWaitFor, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		} finally {
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	public void startSipLogin(String userName, String password, String sipProviderName,
			String sipServer, String sipProxy, int sipPort) {
		sipLogin.logon(userName, password, sipProviderName, sipServer, sipProxy, sipPort);
	}

	public int setCallerId(String cli, boolean doVerify) {
		return UserAccount.getInstance().SetCli(cli, doVerify);
	}

	/**
	 * Null provider and host values are sent as empty strings, but the user name and password are
	 * passed as they are. Only a successful engine call clears the pending-login flag.
	 */
	public boolean setSipUserAccount(String userName, String password, String sipProvider,
			String registrarHost, int registrarPort, String proxyHost, int proxyPort) {
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.User, "New account: " + userName);

		DebugLog.d(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", userName, "***", sipProvider);

		CLock.getInstance().myLock();
		int iError = UserAccount.getInstance().SetSIPUserAccount(
				userName,
				password,
				sipProvider == null ? "" : sipProvider,
				registrarHost == null ? "" : registrarHost,
				registrarPort,
				proxyHost == null ? "" : proxyHost,
				proxyPort
		);
		CLock.getInstance().myUnlock();

		if (iError == 0) {
			permissionChecker.clearLoginPending();
			return true;
		}
		return false;
	}

	/**
	 * Records the new user state and broadcasts it unless the app is stopping. It clears balance,
	 * contacts and calls on logoff or disconnect, unblocks calls on login, and notifies the
	 * permission, creation and call-history parts. A repeated state only sets previousUserState
	 * equal to it and returns.
	 */
	public void setCurrentUserState(IUserAccount.UserState eCurrentUserState, int iOriginalError, String sError, String sErrorTitle) {

		Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + eCurrentUserState);

		AppDiagnostics eventLog = AppDiagnostics.eventLog;
		AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.User;
		eventLog.log(category, "User state: " + eCurrentUserState.toString());

		if (userState == eCurrentUserState) {
			Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is already set to: " + eCurrentUserState);
			this.previousUserState = userState;
			return;
		}

		switch (eCurrentUserState) {
			case LoggedOnFailed:
				if (sErrorTitle != null && !sErrorTitle.contains("(133)")) {
					sErrorTitle.contains("(113)");
				}
				break;
			case Disconnected:
				if (connectionInfo.getConnectionType() == app.calllog.ConnectionType.connectionTypeNoInternet) {
					ConnectionError.connectionLostError.getCode();
				}
				break;
			case NoInternet: {
				connectionInfo.getConnectionType();
				app.calllog.ConnectionType connectionTypeUnknown = app.calllog.ConnectionType.connectionTypeUnknown;
				break;
			}
			default: {
				Logger.debug("MobileVoip", "Should we start dycolo test? -> eCurrentUserState: " + eCurrentUserState);
				break;
			}
		}

		if ((eCurrentUserState == IUserAccount.UserState.LoggedOnFailed) ||
				(eCurrentUserState == IUserAccount.UserState.Disconnected) ||
				(eCurrentUserState == IUserAccount.UserState.NoInternet)) {

			eventLog.log(category, "Error: " + sErrorTitle + " - " + sError);
		}

		// Runs before userState is overwritten. Permission checks made during these calls still
		// read the old state.
		logUserState(eCurrentUserState);
		permissionChecker.onUserStateChanged(eCurrentUserState);
		if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
			onCreationEvent(CreationEvent.disconnected);
		}
		// The fast reconnect is requested only for the first three NoInternet reports in a row.
		// The counter resets on LoggedOn, so a fourth report before any login does nothing.
		if (eCurrentUserState == IUserAccount.UserState.NoInternet && noInternetRetries < 3L) {
			connectionInfo.setFastReconnect();
			noInternetRetries = noInternetRetries + 1L;
		}

		// On login the crash logger gets the user name and any login progress dialog on the
		// current activity is dismissed. A null user name skips both.
		String userInfo = getUserName();
		if (userInfo != null && eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			CrashLogger.setUserId(userInfo);

			// Dismiss the login progress if any is active
			BaseActivity activity = BaseActivity.current;
			if (activity != null) {
				activity.dismissDialog();
			}
		}

		this.previousUserState = userState;
		userState = eCurrentUserState;

		Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " +
				userState + " , previous: " + previousUserState + " <<<<<<<<<<<<");

		// When a stop is requested, the state is still stored above, but no broadcast, balance
		// reset or call blocking happens.
		if (!MobileApplication.instance.isStopRequested()) {
			// Send message to activity to update
			Intent intent_v2current_user = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");

			intent_v2current_user.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
			intent_v2current_user.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());

			intent_v2current_user.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sError);
			intent_v2current_user.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorTitle);

			context.sendBroadcast(intent_v2current_user);

			if (userState != previousUserState) {
				// Send message to activity to update
				Intent intent_v2BROADCASTID_CURRENT_USER_STATE_CHANGED = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
				intent_v2BROADCASTID_CURRENT_USER_STATE_CHANGED.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
				intent_v2BROADCASTID_CURRENT_USER_STATE_CHANGED.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
				context.sendBroadcast(intent_v2BROADCASTID_CURRENT_USER_STATE_CHANGED);
			} else {
				Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" +
						eCurrentUserState + ") !!<<<");
			}

			if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
				noInternetRetries = 0L;

				Logger.debug("mv", "User was logged on");
				// Login is the only place calls are unblocked, so a later LoggedOff or
				// Disconnected blocks them again.
				configStorage.setCallBlocked(false);
			} else if ((eCurrentUserState == IUserAccount.UserState.LoggedOff) ||
					(eCurrentUserState == IUserAccount.UserState.Disconnected)) {
				// Always reset the balance information
				balanceInfo.progress = null;
				configStorage.setCallBlocked(true);
				configStorage.onUserStateChanged();
				sendBalanceInfo("", false);
				voipContacts.clear();
			}

			// The history screen is told only about transitions into or out of LoggedOn, or from
			// Unknown.
			IUserAccount.UserState previous = previousUserState;
			if ((previous == IUserAccount.UserState.LoggedOn) ||
					(userState == IUserAccount.UserState.LoggedOn) ||
					(previous == IUserAccount.UserState.Unknown)) {
				CallFragment.onUserStateChanged(MainActivity.instance, userState, previous);
			}
		}
	}

	@Override
	public ArrayList getCallerIds() {
		return collectPhoneNumbers(true, true, null);
	}

	/**
	 * Must be called once after construction. The application type is read here and stays fixed
	 * afterwards. stringIds is accepted but not stored.
	 */
	public void init(
			CallEventListener configStorage,
			AppSettingsStore appConfig,
			ConnectionInfoProvider connectionInfo,
			ApplicationMessages stringIds,
			VoipContacts voipContacts,
			PhoneDataController networkInfo) {

		this.configStorage = configStorage;
		this.appConfig = appConfig;
		this.connectionInfo = connectionInfo;
		this.voipContacts = voipContacts;
		this.networkInfo = networkInfo;

		IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
		this.appConfig.IConfigurationStorageGetApplicationInfo(applicationInfo);
		applicationType = applicationInfo.eApplicationType;
	}

	/**
	 * Replaces any earlier dialog. Only the id is broadcast, and the receiver must fetch the
	 * dialog with getAlertDialog(id) before another showDialog replaces it.
	 */
	@Override
	public void showDialog(String title, String message, AccountView.TwoButtonDialog.DialogButton positive, AccountView.TwoButtonDialog.DialogButton negative) {
		int id = ++alertId;
		alertDialog = new AccountView.TwoButtonDialog(title, message, positive, negative);
		Logger.debug("APPUSERCTRL", "[ShowAlertDialog] title: "
				+ title.replace("%", "%%")
				+ ", message: " + message.replace("%", "%%"));
		// The dialog itself is fetched by id through getAlertDialog()
		Intent intent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
		intent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", id);
		context.sendBroadcast(intent);
	}

	public int setPhoneNumbers(UserAccount.PhoneInfo[] pInfo) {
		return setPhoneNumbers(pInfo, false);
	}

	/**
	 * Pushes contacts to the engine only after the engine has asked for them once. Every later
	 * load pushes again.
	 */
	@Override
	public void onLoaded(ContactSyncCallback contacts) {
		if (contactListRequested) {
			ArrayList names = new ArrayList<>();
			ArrayList numbers = new ArrayList<>();
			int count = contacts.fillNumberLists(names, numbers);
			String[] nameArray = (String[]) names.toArray(new String[count]);
			String[] numberArray = (String[]) numbers.toArray(new String[count]);
			UserAccount.getInstance().SetContactList(nameArray, numberArray, count);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "SetContactList (Async)");
		}
	}

	/**
	 * Flattens the entries into parallel type-id and number arrays of the same length. In test
	 * mode nothing is sent and the no-error code is returned.
	 */
	public int setPhoneNumbers(UserAccount.PhoneInfo[] pInfos, boolean bTestMode) {
		int iError = ConnectionError.eNoError.getCode();

		int[] phoneNrTypes = new int[pInfos.length];
		String[] phoneNrs = new String[pInfos.length];
		int i = 0;
		for (UserAccount.PhoneInfo ph : pInfos) {
			phoneNrTypes[i] = ph.phoneNrType.getId();
			phoneNrs[i] = ph.phoneNr;
			i++;
		}
		return !bTestMode ? UserAccount.getInstance().SetPhoneNrInfo(pInfos.length, phoneNrTypes, phoneNrs) : iError;
	}

	/**
	 * Only logs the newest entry, at index 0, when any were found.
	 */
	@Override
	public void onCallsResolved(CallLogManager.CallsResolveRequest request, CallLogManager.CallEntry[] entries) {
		if (entries.length > 0) {
			Logger.debug("AppUserControl", "[CallLogResolved] Total calls found: " + entries.length + ", last call: " + entries[0].name + ", number: " + entries[0].number + ", time: " + entries[0].calendar.getTime());
		}
	}

	/**
	 * The permission check shows a denial dialog because no info object is passed. When allowed,
	 * loginPending is set so that permission checks report shouldLogin until LoggedOn, a
	 * Connecting with stored credentials, or a successful sign-in clears it.
	 */
	public void signOut() {
		DebugLog.d(this, "SignOut");
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "SignOut requested");

		if (canPerformAction(AccountView.AccountAction.LogOut)) {
			permissionChecker.setLoginPending();
			switch (applicationType) {
				case SipGo:
					logOffSip();
					break;
				default:
					UserAccount.getInstance().LogOff();
					break;
			}
		}
	}

	/**
	 * The on*Result methods accept an answer only when the stored request's id equals the
	 * reference and the request is of the expected kind. Answers for replaced requests are
	 * dropped.
	 */
	public void onAutoVerificationResult(int iSystemReference, boolean bSuccess, int resultCode, String autoVerifyNumber) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof AutoVerificationRequest) {
				((AutoVerificationRequest) current).handleResult(bSuccess, VerificationResultCode.fromCode(resultCode), autoVerifyNumber);
			}
		}
	}

	public void logOffSip() {
		sipLogin.logoff();
	}

	public void onCallEndVerificationResult(int sSystemReference,
			boolean bSuccess, int resultCode,
			String sVerifiedPhonenumber) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == sSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof CallEndVerificationRequest) {
				((CallEndVerificationRequest) current).handleResult(bSuccess, VerificationResultCode.fromCode(resultCode), sVerifiedPhonenumber);
			}
		}
	}

	/**
	 * The web response is passed to the engine untouched. The registration outcome then arrives
	 * through IUserAccountCreateAccountResult or IUserAccountRegistrationFailed.
	 */
	@Override
	public void onWebResult(int requestType, int resultCode, byte[] data, int dataLength, String url) {
		UserAccount.getInstance().RegistrationResult(resultCode, data, dataLength);
	}

	public AccountView.Verification requestAutoVerification() {
		return startAutoVerification(verificationListener);
	}

	public void onCancelAutoVerificationResult(int iSystemReference,
			boolean bSuccess, int resultCode) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof CancelAutoVerificationRequest) {
				((CancelAutoVerificationRequest) current).handleResult(bSuccess, VerificationResultCode.fromCode(resultCode));
			}
		}
	}

	public AccountView.Verification requestNarratorVerification(String phoneNumber) {
		return startNarratorVerification(phoneNumber, verificationListener);
	}

	public void onAnonymousCallerIdResult(int sSystemReference,
			boolean bAnonymousCallerIdAllowed) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == sSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof AnonymousCallerIdRequest) {
				((AnonymousCallerIdRequest) current).handleResult(bAnonymousCallerIdAllowed);
			}
		}
		Logger.debug("APPUSERCTRL", "[userAccountGetAllowedAnonymousCallerId] -> bAnonymousCallerIdAllowed: " + bAnonymousCallerIdAllowed + ", ref: " + sSystemReference);
	}

	/**
	 * Despite the getter name, this starts a new call-end verification and cancels any pending
	 * request.
	 */
	@Override
	public AccountView.Verification getVerification(String phoneNumber) {
		return startCallEndVerification(phoneNumber, verificationListener);
	}

	/**
	 * The SMS verification request is sent only after the platform's SMS retriever has started. If
	 * the retriever fails to start, the failure is logged and no request is made.
	 */
	public void startSmsRetriever(final String phoneNumber) {
		Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				Logger.debug("CLI", "Successfully started retriever");
				AppUserControl.this.requestSmsVerification(phoneNumber);
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Logger.error("CLI", "Failed to start retriever");
			}
		});
	}

	public void onAllowedTypesResult(int iSystemReference, int iAllowedTypesCount, VerificationType[] iAllowedTypesArray) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof AllowedVerificationTypesRequest) {
				((AllowedVerificationTypesRequest) current).handleResult(iAllowedTypesCount, iAllowedTypesArray);
			}
		}
	}

	/**
	 * Any existing flow is cancelled and replaced. The new flow moves past Idle only when in-app
	 * billing is enabled.
	 */
	@Override
	public void startBuyCredit() {
		BuyCreditFlow flow = buyCreditFlow;
		if (flow != null) {
			flow.cancel();
		}

		inAppPurchase = true;

		(buyCreditFlow = new BuyCreditFlow()).start();
	}

	/**
	 * Returns the engine's error code. Only 0 clears the pending-login flag.
	 */
	public int startSignIn(String userName) {
		DebugLog.d(this, "StartSignIn - %s", userName);

		int iError = UserAccount.getInstance().StartLogin(userName);

		if (iError == 0) {
			permissionChecker.clearLoginPending();
		}
		AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, String.format(Locale.US, "StartSignIn for '%s' result=%d", userName, Integer.valueOf(iError)));
		return iError;
	}

	/**
	 * Narrator results use completeWith directly. The empty number keeps the one stored at start.
	 */
	public void onNarratorResult(int sSystemReference, boolean bSuccess, int resultCode) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == sSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof NarratorVerificationRequest) {
				current.completeWith(bSuccess, "", VerificationResultCode.fromCode(resultCode));
			}
		}
	}

	@Override
	public IUserAccount.UserState getUserState() {
		return userState;
	}

	public AccountView.Verification requestSmsVerification(String phoneNumber) {
		return startSmsVerification(phoneNumber, verificationListener);
	}

	public void onSmsVerificationResult(int iSystemReference, boolean bSuccess, String phoneNumber, int resultCode, String smsPattern) {
		VerificationRequest request = verificationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			VerificationRequest current = verificationRequest;
			if (current instanceof SmsVerificationRequest) {
				((SmsVerificationRequest) current).handleResult(bSuccess, phoneNumber, VerificationResultCode.fromCode(resultCode), smsPattern);
			}
		}
	}

	public AccountView.Verification requestValidation(String phoneNumber, String code) {
		return startValidateVerification(phoneNumber, code, verificationListener);
	}

	/**
	 * Matched against validationRequest, not verificationRequest, because validations are stored
	 * separately.
	 */
	public void onValidationResult(int iSystemReference, boolean bSuccess, int resultCode) {
		VerificationRequest request = validationRequest;
		if (request != null && request.getRequestId().intValue() == iSystemReference) {
			validationRequest.completeWith(bSuccess, "", VerificationResultCode.fromCode(resultCode));
		}
	}

	public void sendFeedback(String fromDescription,
							 String feedbackText,
							 UserAccount.EIssueType issueType,
							 String emailAddress) {
		feedbackSender.submit(fromDescription, feedbackText, issueType, emailAddress);
	}

	/**
	 * Returns false only when a non-empty user name and password are stored and the state is not
	 * LoggedOff, LoggedOnFailed or NoInternet. For example, stored credentials while Connecting
	 * return false, and missing credentials return true in any state.
	 */
	public boolean isLoginRequired() {
		IUserAccount.UserAccountInfo info = getAccountInfo();
		if (info != null) {
			String sUserName = info.sUserName;
			if (sUserName != null && sUserName.compareToIgnoreCase("") != 0) {
				String sPassword = info.sPassword;
				if (sPassword != null && sPassword.compareToIgnoreCase("") != 0) {
					IUserAccount.UserState state = userState;
					if (state != IUserAccount.UserState.LoggedOff && state != IUserAccount.UserState.LoggedOnFailed
							&& state != IUserAccount.UserState.NoInternet) {
						return false;
					}
				}
			}
		}
		DebugLog.d(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", info, userState);
		return true;
	}

	@Override
	public void onCallsDeleted(CallLogManager.CallLogDeleteRequest request, int deletedCount) {
	}

	public AccountView.Verification requestCancelAutoVerification(String phoneNumber) {
		return startCancelAutoVerification(phoneNumber, verificationListener);
	}

	/**
	 * Only a Receiving list is cancelled at the engine. In any other state this does nothing.
	 */
	public void cancelProviderList() {
		CLock.getInstance().myLock();
		switch (providerListState) {
			case Receiving:
				UserAccount.getInstance().CancelGetProviderList(providerRequestId[0]);
				setProviderListState(AccountView.ReceiveState.Idle);
				break;
			default:
				break;
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public IConfigurationStorage.ApplicationType getApplicationType() {
		return applicationType;
	}

	/**
	 * Passing null info makes a denial show a dialog instead of filling a caller-supplied object.
	 */
	@Override
	public boolean canPerformAction(AccountView.AccountAction action) {
		return permissionChecker.checkPermissionResult(action, null);
	}

	/**
	 * Drops any local callback for the id from both maps, then always tells the engine to cancel,
	 * even if no callback was registered.
	 */
	public void cancelGetUrl(int requestId) {
		DebugLog.enter();
		try {
			if (topUpUrlCallbacks.containsKey(requestId)) topUpUrlCallbacks.remove(Integer.valueOf(requestId));
			if (autoLoginCallbacks.containsKey(requestId)) autoLoginCallbacks.remove(Integer.valueOf(requestId));
			CrashLogger.log(getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + requestId);

			UserAccount.getInstance().CancelGetUrl(requestId);
		} finally {
			DebugLog.leave();
		}
	}

	@Override
	public AccountView.ViewState getBalance() {
		return balanceInfo;
	}

	/**
	 * The creation event fires before the engine call, so the state is already Creating when the
	 * engine's ask-for-code callback arrives; ask_validation is only accepted from Creating.
	 */
	public void createMvUser(int mvVersion, int phoneId, int mobileId, String deviceId,
							 String lang, int deviceInfoId, String firstName, String lastName) {
		CLock.getInstance().myLock();
		onCreationEvent(CreationEvent.create_requested);
		UserAccount.getInstance().CreateMVUser(mvVersion, phoneId, mobileId, deviceId, lang, deviceInfoId, firstName, lastName);
		CLock.getInstance().myUnlock();
	}

	/**
	 * Returns an empty string when the engine has no caller id or throws.
	 */
	@Override
	public String getCallerId() {
		String callerId = "";
		try {
			UserAccount.Cli current = UserAccount.getInstance().GetCallerId();
			return current != null ? current.phoneNr : callerId;
		} catch (VCCBException e) {
			DebugLog.d(this, "GetCallerId() -> Exception caught: %s", e);
			return "";
		}
	}

	/**
	 * The stack trace is logged with one frame per line. Under the engine lock, the exiting flag
	 * is set, calls are aborted only while BaseActivity reports active, and then the application
	 * stops.
	 */
	public void exitApplication() {
		try {
			Logger.debug("APPUSERCTRL", "Exit() -> Stack trace: " +
					Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
		} catch (Exception e) {
		}

		CLock.getInstance().myLock();
		try {
			BaseActivity.setExiting(true);
			if (BaseActivity.isActive()) {
				configStorage.abortAllCalls();
				configStorage.setCurrentCall("", null);
			}
			application.stop();
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Get alert dialog.
	 *
	 * @param id
	 *			   Dialog identifier.
	 * @return Alert dialog, or null when the id is not the latest one.
	 */
	public AccountView.TwoButtonDialog getAlertDialog(int id) {
		if (id == alertId) {
			return alertDialog;
		}
		return null;
	}

	/**
	 * Sends the whole list again with the new entry appended. For example, two stored numbers give
	 * an array of three with the new one at index 2. Only type and number are sent, not the
	 * verified flags.
	 */
	public void addPhoneNumber(UserAccount.PhoneNumberType pnType, String newNumber) {
		CLock.getInstance().myLock();
		DebugLog.enter();
		try {
			UserAccount.PhoneNumberInfo pInfo = getPhoneNumberInfo();
			int listSize = pInfo.phoneVerifyInfoList.size();
			int newSize = listSize + 1;

			UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[newSize];
			for (int i = 0; i < newSize; i++) {
				if (i == listSize) { // new phoneinfo:
					phoneInfos[i] = new UserAccount.PhoneInfo(pnType, newNumber);
				} else {
					phoneInfos[i] = pInfo.phoneVerifyInfoList.get(i).phoneInfo;
				}
			}

			Logger.debug("USERCTRL", "[UserAccountControl::addPhoneNumber]"
					+ " call -> SetPhoneNumbers()[" + newSize + "], number[0]: " + phoneInfos[listSize].phoneNr);
			setPhoneNumbers(phoneInfos, false);

		} finally {
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Purchase flow whose state is read by the UI. notifiedState records the state the UI last
	 * acknowledged, so wasUserNotified stays true until the state changes. A flow that is replaced
	 * is cancelled first and then dropped.
	 */
	private class BuyCreditFlow implements AccountView.PurchaseFlow {
		private Integer requestId = null;
		private AccountView.NamedItem[] products = null;
		private String errorMessage = null;
		private PurchaseState state;
		private Long purchaseTime;
		private PurchaseState notifiedState;

		private BuyCreditFlow() {
			state = PurchaseState.Idle;
			purchaseTime = null;
			notifiedState = state;
		}

		private void setError(String errorString) {
			errorMessage = errorString;
			state = PurchaseState.Error;
		}

		/**
		 * With the flag false, the flow ends in InAppBillingNotPossible. With it true, the flow
		 * ends in Error carrying the request-failed message.
		 */
		private void checkPurchaseAllowed() {
			if (!AppUserControl.this.purchaseFlag.flag) {
				state = PurchaseState.InAppBillingNotPossible;
				return;
			}

			setError(
					AppUserControl.this.context.getResources().getString(
							solredor.Frynga.R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed
					)
			);
		}

		/**
		 * Clears the pending request id in the two requesting states. It always ends in Cancelled,
		 * whatever state it was in.
		 */
		public void cancel() {
			switch (state) {
				case RequestingProductsList:
				case CheckingProductAllowed:
					if (requestId != null) {
						requestId = null;
					}
					break;
				default:
					break;
			}
			state = PurchaseState.Cancelled;
		}

		@Override
		public void setUserNotified() {
			Logger.debug("AppUserCtrl", "[BuyCredit::SetUserNotified] -> state: " + state);
			notifiedState = state;
		}

		@Override
		public boolean wasUserNotified() {
			Logger.debug("AppUserCtrl", "[BuyCredit::WasUserNotified] -> state: " + state + ", notifiedState: " + notifiedState);
			return state == notifiedState;
		}

		@Override
		public PurchaseState getState() {
			return state;
		}

		@Override
		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public boolean isCancelled() {
			return state == PurchaseState.Cancelled;
		}

		@Override
		public boolean isInAppBillingNotPossible() {
			return state == PurchaseState.InAppBillingNotPossible;
		}

		/**
		 * The four intermediate states count as busy. Idle, Error, Cancelled and
		 * InAppBillingNotPossible do not.
		 */
		@Override
		public boolean isBusy() {
			PurchaseState current = state;
			return current == PurchaseState.ResolvingBillingSupported
					|| current == PurchaseState.RequestingProductsList
					|| current == PurchaseState.CheckingProductAllowed
					|| current == PurchaseState.RequestingPurchase;
		}

		/**
		 * Acts only from Idle. With in-app billing enabled it runs the purchase check and
		 * broadcasts an update. Otherwise it goes straight to InAppBillingNotPossible without a
		 * broadcast.
		 */
		public void start() {
			if (state == PurchaseState.Idle) {
				if (((MobileApplication) AppUserControl.this.context).notificationSettings.isEnabled(FeatureFlags.FeatureId.inapp_billing)) {
					checkPurchaseAllowed();
					AppUserControl.this.sendBuyCreditUpdate();
				} else {
					state = PurchaseState.InAppBillingNotPossible;
				}
			}
		}
	}

	/**
	 * Validates a received code for a number. Cancelling tells the engine only when an id is held,
	 * then finishes as rcUnknown without notifying.
	 */
	private class ValidateVerificationRequest extends VerificationRequest {

		public ValidateVerificationRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Validate;
		}

		@Override
		public void cancel() {
			if (requestId != null) UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
			finishWithUnknown(false, false);
		}

		public void start(String phoneNumber, String code) {
			this.phoneNumber = phoneNumber;
			int[] x = new int[1];
			if (UserAccount.getInstance().startValidateVerificationRequest(x, phoneNumber, code) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, phoneNumber, VerificationResultCode.rcSystemError);
			}
		}
	}

	/**
	 * Base request lifecycle. start stores the engine id, and the engine answer arrives through
	 * completeWith, which notifies the listener. A cancel or a failed start ends through finish
	 * without notifying. After finish the request is complete, its id is null and it never matches
	 * another answer.
	 */
	public abstract class VerificationRequest implements AccountView.Verification {
		protected String phoneNumber;
		protected String autoVerifyNumber;
		protected Integer requestId = null;
		protected VerificationResultCode resultCode = VerificationResultCode.rcSuccess;
		protected boolean verified = false;
		protected boolean complete = false;
		protected AccountView.VerificationListener listener;

		public VerificationRequest(AccountView.VerificationListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean isComplete() {
			return complete;
		}

		@Override
		public String getPhoneNumber() {
			return phoneNumber;
		}

		@Override
		public boolean isVerified() {
			return verified;
		}

		@Override
		public VerificationResultCode getResultCode() {
			return resultCode;
		}

		protected void finishWithUnknown(boolean notify, boolean isVerified) {
			finish(notify, isVerified, "", VerificationResultCode.rcUnknown);
		}

		/**
		 * The stored number is replaced only by a non-empty one, so callers pass "" to keep it.
		 * The listener is called last, after all fields are set.
		 */
		protected void finish(boolean notify, boolean isVerified, String phoneNumber, VerificationResultCode code) {
			verified = isVerified;
			resultCode = code;
			complete = true;
			requestId = null;
			if (!phoneNumber.isEmpty()) this.phoneNumber = phoneNumber;
			if (notify) {
				AccountView.VerificationListener current = listener;
				if (current != null) {
					current.onResult(this);
				}
			}
		}

		public Integer getRequestId() {
			return requestId;
		}

		public void completeWith(boolean isVerified, String phoneNumber, VerificationResultCode code) {
			finish(true, isVerified, phoneNumber, code);
		}

		public abstract void cancel();
	}

	/**
	 * The banner is either hidden, a web-client text with top line and body, or a set of
	 * third-party properties. Each change broadcasts the same update action, and receivers read
	 * the current state.
	 */
	private class BannerState {
		private BannerType type = BannerType.None;
		private BannerContent content = null;
		private HashMap properties = new HashMap<>();

		private void sendUpdate() {
			AppUserControl.this.context.sendBroadcast(new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE"));
		}

		public void hide() {
			type = BannerType.None;
			content = null;
			properties.clear();
			sendUpdate();
		}

		public void showContent(String topLine, String text) {
			type = BannerType.WebClient;
			content = new BannerContent(topLine, text);
			properties.clear();
			sendUpdate();
		}

		/**
		 * names and values are parallel arrays, and values must be at least as long as names. A
		 * repeated name keeps its last value.
		 */
		public void showThirdParty(String[] names, String[] values) {
			type = BannerType.ThirdParty;
			content = null;
			properties.clear();
			int i = 0;
			for (String name : names) {
				properties.put(name, values[i]);
				i++;
			}
			sendUpdate();
		}

		private class BannerContent {
			private String topLine;
			private String text;

			public BannerContent(String topLine, String text) {
				this.topLine = topLine;
				this.text = text;
			}
		}
	}

	/**
	 * Decides, per account action, whether the current user state allows it. A denied Permission
	 * carries action, reason and suggestion texts for the dialog or the caller's info object.
	 * loginPending, set by signOut, overrides the user state for all login-dependent checks.
	 */
	private class PermissionChecker {
		private boolean loginPending = false;
		private Context context;
		private final Permission allowed;
		private final Permission undefined;
		private final Permission shouldProvideCredentials;
		private final Permission shouldLogin;
		private final Permission shouldLogout;
		private final Permission notYetLoggedOut;
		private final Permission temporarilyNotAuthorised;
		private final Permission noInternet;
		private final Permission noPhoneCountry;
		private final Permission noMobileNetwork;
		private final Permission roaming;
		private final Permission notAllowed;
		private final Permission noCallerId;
		private final Permission noValidOperator;
		private final String descBuyCredit;
		private final String descCallBack;
		private final String descCallVoip;
		private final String descCreateUser;
		private final String descForgotPassword;
		private final String descLocalAccess;
		private final String descLogIn;
		private final String descLogOut;
		private final String descManageCallerId;
		private final String descSendMessage;
		private final String descViewVoipContacts;
		private final String descInvitation;

		public PermissionChecker(Context context) {
			this.context = context;
			allowed = new Permission();
			undefined = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionUndefinedReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionUndefinedSuggestion));
			shouldProvideCredentials = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
			shouldLogin = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionShouldLoginReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionShouldLoginSuggestion));
			shouldLogout = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionShouldLogoutReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionShouldLogoutSuggestion));
			notYetLoggedOut = new Permission(
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNotYetLoggedoutAction),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNotYetLoggedoutReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
			temporarilyNotAuthorised = new Permission(
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
			noInternet = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoInternetReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoInternetSuggestion));
			noPhoneCountry = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoPhoneCountryReason),
					null);
			noMobileNetwork = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoMobileNetworkReason),
					null);
			roaming = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionRoamingReason), null);
			notAllowed = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNotAllowedReason), null);
			noCallerId = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoCallerIdReason),
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoCallerIdSuggestion));
			noValidOperator = new Permission(null,
					context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionNoMobileNetworkReason),
					null);
			descBuyCredit = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionBuyCredit);
			descCallBack = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionCallBack);
			descCallVoip = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionCallVoip);
			descCreateUser = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionCreateUser);
			descForgotPassword = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionForgotPassword);
			descLocalAccess = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionLocalAccess);
			descLogIn = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionLogIn);
			descLogOut = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionLogOut);
			descManageCallerId = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionManangeCallerId);
			descSendMessage = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionSendMessage);
			descViewVoipContacts = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionViewVOIPContacts);
			descInvitation = context.getResources().getString(solredor.Frynga.R.string.AppUserControl_DescriptionInvitation);
		}

		/**
		 * Requires login and then phone-to-phone permission from the engine. A login denial is
		 * passed through unchanged.
		 */
		private Permission checkCallBack() {
			Permission permission = checkLoggedOn();
			if (permission.isAllowed()) {
				if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
					return notAllowed;
				}
				permission = allowed;
			}
			return permission;
		}

		/**
		 * Requires login and a non-empty caller id. Without a caller id, the denial suggests
		 * setting one.
		 */
		private Permission checkInvitation() {
			Permission permission = checkLoggedOn();
			if (permission.isAllowed()) {
				String callerId = AppUserControl.this.getCallerId();
				if (callerId != null && callerId.length() != 0) {
					return allowed;
				}
				permission = noCallerId;
			}
			return permission;
		}

		/**
		 * Requires login, local access from the engine and a known SIM country, where -1 means
		 * unknown. After that the roaming state decides: no mobile network or no valid operator is
		 * denied, and roaming or any other state is allowed.
		 */
		private Permission checkLocalAccess() {
			Permission permission = checkLoggedOn();
			if (permission.isAllowed()) {
				if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
					return notAllowed;
				}
				if (AppUserControl.this.networkInfo.getSimCountryId() == -1) {
					return noPhoneCountry;
				}
				switch (AppUserControl.this.networkInfo.getRoamingState()) {
					case roaming:
						permission = allowed;
						break;
					case no_mobile_network:
						return noMobileNetwork;
					case no_valid_Operator:
						return noValidOperator;
					default:
						return allowed;
				}
			}
			return permission;
		}

		/**
		 * loginPending wins over every state. Unlisted states, such as Unknown, become
		 * temporarilyNotAuthorised when credentials are stored and shouldProvideCredentials
		 * otherwise.
		 */
		private Permission checkLoggedOn() {
			if (loginPending) {
				return shouldLogin;
			}
			switch (AppUserControl.this.userState) {
				case LoggedOnFailed:
					return shouldProvideCredentials;
				case Disconnected:
				case LoggingOn:
				case Connected:
					return temporarilyNotAuthorised;
				case NoInternet:
					return noInternet;
				case LoggedOff:
					return shouldLogin;
				case LoggedOn:
					return allowed;
				default:
					if (hasCredentials()) {
						return temporarilyNotAuthorised;
					}
					return shouldProvideCredentials;
			}
		}

		/**
		 * Allowed only while not logged on and not in the middle of a login. LoggedOn asks the
		 * user to log out first.
		 */
		private Permission checkForgotPassword() {
			switch (AppUserControl.this.userState) {
				case LoggedOnFailed:
				case NoInternet:
				case LoggedOff:
					return allowed;
				case LoggedOn:
					return shouldLogout;
				default:
					return notYetLoggedOut;
			}
		}

		/**
		 * Like the forgot-password check, except that NoInternet is denied with the no-internet
		 * reason.
		 */
		private Permission checkLogIn() {
			switch (AppUserControl.this.userState) {
				case LoggedOnFailed:
				case LoggedOff:
					return allowed;
				case NoInternet:
					return noInternet;
				case LoggedOn:
					return shouldLogout;
				default:
					return notYetLoggedOut;
			}
		}

		/**
		 * Requires LoggedOn and engine feature 6. Both failures give the same notAllowed result.
		 */
		private Permission checkMobileTopUp() {
			if (AppUserControl.this.userState == IUserAccount.UserState.LoggedOn && UserAccount.getInstance().IsFeatureEnabled(6)) {
				return allowed;
			}
			return notAllowed;
		}

		private Permission checkSmsAllowed() {
			DebugLog.enter();
			try {
				if (Sms.getInstance().IsSmsAllowed()) {
					DebugLog.d(this, "Allowed");
					return allowed;
				}
				DebugLog.d(this, "Not Allowed");
				return notAllowed;
			} finally {
				DebugLog.leave();
			}
		}

		/**
		 * SMS permission is checked first and login second. The identity comparison works because
		 * allowed is a single shared instance.
		 */
		private Permission checkSendMessage() {
			CLock.getInstance().myLock();
			DebugLog.enter();
			Permission permission;
			try {
				permission = checkSmsAllowed();
				if (permission == allowed) {
					DebugLog.d(this, "Allowed");
					permission = checkLoggedOn();
				}
			} finally {
				DebugLog.leave();
				CLock.getInstance().myUnlock();
			}
			return permission;
		}

		/**
		 * A login denial is returned unchanged. Only a logged-on user is further checked against
		 * the engine's VoIP call permission.
		 */
		private Permission checkCallVoip() {
			Permission permission = checkLoggedOn();
			return permission.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed() ? notAllowed : permission;
		}

		private boolean hasCredentials() {
			IUserAccount.UserAccountInfo info = AppUserControl.this.getAccountInfo();
			if (info != null) {
				String sUserName = info.sUserName;
				if (sUserName != null && !sUserName.contentEquals("")) {
					String sPassword = info.sPassword;
					if (sPassword != null && !sPassword.contentEquals("")) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Gives the human-readable action name for the dialog. Unlisted actions fall back to the
		 * enum name.
		 */
		public String getDescription(AccountView.AccountAction action) {
			switch (action) {
				case BuyCredit:
					return descBuyCredit;
				case CallBack:
					return descCallBack;
				case CallVoip:
					return descCallVoip;
				case CreateUser:
					return descCreateUser;
				case ForgotPassword:
					return descForgotPassword;
				case LocalAccess:
					return descLocalAccess;
				case LogIn:
					return descLogIn;
				case LogOut:
					return descLogOut;
				case ManageCallerId:
					return descManageCallerId;
				case SendMessage:
					return descSendMessage;
				case ViewVOIPContacts:
					return descViewVoipContacts;
				case SendInvitations:
					return descInvitation;
				default:
					return action.toString();
			}
		}

		/**
		 * CreateUser shares the login rules, and ForgotUsername shares the forgot-password rules.
		 * Any action without a case is denied with the undefined reason.
		 */
		public Permission getPermission(AccountView.AccountAction action) {
			switch (action) {
				case BuyCredit:
				case LogOut:
				case ManageCallerId:
				case ViewVOIPContacts:
					return checkLoggedOn();
				case CallBack:
					return checkCallBack();
				case CallVoip:
					return checkCallVoip();
				case CreateUser:
				case LogIn:
					return checkLogIn();
				case ForgotPassword:
				case ForgotUsername:
					return checkForgotPassword();
				case LocalAccess:
					return checkLocalAccess();
				case SendMessage:
					return checkSendMessage();
				case SendInvitations:
					return checkInvitation();
				case MobileTopUp:
					return checkMobileTopUp();
				default:
					return undefined;
			}
		}

		/**
		 * Checks an action; when it is not allowed the reason is copied into info,
		 * or shown in a dialog when no info is given.
		 */
		public boolean checkPermissionResult(AccountView.AccountAction action, AccountView.RegistrationInfo info) {
			// For a denial, the dialog text formats token as the action, username as the reason
			// and password as the suggestion. The action part is used only when token is set, and
			// the suggestion is appended only when password is set.
			Permission permission = getPermission(action);
			if (!permission.isAllowed()) {
				if (info != null) {
					AccountView.RegistrationInfo denied = permission.info;
					info.username = denied.username;
					info.password = denied.password;
					info.token = denied.token;
				} else {
					String message;
					if (permission.info.token != null) {
						message = String.format(Locale.US,
								context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionDialogMessageAction),
								context.getResources().getString(solredor.Frynga.R.string.hello), permission.info.token, getDescription(action), permission.info.username);
					} else {
						message = String.format(Locale.US,
								context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionDialogMessageReason), getDescription(action),
								permission.info.username);
					}
					String fullMessage = permission.info.password != null
							? message + String.format(Locale.US,
							context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionDialogMessageSuggestion),
							permission.info.password) : message;
					AppUserControl.this.showDialog(context.getResources().getString(solredor.Frynga.R.string.AppUserControl_PermissionDialogTitle),
							fullMessage,
							new AccountView.TwoButtonDialog.DialogButton(context.getResources().getString(solredor.Frynga.R.string.Global_ButtonTextOk),
							null), null);
				}
				return false;
			}
			return true;
		}

		public void clearLoginPending() {
			loginPending = false;
		}

		public void setLoginPending() {
			loginPending = true;
		}

		/**
		 * Clears the pending login on LoggedOn, or on Connecting when credentials are stored.
		 * Other states leave it as it is.
		 */
		public void onUserStateChanged(IUserAccount.UserState state) {
			if (state == IUserAccount.UserState.LoggedOn) {
				loginPending = false;
			} else if (state == IUserAccount.UserState.Connecting && hasCredentials()) {
				loginPending = false;
			}
		}

		/**
		 * A null info means allowed. Every denial builds a RegistrationInfo from its action,
		 * reason and suggestion texts.
		 */
		private class Permission {
			AccountView.RegistrationInfo info;

			public Permission() {
				info = null;
			}

			public boolean isAllowed() {
				return info == null;
			}

			public Permission(String action, String reason, String suggestion) {
				info = new AccountView.RegistrationInfo(action, reason, suggestion);
			}
		}
	}

	/**
	 * Sends feedback through the engine and tracks the outcome. Each state change broadcasts an
	 * update and marks the state as not yet seen until setUserNotified. Answers count only while
	 * waiting and for the current request id.
	 */
	private class FeedbackSender implements AccountView.FeedbackFlow {
		private String fromDescription;
		private String feedbackText;
		private String emailAddress;
		private UserAccount.EIssueType issueType;
		private int requestId;
		private AccountView.FeedbackFlow.FeedbackState state;
		/**
		 * Both fields start as Idle, so a new sender reports itself as already notified.
		 */
		private AccountView.FeedbackFlow.FeedbackState notifiedState = state = AccountView.FeedbackFlow.FeedbackState.Idle;

		/**
		 * A refused send goes straight to Error. Otherwise it waits for onFeedbackOk or
		 * onFeedbackError.
		 */
		private void send() {
			int[] x = new int[1];
			if (UserAccount.getInstance().SendFeedBack(x, fromDescription, feedbackText, issueType, emailAddress) == 0) {
				requestId = x[0];
				setState(AccountView.FeedbackFlow.FeedbackState.WaitResponse);
			} else {
				setState(AccountView.FeedbackFlow.FeedbackState.Error);
			}
		}

		private void sendUpdate() {
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
			AppUserControl.this.context.sendBroadcast(intent);
		}

		private void setState(AccountView.FeedbackFlow.FeedbackState newState) {
			state = newState;
			notifiedState = null;
			sendUpdate();
		}

		@Override
		public void cancel() {
			if (state == AccountView.FeedbackFlow.FeedbackState.WaitResponse) {
				UserAccount.getInstance().CancelSendFeedback(requestId);
				setState(AccountView.FeedbackFlow.FeedbackState.Idle);
			}
		}

		@Override
		public void setUserNotified() {
			notifiedState = state;
		}

		@Override
		public boolean wasUserNotified() {
			return state == notifiedState;
		}

		@Override
		public AccountView.FeedbackFlow.FeedbackState getState() {
			return state;
		}

		public void onFeedbackOk(int iSystemReference) {
			if (state == AccountView.FeedbackFlow.FeedbackState.WaitResponse && requestId == iSystemReference) {
				setState(AccountView.FeedbackFlow.FeedbackState.Submitted);
			}
		}

		public void onFeedbackError(int iSystemReference, int resultCode) {
			if (state == AccountView.FeedbackFlow.FeedbackState.WaitResponse && requestId == iSystemReference) {
				setState(AccountView.FeedbackFlow.FeedbackState.Error);
			}
		}

		/**
		 * A send still in progress is cancelled at the engine first. The new submission then
		 * replaces it and gets its own id.
		 */
		public void submit(String fromDescription, String feedbackText, UserAccount.EIssueType issueType, String emailAddress) {
			this.fromDescription = fromDescription;
			this.feedbackText = feedbackText;
			this.emailAddress = emailAddress;
			this.issueType = issueType;
			if (state == AccountView.FeedbackFlow.FeedbackState.WaitResponse) {
				UserAccount.getInstance().CancelSendFeedback(requestId);
			}
			send();
		}
	}

	/**
	 * Login state machine used only for the SIP application type. User logon and logoff and the
	 * engine's user-state changes become events, each handled by the current state. Busy states
	 * postpone user events and replay them after the next final transition. After each event the
	 * UI draw state is recomputed and a UI_STATE broadcast is sent.
	 */
	public static class SipLoginStateMachine {
		UiDrawState uiState = new UiDrawState();
		private State state = State.loggedOff;
		private SipAccount pendingAccount = null;
		private PostponedEvent postponedEvent = null;
		private Context context;
		private AppUserControl control;

		SipLoginStateMachine(Context context, AppUserControl control) {
			this.context = context;
			this.control = control;
		}

		/**
		 * The account is held until the logged-off state handles userLogon. In any other state the
		 * event does nothing, except that a busy logged-off state postpones it.
		 */
		private void logon(String userName, String password, String providerName, String server, String proxy, int port) {
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.User, "New account: " + userName);
			DebugLog.d("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d",
					userName, "***", providerName, server, proxy, port);
			pendingAccount = new SipAccount(userName, password, providerName, server, proxy, port);
			onEvent(Event.userLogon);
		}

		private void logoff() {
			onEvent(Event.userLogoff);
		}

		/**
		 * Reads the stored SIP account, with nulls shown as empty strings. A stored password is
		 * masked as five spaces. The proxy is shown only when it differs from the registrar,
		 * compared case-insensitively, so registrar "a" with proxy "A" shows none. A proxy port of
		 * -1 is shown as 5060.
		 */
		private void calculateNewUiState() {
			Logger.debug("UserControl",
					"[AppUserControl::calculateNewUIState] mState: " + state + ", mUIDrawState: " + this.uiState);
			IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
			UserAccount.getInstance().GetSIPUserAccount(info);
			UiDrawState drawState = this.uiState;
			String proxyHost = "";
			drawState.statusText = "";
			String userName = info.sUserName;
			if (userName == null) {
				userName = "";
			}
			String sPassword = info.sPassword;
			String passwordMask;
			if (sPassword == null || sPassword.compareTo("") == 0) {
				passwordMask = "";
			} else {
				passwordMask = "     ";
			}
			String providerName = info.SIPProviderName;
			if (providerName == null) {
				providerName = "";
			}
			String registrarHost = info.RegistrarHost;
			if (registrarHost == null) {
				registrarHost = "";
			}
			String proxy = info.ProxyHost;
			if (proxy == null) {
				proxy = "";
			}
			if (registrarHost.compareToIgnoreCase(proxy) != 0) {
				proxyHost = proxy;
			}
			int port = info.ProxyPort;
			if (port == -1) {
				port = 5060;
			}
			switch (state) {
				case loggedOff:
					uiState.userName = userName;
					uiState.password = passwordMask;
					uiState.providerName = providerName;
					uiState.registrarHost = registrarHost;
					uiState.proxyHost = proxyHost;
					uiState.proxyPort = port;
					uiState.screen = ScreenMode.LoginScreen;
					break;
				case loggedOffBusy:
					uiState.userName = userName;
					uiState.password = passwordMask;
					uiState.providerName = providerName;
					uiState.registrarHost = registrarHost;
					uiState.proxyHost = proxyHost;
					uiState.proxyPort = port;
					uiState.screen = ScreenMode.LoginScreen;
					uiState.statusText = control.getUserState().toUserFriendlyString();
					break;
				case loggingOn:
					uiState.userName = userName;
					uiState.password = passwordMask;
					uiState.providerName = providerName;
					uiState.registrarHost = registrarHost;
					uiState.proxyHost = proxyHost;
					uiState.proxyPort = port;
					uiState.screen = ScreenMode.LoginScreen;
					uiState.statusText = control.getUserState().toUserFriendlyString();
					break;
				// Logged on only switches the screen, and the account fields keep their last
				// values.
				case loggedOn:
					uiState.screen = ScreenMode.FullApp;
					break;
				case loggedOnBusy:
					uiState.screen = ScreenMode.NotifyingInFullApp;
					uiState.statusText = control.getUserState().toUserFriendlyString();
					break;
				case loggingOff:
					uiState.userName = userName;
					uiState.password = passwordMask;
					uiState.providerName = providerName;
					uiState.registrarHost = registrarHost;
					uiState.proxyHost = proxyHost;
					uiState.proxyPort = port;
					uiState.screen = ScreenMode.LoginScreen;
					uiState.statusText = control.getUserState().toUserFriendlyString();
					break;
				default:
					break;
			}
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
			context.sendBroadcast(intent);
		}

		/**
		 * Handles events while logged off. Engine final states set the matching state, and
		 * userLogon either reuses the stored account or saves a new one, which starts the login.
		 */
		void handleLoggedOff(Event event) {
			uiState.inputEnabled = false;
			switch (event) {
				case vccbFinalStateTransitionLoggedOn:
					setState(State.loggedOn);
					break;
				case vccbFinalStateTransitionLoggedOff:
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionLogonFailed:
					uiState.inputEnabled = true;
					uiState.errorText = "The given username or password was incorrect";
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionNoInternet:
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbNonFinalStateTransition:
					uiState.inputEnabled = true;
					setState(State.loggedOffBusy);
					break;
				case userLogon: {
					// A masked password means the stored account is reused
					if (pendingAccount.password.compareTo("     ") == 0) {
						setState(State.loggingOn);
						if (UserAccount.getInstance().StartLogin(pendingAccount.userName) != 0) {
							uiState.inputEnabled = true;
							setState(State.loggedOff);
							uiState.errorText = "Invalid account settings";
						}
						break;
					}
					// The state is set before the engine call, so a failure can move straight back
					// to loggedOff with an error text.
					setState(State.loggingOn);
					SipAccount account = pendingAccount;
					String server = account.server;
					if (server == null) {
						server = "";
					}
					String proxy = account.proxy;
					// The registrar is the proxy when one is given and the server otherwise. The
					// server is sent as the proxy host, and both use the same port.
					String registrar = proxy != null && !proxy.contentEquals("") ? pendingAccount.proxy : server;
					UserAccount instance = UserAccount.getInstance();
					SipAccount current = pendingAccount;
					String userName = current.userName == null ? "" : current.userName;
					String password = current.password == null ? "" : current.password;
					String providerName = current.providerName == null ? "" : current.providerName;
					int port = current.port;
					if (instance.SetSIPUserAccount(userName, password, providerName, registrar, port, server, port) != 0) {
						uiState.inputEnabled = true;
						setState(State.loggedOff);
						uiState.errorText = "Invalid account settings";
					}
					break;
				}
				case userLogoff:
					uiState.inputEnabled = true;
					UserAccount.getInstance().LogOff();
					setState(State.loggedOff);
					break;
				default:
					break;
			}
		}

		/**
		 * Logon is postponed while busy. Each final transition switches state and then replays the
		 * postponed event in the new state.
		 */
		void handleLoggedOffBusy(Event event) {
			uiState.inputEnabled = false;
			switch (event) {
				case vccbFinalStateTransitionLoggedOn: {
					setState(State.loggedOn);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbFinalStateTransitionLoggedOff: {
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbFinalStateTransitionLogonFailed: {
					uiState.errorText = "The given username or password was incorrect";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbFinalStateTransitionNoInternet: {
					uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbNonFinalStateTransition:
					uiState.inputEnabled = true;
					setState(State.loggedOffBusy);
					break;
				case userLogon:
					postponedEvent = new PostponedEvent(event);
					uiState.inputEnabled = false;
					uiState.inputEnabled = true;
					setState(State.loggedOffBusy);
					break;
				default:
					break;
			}
		}

		/**
		 * Logoff moves to loggingOff before calling the engine. Every engine final state except
		 * LoggedOn requires a new login.
		 */
		void handleLoggedOn(Event event) {
			uiState.inputEnabled = false;
			switch (event) {
				case vccbFinalStateTransitionLoggedOn:
					setState(State.loggedOn);
					break;
				case vccbFinalStateTransitionLoggedOff:
					uiState.loginRequired = true;
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionLogonFailed:
					uiState.loginRequired = true;
					uiState.errorText = "The given username or password was incorrect";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionNoInternet:
					uiState.loginRequired = true;
					uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbNonFinalStateTransition:
					setState(State.loggedOnBusy);
					break;
				case userLogoff:
					setState(State.loggingOff);
					UserAccount.getInstance().LogOff();
					break;
				default:
					break;
			}
		}

		/**
		 * Logoff is postponed while busy and replayed after the next final transition.
		 */
		void handleLoggedOnBusy(Event event) {
			uiState.inputEnabled = false;
			switch (event) {
				case vccbFinalStateTransitionLoggedOn: {
					setState(State.loggedOn);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbFinalStateTransitionLoggedOff: {
					uiState.loginRequired = true;
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbFinalStateTransitionLogonFailed: {
					uiState.loginRequired = true;
					uiState.errorText = "The given username or password was incorrect";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbFinalStateTransitionNoInternet: {
					uiState.loginRequired = true;
					uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					PostponedEvent postponed = postponedEvent;
					if (postponed != null) {
						onEvent(postponed.getEvent());
						postponedEvent = null;
					}
					break;
				}
				case vccbNonFinalStateTransition:
					setState(State.loggedOnBusy);
					break;
				case userLogoff:
					postponedEvent = new PostponedEvent(event);
					setState(State.loggedOnBusy);
					break;
				default:
					break;
			}
		}

		/**
		 * The engine settles the logoff. User events are ignored in this state.
		 */
		void handleLoggingOff(Event event) {
			uiState.inputEnabled = false;
			switch (event) {
				case vccbFinalStateTransitionLoggedOn:
					setState(State.loggedOn);
					break;
				case vccbFinalStateTransitionLoggedOff:
					uiState.loginRequired = true;
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionLogonFailed:
					uiState.loginRequired = true;
					uiState.errorText = "The given username or password was incorrect";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionNoInternet:
					uiState.loginRequired = true;
					uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbNonFinalStateTransition:
					uiState.loginRequired = true;
					setState(State.loggingOff);
					break;
				default:
					break;
			}
		}

		/**
		 * Logon is settled by the engine's final state. A user logoff or a repeated logon is
		 * ignored in this state.
		 */
		void handleLoggingOn(Event event) {
			uiState.inputEnabled = false;
			switch (event) {
				case vccbFinalStateTransitionLoggedOn:
					setState(State.loggedOn);
					break;
				case vccbFinalStateTransitionLoggedOff:
					uiState.loginRequired = true;
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionLogonFailed:
					uiState.loginRequired = true;
					uiState.errorText = "The given username or password was incorrect";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbFinalStateTransitionNoInternet:
					uiState.loginRequired = true;
					uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
					uiState.inputEnabled = true;
					setState(State.loggedOff);
					break;
				case vccbNonFinalStateTransition:
					setState(State.loggingOn);
					break;
				default:
					break;
			}
		}

		/**
		 * Broadcasts only on a real change. onEvent then broadcasts again after recomputing the
		 * draw state.
		 */
		void setState(State newState) {
			DebugLog.d(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", state.toString(),
					newState.toString());
			if (state != newState) {
				state = newState;
				Intent intent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
				context.sendBroadcast(intent);
			}
		}

		/**
		 * Dispatches on the state held before the event. The handler may change it, and the draw
		 * state is always recomputed afterwards.
		 */
		void onEvent(Event event) {
			DebugLog.d(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString(),
					state.toString());
			switch (state) {
				case loggedOff:
					handleLoggedOff(event);
					break;
				case loggedOffBusy:
					handleLoggedOffBusy(event);
					break;
				case loggingOn:
					handleLoggingOn(event);
					break;
				case loggedOn:
					handleLoggedOn(event);
					break;
				case loggedOnBusy:
					handleLoggedOnBusy(event);
					break;
				case loggingOff:
					handleLoggingOff(event);
					break;
				default:
					break;
			}
			calculateNewUiState();
		}

		/**
		 * Maps the engine user state to an event. Disconnected counts as a non-final transition,
		 * and any state without a case is ignored.
		 */
		void onUserStateChanged() {
			DebugLog.d(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", control.getUserState().toString());
			switch (control.getUserState()) {
				case LoggedOnFailed:
					onEvent(Event.vccbFinalStateTransitionLogonFailed);
					break;
				case Disconnected:
				case LoggingOn:
				case StartCalibrating:
				case ReadyCalibrating:
				case LogonRequest:
				case Connecting:
					onEvent(Event.vccbNonFinalStateTransition);
					break;
				case NoInternet:
					onEvent(Event.vccbFinalStateTransitionNoInternet);
					break;
				case LoggedOff:
					onEvent(Event.vccbFinalStateTransitionLoggedOff);
					break;
				case LoggedOn:
					onEvent(Event.vccbFinalStateTransitionLoggedOn);
					break;
				default:
					break;
			}
		}

		/**
		 * Fields the login screen draws. The defaults show the login screen with input enabled and
		 * port 5060.
		 */
		private class UiDrawState {
			public boolean loginRequired = true;
			public ScreenMode screen = ScreenMode.LoginScreen;
			public String statusText = "";
			public String errorText = "";
			public boolean inputEnabled = true;
			public String userName = "";
			public String password = "";
			public String providerName = "";
			public String registrarHost = "";
			public String proxyHost = "";
			public int proxyPort = 5060;
		}

		private enum State {
			loggedOff,
			loggedOffBusy,
			loggingOn,
			loggedOn,
			loggedOnBusy,
			loggingOff
		}

		private class SipAccount {
			public String userName;
			public String password;
			public String providerName;
			public String server;
			public String proxy;
			public int port;

			SipAccount(String userName, String password, String providerName, String server, String proxy, int port) {
				this.userName = userName;
				this.password = password;
				this.providerName = providerName;
				this.server = server;
				this.proxy = proxy;
				this.port = port;
			}
		}

		/**
		 * Holds one user event while a busy state waits. A newer postponed event replaces it.
		 */
		class PostponedEvent {
			private Event event;

			PostponedEvent(Event event) {
				this.event = event;
			}

			Event getEvent() {
				return event;
			}
		}

		public enum Event {
			vccbFinalStateTransitionLoggedOn,
			vccbFinalStateTransitionLoggedOff,
			vccbFinalStateTransitionLogonFailed,
			vccbFinalStateTransitionNoInternet,
			vccbNonFinalStateTransition,
			userLogon,
			userLogoff
		}
	}

	enum CreationEvent {
		disconnected,
		create_requested,
		create_failed,
		ask_validation,
		validation_requested,
		validation_ok,
		validation_wrong,
		validation_cancelled,
		request_new_validate_code,
		request_new_validate_code_result
	}

	/**
	 * Verification through a phone call. Cancel and start failure follow the base rules.
	 */
	private class NarratorVerificationRequest extends VerificationRequest {

		public NarratorVerificationRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.PhoneCall;
		}

		@Override
		public void cancel() {
			if (requestId != null) UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
			finishWithUnknown(false, false);
		}

		public void start(String number) {
			phoneNumber = number;
			int[] x = new int[1];
			if (UserAccount.getInstance().startNarratorVerificationRequest(x, number) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, number, VerificationResultCode.rcSystemError);
			}
		}
	}

	/**
	 * The SMS text and the engine's pattern may arrive in either order. A text that arrives before
	 * the result is kept and checked once handleResult supplies the pattern. A text that arrives
	 * after is used at once, but only if the request ended verified.
	 */
	private class SmsVerificationRequest extends VerificationRequest {
		private String pattern = null;
		private String pendingText = null;

		public SmsVerificationRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		/**
		 * The first match's group 1 is taken as the code. For example, a pattern (\d+) on "code
		 * 1234" gives "1234". A pattern without a group or with bad syntax only logs an error, and
		 * no code is sent.
		 */
		private void extractCode(String smsText) {
			String currentPattern = pattern;
			if (currentPattern != null) {
				String phoneVerificationCode = null;
				try {
					Matcher matcher = Pattern.compile(currentPattern).matcher(smsText);
					try {
						if (matcher.find()) {
							phoneVerificationCode = matcher.group(1);
						}
					} catch (IllegalStateException e) {
						Logger.error("Pattern matcher", e.toString());
					}
				} catch (Throwable e) {
					Logger.error("parseSmsText", e.toString());
				}
				if (phoneVerificationCode != null) {
					// Send validation request
					AppUserControl outer = AppUserControl.this;
					// Starting the validation goes through cancelPendingRequests, so whatever
					// verification is still pending, possibly this one, is cancelled and
					// verificationRequest is cleared.
					outer.startValidateVerification(phoneNumber, phoneVerificationCode, outer.verificationListener);
				}
			}
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Text;
		}

		@Override
		public void cancel() {
			if (requestId != null) UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
			finishWithUnknown(false, false);
		}

		public void start(String number) {
			phoneNumber = number;
			int[] x = new int[1];
			if (UserAccount.getInstance().startSmsVerificationRequest(x, number) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, number, VerificationResultCode.rcSystemError);
			}
		}

		public void handleResult(boolean isVerified, String number, VerificationResultCode code, String smsPattern) {
			pattern = smsPattern;
			String text = pendingText;
			if (text != null) {
				extractCode(text);
			}
			super.completeWith(isVerified, number, code);
		}

		/**
		 * A null text is ignored. Texts arriving before completion overwrite each other, and only
		 * the latest is checked.
		 */
		public void onSmsText(String smsText) {
			if (smsText != null) {
				if (isComplete()) {
					if (isVerified()) {
						extractCode(smsText);
					}
				} else {
					pendingText = smsText;
				}
			}
		}
	}

	/**
	 * The number is not known at start. It comes from the engine's result, which is why
	 * getPhoneNumber returns autoVerifyNumber.
	 */
	private class AutoVerificationRequest extends VerificationRequest {

		public AutoVerificationRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.AutoVerify;
		}

		@Override
		public String getPhoneNumber() {
			return autoVerifyNumber;
		}

		@Override
		public void cancel() {
			if (requestId != null) UserAccount.getInstance().cancelAutoVerificationRequest(requestId);
			finishWithUnknown(false, false);
		}

		public void start() {
			int[] x = new int[1];
			if (UserAccount.getInstance().startAutoVerificationRequest(x) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, "", VerificationResultCode.rcSystemError);
			}
		}

		public void handleResult(boolean bSuccess, VerificationResultCode code, String number) {
			autoVerifyNumber = number;
			super.completeWith(bSuccess, "", code);
		}
	}

	private class CancelAutoVerificationRequest extends VerificationRequest {

		public CancelAutoVerificationRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		/**
		 * With an id held, only the engine is told and the request stays incomplete. Without one,
		 * it finishes as rcUnknown.
		 */
		@Override
		public void cancel() {
			if (requestId != null) {
				UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestId);
			} else {
				finishWithUnknown(false, false);
			}
		}

		public void start(String number) {
			int[] x = new int[1];
			autoVerifyNumber = number;
			if (UserAccount.getInstance().startCancelAutoVerificationRequest(x, number) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, "", VerificationResultCode.rcSystemError);
			}
		}

		public void handleResult(boolean bSuccess, VerificationResultCode code) {
			autoVerifyNumber = "";
			super.completeWith(bSuccess, "", code);
		}
	}

	/**
	 * Verifies a number after a call ends. The outcome is stored in preferences, and on success or
	 * already-verified the number is added as a Mobile entry.
	 */
	private class CallEndVerificationRequest extends VerificationRequest {

		public CallEndVerificationRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		/**
		 * commit writes synchronously, so readers of these preferences see the result before the
		 * phone list update and the listener call.
		 */
		private void storeResult(boolean success, VerificationResultCode code, String number) {
			Logger.debug("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + number);
			SharedPreferences.Editor ed = AppUserControl.this.context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
			ed.putBoolean("Available", true);
			ed.putBoolean("Success", success);
			ed.putInt("ResultCode", code.getValue());
			ed.putString("AutoVerifyNumber", number);
			UserAccount.PhoneNumberType type = UserAccount.PhoneNumberType.Mobile;
			ed.putInt("PhoneType", type.getId());
			int resId = AppUserControl.this.context.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + code.toString(),
					"string", AppUserControl.this.context.getPackageName());
			String sMessage = ErrorServerInfo.getInstance().GetMediumText(AppUserControl.this.context.getResources().getString(resId));
			String sTitle = ErrorServerInfo.getInstance().GetHeader(AppUserControl.this.context.getResources().getString(solredor.Frynga.R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
			ed.putString("Alert", sMessage);
			ed.putString("Title", sTitle);
			ed.commit();

			if ((code == VerificationResultCode.rcSuccess) ||
				(code == VerificationResultCode.rcAlreadyVerified)) {
				AppUserControl.this.addPhoneNumber(type, number);
			}
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		@Override
		public String getPhoneNumber() {
			return autoVerifyNumber;
		}

		@Override
		public void cancel() {
			if (requestId != null) {
				UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestId);
			} else {
				finishWithUnknown(false, false);
			}
		}

		public void start(String number) {
			int[] x = new int[1];
			if (UserAccount.getInstance().startCallEndAutoVerificationRequest(x, number) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, number, VerificationResultCode.rcSystemError);
			}
		}

		public void handleResult(boolean success, VerificationResultCode code, String number) {
			autoVerifyNumber = number;
			storeResult(success, code, number);
			super.completeWith(success, number, code);
		}
	}

	private class AllowedVerificationTypesRequest extends VerificationRequest {

		public AllowedVerificationTypesRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		/**
		 * Writes one boolean per known type, keyed by the type name, and skips unknown types. Keys
		 * not in this answer keep their old values. Afterwards a change broadcast is sent.
		 */
		private void storeResult(int iAllowedTypesCount, VerificationType[] iAllowedTypesArray) {
			Logger.debug("APPUSERCTRL", "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + iAllowedTypesCount);
			SharedPreferences.Editor ed = AppUserControl.this.context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
			for (int i = 0; i < iAllowedTypesCount; i++) {
				VerificationType.VerifyType t = VerificationType.VerifyType.parse(iAllowedTypesArray[i].eVerificationType);
				if (t != VerificationType.VerifyType.tpUnknown) {
					ed.putBoolean(t.toString(), iAllowedTypesArray[i].bAllowed);
				}
			}
			ed.commit();
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED");
			AppUserControl.this.context.sendBroadcast(intent);
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		@Override
		public void cancel() {
			if (requestId != null) {
				UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestId);
			} else {
				finishWithUnknown(false, false);
			}
		}

		public void start(String number) {
			int[] x = new int[1];
			phoneNumber = number;
			if (UserAccount.getInstance().startGetAllowedVerificationTypesRequest(x, number) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, number, VerificationResultCode.rcSystemError);
			}
		}

		/**
		 * Always completes as a success, since the engine's failure callback for this kind never
		 * reaches here.
		 */
		public void handleResult(int iAllowedTypesCount, VerificationType[] iAllowedTypesArray) {
			storeResult(iAllowedTypesCount, iAllowedTypesArray);
			super.completeWith(true, "", VerificationResultCode.rcSuccess);
		}
	}

	private class AnonymousCallerIdRequest extends VerificationRequest {

		public AnonymousCallerIdRequest(AccountView.VerificationListener listener) {
			super(listener);
		}

		/**
		 * The stored flag persists across runs. It is rewritten on every login, when this request
		 * is started.
		 */
		private void storeResult(boolean bAnonymousCallerIdAllowed) {
			Logger.debug("APPUSERCTRL", "[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: " + (bAnonymousCallerIdAllowed ? "YES" : "NO"));
			SharedPreferences.Editor ed = AppUserControl.this.context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit();
			ed.putBoolean("Allowed", bAnonymousCallerIdAllowed);
			ed.commit();
		}

		@Override
		public VerificationMethod getMethod() {
			return VerificationMethod.Unspecified;
		}

		@Override
		public void cancel() {
			if (requestId != null) {
				UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestId);
			} else {
				finishWithUnknown(false, false);
			}
		}

		public void start() {
			int[] x = new int[1];
			if (UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(x) == 0) {
				requestId = x[0];
			} else {
				finish(false, false, "", VerificationResultCode.rcSystemError);
			}
		}

		public void handleResult(boolean bAnonymousCallerIdAllowed) {
			storeResult(bAnonymousCallerIdAllowed);
			super.completeWith(true, "", VerificationResultCode.rcSuccess);
		}
	}
}
