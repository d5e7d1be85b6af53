package screens;

import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentMethod;
import GarleLin.Payment.PaymentRedirectParameters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONObject;

import app.core.PaymentRequests;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import logging.Logger;
import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Buys credit with the payment method chosen in the buy-credit popup (argument "PaymentMethod").
 * The user picks one of the amounts the server allows for that method and sees what it costs.
 * For Google Pay the Google Pay client is first asked whether it can pay. The payment is started
 * at the engine, which may answer with a payment page; that page is shown here and ends on one of
 * the result addresses passed along.
 */
public class PaymentFragment extends BaseFragment {
    /**
     * Must stay lower case: handleResultUrl lower-cases the incoming address and then matches it
     * against this prefix.
     */
    private static final String RESULT_URL = "mobilevoip-payment://";

    private PaymentMethod method = PaymentMethod.eUnknown;
    private PaymentAllowedMethod allowedMethod = null;
    private final ArrayList<Long> amounts = new ArrayList<>();

    private Spinner amountSpinner;
    private Button payButton;
    private TextView costsView;
    private TextView statusView;
    private WebView webView;

    public PaymentFragment() {
        mTitle = "Credit";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_payment;
    }

    private String getCurrencyCode() {
        PaymentCurrency currency = getApp().paymentModule.getLabelPaymentCurrency();
        // Without a label currency the code is empty, so amount labels start with a space, as in "
        // 10.00".
        return currency != null ? currency.m_s3CharCode : "";
    }

    private long getSelectedAmount() {
        int position = amountSpinner.getSelectedItemPosition();
        // With nothing selected the spinner gives -1; any position out of range gives 0, which
        // pay() and the cost listener treat as no amount.
        return position >= 0 && position < amounts.size() ? amounts.get(position) : 0;
    }

    /**
     * Finds the server's entry for the chosen method and lists its credit amounts.
     */
    private void loadAmounts() {
        // Cleared before the search so that a method the server no longer offers leaves no stale
        // amounts and the pay button ends up disabled.
        allowedMethod = null;
        amounts.clear();

        ArrayList methods = getApp().paymentModule.getAllowedPaymentsMethods();
        if (methods != null) {
            for (Object item : methods) {
                PaymentAllowedMethod allowed = (PaymentAllowedMethod) item;
                // The first server entry for the method wins.
                if (allowed.m_ePaymentMethod == method.getId()) {
                    allowedMethod = allowed;
                    break;
                }
            }
        }

        ArrayList<String> labels = new ArrayList<>();
        if (allowedMethod != null && allowedMethod.m_lsCreditAmountInCents != null) {
            for (long cents : allowedMethod.m_lsCreditAmountInCents) {
                amounts.add(cents);
                // Locale.US keeps the dot as decimal separator; 1000 cents with code "USD" shows
                // "USD 10.00".
                labels.add(String.format(Locale.US, "%s %.2f", getCurrencyCode(), cents / 100.0));
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(adapter);
        payButton.setEnabled(!amounts.isEmpty());
        statusView.setText(amounts.isEmpty() ? getString(R.string.PaymentScreen_NoAmounts) : "");
    }

    private void pay() {
        long cents = getSelectedAmount();
        // Zero or negative amounts are ignored.
        if (cents <= 0)
            return;

        Logger.debug("PAYMENT", "[" + getClass().getName() + "] pay() -> method: " + method + ", amount: " + cents);
        // Stays disabled while the payment runs; showResult enables it again when there are
        // amounts.
        payButton.setEnabled(false);
        statusView.setText(getString(R.string.PaymentScreen_Busy));

        if (method == PaymentMethod.eGooglePay) {
            payWithGooglePay(cents);
        } else {
            startPayment(cents);
        }
    }

    /**
     * Starts the payment at the engine. The payment page reports its outcome by going to one of
     * the result addresses, which the web view catches.
     */
    private void startPayment(long cents) {
        // Each result address is RESULT_URL plus an outcome word, and handleResultUrl reads that
        // word back by prefix.
        PaymentRedirectParameters parameters = new PaymentRedirectParameters(
                webView.getSettings().getUserAgentString(),
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
                RESULT_URL + "success", RESULT_URL + "failed", RESULT_URL + "cancelled", RESULT_URL + "processing");
        Payment.getInstance().StartPayment(method.getId(), cents, parameters);
    }

    /**
     * Shows the outcome named by a result address and closes the payment page.
     */
    private boolean handleResultUrl(String url) {
        // Null or other addresses return false, so the web view loads them as usual; the match
        // ignores case.
        if (url == null || !url.toLowerCase(Locale.US).startsWith(RESULT_URL))
            return false;

        String result = url.substring(RESULT_URL.length()).toLowerCase(Locale.US);
        Logger.debug("PAYMENT", "[" + getClass().getName() + "] payment page result: " + result);
        webView.setVisibility(View.GONE);
        if (result.startsWith("success")) {
            showResult(getString(R.string.PaymentScreen_Done));
        } else if (result.startsWith("processing")) {
            showResult(getString(R.string.PaymentScreen_Processing));
        } else {
            showResult(getString(R.string.PaymentScreen_NotPaid));
        }
        return true;
    }

    /**
     * Asks the Google Pay client whether it can pay; only then is the payment started.
     */
    private void payWithGooglePay(final long cents) {
        final Activity activity = getBaseActivity();
        // The listener is tied to the activity, so Play services drops it if the activity stops
        // before the answer comes.
        final PaymentsClient client = PaymentRequests.createPaymentsClient(activity);
        JSONObject readyRequest = PaymentRequests.isReadyToPayRequest();
        // Without a request Google Pay is reported unavailable, and showResult enables the pay
        // button again.
        if (readyRequest == null) {
            showResult(getString(R.string.PaymentScreen_GooglePayNotAvailable));
            return;
        }

        client.isReadyToPay(IsReadyToPayRequest.fromJson(readyRequest.toString())).addOnCompleteListener(activity,
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // A failed task and a result that is not true both count as not ready.
                        boolean ready = task.isSuccessful() && Boolean.TRUE.equals(task.getResult());
                        Logger.debug("PAYMENT", "[" + getClass().getName() + "] Google Pay ready: " + ready);
                        if (!ready) {
                            showResult(getString(R.string.PaymentScreen_GooglePayNotAvailable));
                            return;
                        }

                        startPayment(cents);
                    }
                });
    }

