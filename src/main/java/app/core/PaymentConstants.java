package app.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Constants used when constructing Google Pay API request objects.
 */
 public abstract class PaymentConstants{

    /**
     * The card networks supported by the app.
     */
    public static final List allowedCardNetworks = Arrays.asList(
            "AMEX",
            "DISCOVER",
            "JCB",
            "MASTERCARD",
            "VISA");

    /**
     * The card authentication methods supported by the app.
     */
    public static final List allowedAuthMethods = Arrays.asList(
            "PAN_ONLY", "CRYPTOGRAM_3DS");

    /**
     * The allowed country codes in ISO 3166-1-alpha-2 format.
     */
    public static final List allowedCountryCodes = Arrays.asList(
            "US", "GB");

    /**
     * Parameters for the payment processor/gateway.
     */
    public static final HashMap tokenizationParameters = new HashMap() {{
        put("gateway", "example");
        put("gatewayMerchantId", "exampleGatewayMerchantId");
    }};

}
