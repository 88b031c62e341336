package app.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface PurchasesResponseListener {

    /**
     * Receives the query outcome together with the purchases it returned.
     */
    void onQueryPurchasesResponse(d_2 billingResult, List<Purchase> list);
}