    private void showResult(String text) {
        // statusView is null once the view is destroyed, so outcomes that arrive later are
        // dropped.
        if (statusView == null)
            return;
        statusView.setText(text);
        payButton.setEnabled(!amounts.isEmpty());
    }

    /**
     * Shows the payment page the engine sent, posting its parameters.
     */
    private void openRedirect() {
        String url = getApp().paymentModule.getPaymentRedirectURL();
        String postData = getApp().paymentModule.getPaymentRedirectPostData();
        Logger.debug("PAYMENT", "[" + getClass().getName() + "] openRedirect() -> url: " + url);
        // A missing or empty address is reported as a failed payment.
        if (url == null || url.isEmpty()) {
            showResult(getString(R.string.PaymentScreen_Failed));
            return;
        }
        statusView.setText("");
        webView.setVisibility(View.VISIBLE);
        // The post data is sent as UTF-8 bytes.
        webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        // Taps must not fall through to the screen below.
        view.setClickable(true);

        Bundle args = getArguments();
        if (args != null)
            method = PaymentMethod.parse(args.getInt("PaymentMethod", PaymentMethod.eUnknown.getId()));

        TextView methodView = (TextView) view.findViewById(R.id.payment_method);
        amountSpinner = (Spinner) view.findViewById(R.id.payment_amount);
        costsView = (TextView) view.findViewById(R.id.payment_costs);
        payButton = (Button) view.findViewById(R.id.payment_pay);
        statusView = (TextView) view.findViewById(R.id.payment_status);
        webView = (WebView) view.findViewById(R.id.payment_webview);

        methodView.setText(getMethodName());
        webView.getSettings().setJavaScriptEnabled(true);
        // Both overloads are overridden: the String one is called on older Android versions, the
        // WebResourceRequest one from API 24 on.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleResultUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleResultUrl(request.getUrl().toString());
            }
        });
        // Hidden until openRedirect shows a payment page.
        webView.setVisibility(View.GONE);

        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The old cost is cleared first; the PAYMENT_CALCULATED_COSTS broadcast fills in
                // the new one.
                costsView.setText("");
                long cents = getSelectedAmount();
                if (cents > 0)
                    Payment.getInstance().CalculateCosts(method.getId(), cents);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                costsView.setText("");
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        // Uses whatever methods the module already holds; the PAYMENT_METHODS_LOADED broadcast
        // loads them again later.
        loadAmounts();
        return view;
    }

    private String getMethodName() {
        switch (method) {
            case eGooglePay:
                return getString(R.string.PaymentScreen_GooglePay);
            case ePayPal:
                return getString(R.string.PaymentScreen_PayPal);
            case eiDEAL:
                return getString(R.string.PaymentScreen_iDeal);
            case eMisterCash:
                return getString(R.string.PaymentScreen_Bancontact);
            case eVisa:
                return getString(R.string.PaymentScreen_Visa);
            case eMastercard:
                return getString(R.string.PaymentScreen_Mastercard);
            default:
                return "";
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        // Sent by MainActivity when this screen is opened from the popup.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_LOADED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // Broadcasts can arrive before onCreateView has set the views.
                if (amountSpinner != null)
                    loadAmounts();
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // IncassoAmount is in cents, so 1210 is shown as 12.10; VatPercentage is passed as
                // a whole number.
                if (costsView != null)
                    costsView.setText(String.format(Locale.US, getString(R.string.PaymentScreen_Total), getCurrencyCode(),
                            intent.getLongExtra("IncassoAmount", 0) / 100.0, intent.getLongExtra("VatPercentage", 0)));
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                if (costsView != null)
                    costsView.setText("");
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                openRedirect();
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                showResult(String.format(Locale.US, getString(R.string.PaymentScreen_FailedCode), intent.getIntExtra("Error", 0)));
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // An error code of 0 means the payment succeeded.
                int error = intent.getIntExtra("Error", 0);
                if (error != 0) {
                    showResult(String.format(Locale.US, getString(R.string.PaymentScreen_FailedCode), error));
                } else {
                    showResult(getString(R.string.PaymentScreen_Done));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Nulling these lets late broadcasts and callbacks see that the view is gone.
        statusView = null;
        costsView = null;
        super.onDestroyView();
    }
}
