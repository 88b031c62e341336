package app.billing;

import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public final class BillingLogHelper {

    /**
     * The two values read from billingResult and eventType go into a nested result message. That
     * message is attached to the event together with status.
     */
    public static zzfb buildBillingEvent(int eventType, int status, com.android.billingclient.api.d_2 billingResult) {

        zzfa eventBuilder = zzfb.zzu();
        zzfh resultBuilder = zzfj.zzu();
        resultBuilder.zzj(billingResult.b());
        resultBuilder.zzi(billingResult.a());
        resultBuilder.zzk(eventType);
        eventBuilder.zzi(resultBuilder);
        eventBuilder.zzj(status);
        return (zzfb) eventBuilder.zzc();
    }

    /**
     * Wraps a single response code in its own event message.
     */
    public static zzff buildResponseEvent(int responseCode) {
        zzfe responseBuilder = zzff.zzu();
        responseBuilder.zzi(responseCode);
        return (zzff) responseBuilder.zzc();
    }
}
