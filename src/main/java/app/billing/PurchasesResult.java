package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PurchasesResult {

    /**
     * The result of the purchase query operation.
     */
    private final BillingResult billingResult;

    /**
     * The list of retrieved purchases.
     */
    private final List purchases;

    /**
     * Both values are stored as given, without null checks or copying, so the list reference is
     * shared with the caller.
     */
    public PurchasesResult(BillingResult billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final BillingResult getBillingResult() {
        return billingResult;
    }

    public final List getPurchases() {
        return purchases;
    }
}
