/*
 * Each test logs the default user in past set-up and grants the notification permission. It then
 * builds SubscriptionActivity from the intent that newIntent makes out of three member flags. open
 * checks the toolbar title, so every test starts on the plan screen. header reads the text that
 * the tests compare with string resources. The last test calls the fragment's store callbacks
 * directly on one screen and runs the looper after each before reading the header, so the header
 * has to change from one state to the next.
 */
package jp.co.weltalin.android.ybackup.subscription;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.support.Login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plan screen as settings' plan row opens it: the state follows the member flags (the unpaid billing answer
 * leaves it as it is), and its button opens the store's subscriptions page.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionCancelTest {

    private Application app;

    @Before
    public void logInPastSetUp() {
        app = RuntimeEnvironment.getApplication();
        Login.logInPastSetUp();
        // Granted before any screen opens, so the screens see the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void planInUseOpensTheStoreAndKeepsItsStateWhenRecreated() {
        // Flags android=true, ios=false, unlimited=false give the plan-in-use header.
        ActivityController<SubscriptionActivity> controller = open(true, false, false);
        assertEquals(app.getString(R.string.subscription_cancel_top_word_using_plan), header(controller.get()));

        controller.get().findViewById(R.id.btn_subscription_cancel).performClick();
        // The button's started intent carries the store's subscriptions address as its data.
        assertEquals("https://play.google.com/store/account/subscriptions",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // recreate destroys and rebuilds the activity. After idle the header must match again, so
        // the state survives recreation.
        controller.recreate();
        Login.idle();
        assertEquals(app.getString(R.string.subscription_cancel_top_word_using_plan), header(controller.get()));
    }

    @Test
    public void aSecondPlanShowsTheDuplicateStates() {
        // (true, false, true) shows the duplicate-with-premium header; (true, true, false) shows
        // the duplicate-with-iOS-subscription header.
        assertEquals(app.getString(R.string.subscription_duplicate_with_premium), header(open(true, false, true).get()));
        assertEquals(app.getString(R.string.subscription_duplicate_with_ios_subscription), header(open(true, true, false).get()));
    }

    /** The store's answers that the unpaid library never gives, handed over by the test: no purchase, a lapsing one. */
    @Test
    public void storeAnswersShowSuspendedAndExpiringStates() {
        SubscriptionActivity screen = open(true, false, false).get();
        SubscriptionCancelFragment fragment = (SubscriptionCancelFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.subscription_container);

        // With no purchase found, the header turns to the suspended state.
        fragment.onNoPurchasesFound();
        Login.idle();
        assertEquals(app.getString(R.string.subscription_suspend_top_word_subscription_suspended), header(screen));

        // A pending purchase on the same screen replaces it with the expiration-approaching
        // header.
        fragment.onPurchasePending();
        Login.idle();
        assertEquals(app.getString(R.string.subscription_resume_top_word_expiration_date_approaching), header(screen));
    }

    /**
     * The arguments go to newIntent in order: android, ios, unlimited.
     */
    private ActivityController<SubscriptionActivity> open(boolean android, boolean ios, boolean unlimited) {
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionActivity.Companion.newIntent(app, android, ios, unlimited)).setup();
        // Runs posted work before the toolbar title is read.
        Login.idle();
        assertEquals(app.getString(R.string.item_title_settings_link_confirm_storage_plan),
                ((TextView) controller.get().findViewById(R.id.toolbar_title)).getText().toString());
        return controller;
    }

    private static String header(SubscriptionActivity screen) {
        // The header the tests compare is the text of item_header_text.
        return ((TextView) screen.findViewById(R.id.item_header_text)).getText().toString();
    }
}
