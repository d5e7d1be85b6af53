/*
 * Stand-in for Google Pay's client (see Wallet): billing that is not available here, so it
 * reports that it is not ready to pay.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    PaymentsClient() {
    }

    /**
     * The request is ignored here, unlike the real client.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(Boolean.FALSE);
    }
}
