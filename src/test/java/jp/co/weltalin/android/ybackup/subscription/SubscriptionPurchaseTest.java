package jp.co.weltalin.android.ybackup.subscription;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;

import app.backup2.GlobalConfig;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.start.StandInBackupApplication;
import jp.co.weltalin.android.ybackup.support.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase screen as settings' "add storage" opens it. Without the Play Store the billing library answers unpaid
 * (its set-up fails), and the screen shows its billing error instead of a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPurchaseTest {

    @Test
    public void purchaseAndRestoreShowTheBillingErrorWhenTheStoreIsUnavailable() {
        Application app = RuntimeEnvironment.getApplication();
        Login.logIn();
        pastSetUp();
        // setup() runs through resume, where the billing set-up answer arrives.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionActivity.Companion.createDefaultIntent(app)).setup().get();
        Login.idle();
        // The default intent shows the add-storage title.
        assertEquals(app.getString(R.string.item_title_settings_link_add_storage_vol),
                ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        // the library's set-up answer
        assertErrorShown(app);

        // Clears the opening dialog, so the next check needs one shown by the click.
        ShadowDialog.reset();
        screen.findViewById(R.id.button_subscription_purchase).performClick();
        Login.idle();
        assertErrorShown(app);

        // Cleared again, so the restore button must show its own error dialog.
        ShadowDialog.reset();
        screen.findViewById(R.id.btn_subscription_query_purchase).performClick();
        Login.idle();
        assertErrorShown(app);

        // Link clicks start activities and show no dialog, so no reset comes before them.
        screen.findViewById(R.id.link_text_law).performClick();
        assertEquals("https://storage.example/info/android/tokusho/?content_only=1",
                shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.link_text_overseas_use).performClick();
        assertEquals("https://support.example/overseas-use/s/article/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * A paid purchase, as the store would hand it over (set by the test alone), goes to the storage service with its
     * signature; the stand-in finds no such receipt, and the screen says the purchase could not be confirmed.
     */
    @Test
    public void purchaseGoesToTheStorageServiceWhichCannotConfirmIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Login.logIn();
        pastSetUp();
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionActivity.Companion.createDefaultIntent(app)).setup().get();
        Login.idle();
        SubscriptionPurchaseFragment fragment = (SubscriptionPurchaseFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.subscription_container);
        // Cleared, so the wait below can only end on a dialog that the purchase causes.
        ShadowDialog.reset();

        // A Purchase built from its JSON and a signature string; productId is the app's own
        // subscription product.
        fragment.onPurchaseCompleted(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\""
                + SubscriptionProducts.ProductIdsCompanion.getSubscriptionProductId() + "\",\"purchaseToken\":\"token\","
                + "\"purchaseState\":1,\"autoRenewing\":true,\"acknowledged\":false}", "signature"));

        Login.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && app.getString(R.string.subscription_purchase_acknowledge_failed_message).equals(message()));
        // Each logged request starts with its method and path.
        assertTrue(StandInBackupApplication.standIns.storage().requests().stream().anyMatch(r -> r.startsWith("POST /v1/purchase/android")));

        // its help button
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the started activity is read.
        Login.idle();
        assertEquals("https://support.example/apps/s/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** What the set-up screens leave behind, as settings/SettingsTopTest sets it. */
    private static void pastSetUp() {
        // The same four settings that Login.logInPastSetUp applies, set here after a plain logIn.
        GlobalConfig config = GlobalConfig.peekInstance();
        config.markPreviousVersionMigrated();
        config.setFirstLaunchSinceVersionUp(false);
        config.setTutorialShown(true);
        config.setConfirmRestoreVcf(false);
        // Notification permission, as the cancel tests grant it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void assertErrorShown(Application app) {
        // The latest dialog must exist and be showing, with the billing error text as its message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.subscription_purchase_billing_error_message), message());
    }

    private static String message() {
        // Returns null when the latest dialog has no android.R.id.message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
