package app.billing;

import com.android.billingclient.api.d_2;

import java.util.List;

public final class PurchasesResult {

    /**
     * The result of the purchase query operation.
     */
    private final d_2 billingResult;

    /**
     * The list of retrieved purchases.
     */
    private final List purchases;

    /**
     * Both values are stored as given, without null checks or copying, so the list reference is
     * shared with the caller.
     */
    public PurchasesResult(d_2 billingResult, List purchases) {
        this.purchases = purchases;
        this.billingResult = billingResult;
    }

    public final d_2 getBillingResult() {
        return billingResult;
    }

    public final List getPurchases() {
        return purchases;
    }
}
