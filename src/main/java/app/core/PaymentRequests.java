package app.core;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

/**
 * Builds the payments client and the Google Pay API request objects.
 */
abstract public class PaymentRequests{

    /**
     * Uses the production environment, so requests charge real cards.
     */
    public static PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                                                     .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                                     .build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    private static JSONArray allowedAuthMethods() {
        return new JSONArray(PaymentConstants.allowedAuthMethods);
    }


    /**
     * An array of the payment card networks supported by the app.
     */
    private static JSONArray allowedCardNetworks() {
        return new JSONArray(PaymentConstants.allowedCardNetworks);
    }

    /**
     * Identifies the gateway and the gateway merchant identifier.
     *
     * @return Payment data tokenization for the CARD payment method.
     * @throws JSONException if the params cannot be converted into a JSONObject.
     */
    private static JSONObject tokenizationSpecification(String gateway, String gatewayMerchantId) throws JSONException {
        // The gateway values come from the caller, not from
        // PaymentConstants.tokenizationParameters.
        JSONObject params = new JSONObject().put("gateway", gateway).put("gatewayMerchantId",gatewayMerchantId);
        return new JSONObject()
                       .put("type", "PAYMENT_GATEWAY")
                       .put("parameters", params);
    }

    /**
     * Describes the app's support for the CARD payment method.
     *
     * @return A CARD PaymentMethod object describing accepted cards.
     * @throws JSONException if the object cannot be constructed.
     */
    private static JSONObject baseCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", allowedAuthMethods());
        parameters.put("allowedCardNetworks", allowedCardNetworks());

        parameters.put("billingAddressRequired", true);

        JSONObject billingAddressParameters = new JSONObject();
        billingAddressParameters.put("format", "FULL");

        parameters.put("billingAddressParameters", billingAddressParameters);

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }


    /**
     * Creates a Google Pay API base request object with properties used in {@link
     * #isReadyToPayRequest()} and {@link #paymentDataRequest}.
     *
     * @throws JSONException if the params cannot be converted into a JSONObject.
     */
    private static JSONObject baseRequest() throws JSONException {
        return new JSONObject()
                       .put("apiVersion", 2)
                       .put("apiVersionMinor", 0);
    }


    /**
     * The CARD payment method together with its tokenization specification.
     *
     * @throws JSONException if the params cannot be converted into a JSONObject.
     */
    private static JSONObject cardPaymentMethod(String gateway, String gatewayMerchantId) throws JSONException {
        JSONObject cardPaymentMethod = baseCardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", tokenizationSpecification(gateway, gatewayMerchantId));

        return cardPaymentMethod;
    }

    /**
     * An object describing accepted forms of payment, used to determine readiness to pay.
     *
     * @return The JSONObject representation of the IsReadyToPayRequest, or null if it cannot be built.
     */
    public static JSONObject isReadyToPayRequest() {
        // The readiness check uses the base card method without a tokenization specification,
        // because only the payment data request needs one.
        try {
            JSONObject isReadyToPayRequest = baseRequest();
            isReadyToPayRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(baseCardPaymentMethod()));

            return isReadyToPayRequest;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A description of the transaction to be charged.
     *
     * @param price Total monetary value to be charged.
     * @return TransactionInfo to represent the selected transaction.
     * @throws JSONException if TransactionInfo cannot be constructed into a JSONObject.
     */
    private static JSONObject transactionInfo(String price, String currencyCode) throws JSONException {

        // The numeric country code of the account is mapped to an ISO alpha-2 code. A null result
        // throws NullPointerException at toUpperCase, and that is not caught as a JSONException.
        int countryCodeNum = UserAccount.getInstance().GetCurrentCountryCode();
        String countryAlpha2 = MobileApplication.instance.configStorage.toTwoCharCode(countryCodeNum);
        JSONObject transactionInfo = new JSONObject();

        // The price is passed as a string exactly as given; no formatting or checking is done
        // here.
        transactionInfo.put("totalPrice", price);
        transactionInfo.put("totalPriceStatus", "FINAL");
        // Uppercased with Locale.US so the result does not depend on the device locale.
        transactionInfo.put("countryCode", countryAlpha2.toUpperCase(Locale.US));
        transactionInfo.put("currencyCode", currencyCode);
        transactionInfo.put("checkoutOption", "COMPLETE_IMMEDIATE_PURCHASE");
        return transactionInfo;
    }

    /**
     * An object describing the information requested in a Google Pay payment sheet.
     *
     * @return The payment data request, or null if it cannot be built.
     */
    public static JSONObject paymentDataRequest(String price, String currencyCode,
                                                String gateway, String gatewayMerchantId) {
        // Any JSONException while building the request gives null, so callers must check for null
        // before using it.
        try {
            JSONObject paymentDataRequest = baseRequest();
            paymentDataRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(cardPaymentMethod(gateway, gatewayMerchantId)));
            paymentDataRequest.put("transactionInfo", transactionInfo(price, currencyCode));

            paymentDataRequest.put("shippingAddressRequired", false);

            return paymentDataRequest;
        } catch (JSONException e) {
            return null;
        }
    }
}
