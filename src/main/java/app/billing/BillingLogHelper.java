/*
 * Builds zzjz and zzkd values through their builders, then casts each zzf() result to the built
 * type.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zzjx;
import com.google.android.gms.internal.play_billing.zzjz;
import com.google.android.gms.internal.play_billing.zzkb;
import com.google.android.gms.internal.play_billing.zzkd;
import com.google.android.gms.internal.play_billing.zzke;
import com.google.android.gms.internal.play_billing.zzki;

public final class BillingLogHelper {

    /**
     * Passes the BillingResult's response code, its debug message and eventType to a zzke builder.
     * It attaches that builder and status to a zzjx builder and returns the built zzjz.
     */
    public static zzjz buildBillingEvent(int eventType, int status, com.android.billingclient.api.BillingResult billingResult) {

        zzjx eventBuilder = zzjz.zzc();
        zzke resultBuilder = zzki.zzc();
        resultBuilder.zzn(billingResult.getResponseCode());
        resultBuilder.zzm(billingResult.getDebugMessage());
        resultBuilder.zzo(eventType);
        eventBuilder.zza(resultBuilder);
        eventBuilder.zzn(status);
        return (zzjz) eventBuilder.zzf();
    }

    /**
     * Passes only the response code to a zzkb builder.
     */
    public static zzkd buildResponseEvent(int responseCode) {
        zzkb responseBuilder = zzkd.zzc();
        responseBuilder.zzn(responseCode);
        return (zzkd) responseBuilder.zzf();
    }
}
