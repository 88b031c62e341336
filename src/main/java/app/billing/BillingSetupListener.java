package app.billing;

import com.android.billingclient.api.d_2;

/**
 * Callers get the setup outcome, and a separate call if the service disconnects.
 */
public interface BillingSetupListener {
    void onBillingSetupFinished(d_2 billingResult);

    void onBillingServiceDisconnected();
}
