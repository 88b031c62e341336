/*
 * Hosts one of two subscription screens, picked by the intent that started it: a plan-confirm
 * screen built from three user-type flags, or a purchase screen. The companion builds those
 * intents, and initContent reads them back to set the toolbar title and add the chosen fragment
 * under one fixed tag. The up button looks up that same tag, so a CancellableFragment is told
 * about the close before the activity finishes.
 */
package jp.co.weltalin.android.ybackup.subscription

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import jp.co.weltalin.android.ybackup.R

import billing.CancellableFragment
import app.core.BaseActivity

class SubscriptionActivity : BaseActivity() {
    companion object {
        /**
         * Opens the plan-confirm screen; the three flags are stored as extras and later passed
         * unchanged to SubscriptionCancelFragment in initContent.
         */
        fun newIntent(
            context: Context,
            isAndroidBackupUser: Boolean,
            isIosBackupUser: Boolean,
            isUnlimitedUser: Boolean
        ): Intent
            = buildIntent(context, true, isAndroidBackupUser, isIosBackupUser, isUnlimitedUser)

        /**
         * Opens the purchase screen; with the show-cancel flag false no extras are written at all,
         * so every read in initContent falls back to its false default.
         */
        fun createDefaultIntent(context: Context): Intent
            = buildIntent(context, false, false, false, false)

        private fun buildIntent(
            context: Context,
            isShowSubscriptionCancel: Boolean,
            isAndroidBackupUser: Boolean,
            isIosBackupUser: Boolean,
            isUnlimitedUser: Boolean
        ): Intent {
            val intent = Intent(context, SubscriptionActivity::class.java)
            // Extras are written only in the cancel case, and a missing
            // EXTRA_IS_SHOW_SUBSCRIPTION_CANCEL reads back as false, which selects
            // SubscriptionPurchaseFragment.
            if (isShowSubscriptionCancel) {
                intent.putExtra(EXTRA_IS_SHOW_SUBSCRIPTION_CANCEL, true)
                intent.putExtra(EXTRA_IS_ANDROID_BACKUP_USER, isAndroidBackupUser)
                intent.putExtra(EXTRA_IS_IOS_BACKUP_USER, isIosBackupUser)
                intent.putExtra(EXTRA_IS_UNLIMITED_USER, isUnlimitedUser)
            }
            return intent
        }

        private const val EXTRA_IS_SHOW_SUBSCRIPTION_CANCEL = "SubscriptionActivity.EXTRA_IS_SHOW_SUBSCRIPTION_CANCEL"
        private const val EXTRA_IS_ANDROID_BACKUP_USER = "EXTRA_IS_ANDROID_BACKUP_USER"
        private const val EXTRA_IS_IOS_BACKUP_USER = "EXTRA_IS_IOS_BACKUP_USER"
        private const val EXTRA_IS_UNLIMITED_USER = "EXTRA_IS_UNLIMITED_USER"

        /**
         * The transaction in initContent and the lookup in onOptionsItemSelected both use this
         * tag, so they must keep using the same value.
         */
        private const val TAG_SUBSCRIPTION_FRAGMENT = "tag_subscription_fragment"
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.Toolbar))
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The close hook runs before finish(); a fragment of any other type is simply closed
            // along with the activity.
            val subscriptionFragment = supportFragmentManager.findFragmentByTag(TAG_SUBSCRIPTION_FRAGMENT)
            if (subscriptionFragment is CancellableFragment) {
                subscriptionFragment.onCloseClicked()
            }
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_subscription)
        setupToolbar()

        // The fragment manager brings back the tagged fragment on recreation, so adding another
        // here would stack a second one; this early return also skips the toolbar title writes
        // below.
        if (savedInstanceState != null) {
            // savedInstanceStateがある場合は、ここでのフラグメント作成を省略する
            return
        }

        // Example: newIntent(ctx, true, false, false) gives a cancel fragment with the Android
        // flag set and the confirm-storage-plan title, while createDefaultIntent gives the
        // purchase fragment and the add-storage title.
        val fragment =
            if (intent.getBooleanExtra(EXTRA_IS_SHOW_SUBSCRIPTION_CANCEL, false)) {
                findViewById<TextView>(R.id.toolbar_title)!!.text = getString(R.string.item_title_settings_link_confirm_storage_plan)
                SubscriptionCancelFragment(
                    intent.getBooleanExtra(EXTRA_IS_ANDROID_BACKUP_USER, false),
                    intent.getBooleanExtra(EXTRA_IS_IOS_BACKUP_USER, false),
                    intent.getBooleanExtra(EXTRA_IS_UNLIMITED_USER, false)
                )
            } else {
                findViewById<TextView>(R.id.toolbar_title)!!.text = getString(R.string.item_title_settings_link_add_storage_vol)
                SubscriptionPurchaseFragment()
            }
        supportFragmentManager.beginTransaction()
            .add(R.id.subscription_container, fragment, TAG_SUBSCRIPTION_FRAGMENT)
            .replace(R.id.subscription_container, fragment)
            .commit()
    }
}
