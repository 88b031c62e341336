/*
 * Callbacks for billing setup finishing with a BillingResult and for the billing service
 * disconnecting.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
