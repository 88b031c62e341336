/*
 * Settings section for app information rows, such as share, terms, license and the policy pages,
 * plus an app version row. setup fills the version, attaches this class as the click listener of
 * every row and logs the module impression. Each click is routed by view id to an action method.
 * Each action logs its "othinfo" link first and then opens either a web page, the share sheet or
 * the license screen.
 */
package jp.co.weltalin.android.ybackup.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsLogger;
import app.core.BaseListener;
import app.core.BasePresenter;
import app.core.PresenterView;
import app.prefs.IntentUtils;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.license.LicenseActivity;

public class AppInfoSection implements PresenterView, BaseListener, View.OnClickListener {

    private final Context context;
    private final AnalyticsLogger tracker;
    private final LinearLayout container;
    /**
     * The rows that react to clicks. The version row is not in this list, because it only displays
     * text.
     */
    private final int[] itemIds = new int[] {
            R.id.item_share,
            R.id.item_app_tos,
            R.id.item_app_license,
            R.id.item_app_privacy_policy,
            R.id.item_app_privacy_center,
            R.id.item_app_acquisition,
            R.id.item_app_guidelines,
            R.id.item_app_service_guidelines,
            R.id.item_app_specified_commercial_transaction_law
    };

    /**
     * Every later view lookup is made inside this container, so the rows must be children of the
     * view with id resId under root.
     */
    public AppInfoSection(Context context, View root, int resId, AnalyticsLogger tracker) {
        this.context = context;
        container = root.findViewById(resId);
        this.tracker = tracker;
    }

    /**
     * Sends a plain-text share intent through the given context. It is logged before the intent
     * starts, so the click is recorded even if no app handles it.
     */
    public void shareApp() {
        logLink("othinfo", "share", "0");

        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.txt_app_share));
        context.startActivity(intent);
    }

    public void openCommercialTransactionLaw() {
        logLink("othinfo", "tokusho", "0");
        IntentUtils.viewUri(
                context, Uri.parse("https://storage.example/info/android/tokusho/?content_only=1"));
    }

    public void openTerms() {
        logLink("othinfo", "rule", "0");
        IntentUtils.viewUri(
                context, Uri.parse("https://www.company.example/ja/company/terms/"));
    }

    /**
     * If the package cannot be found, the stack trace is printed and the row shows an empty
     * version string.
     */
    public void showAppVersion() {
        View appVersionItem = container.findViewById(R.id.item_app_version);
        TextView titleView = appVersionItem.findViewById(R.id.item_title);
        TextView paramView = appVersionItem.findViewById(R.id.item_param);


        String versionName = "";

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        titleView.setText(context.getString(R.string.item_title_settings_app_version));
        paramView.setText(versionName);
    }

    /**
     * Must run before the rows react to clicks. A row id that is missing from the container makes
     * findViewById return null, and setOnClickListener then throws.
     */
    public void setup() {
        showAppVersion();
        for (int id : itemIds) {
            container.findViewById(id).setOnClickListener(this);
        }
        logPageView();
    }

    /**
     * Each action calls this with module "othinfo" and value "0". The parameter names are the same
     * link names listed in SettingsLogs.buildOtherInfoLog.
     */
    public void logLink(String module, String parameter, String value) {
        tracker.logClickWithPos(module, parameter, value);
    }

    public void openAcquisition() {
        logLink(
                "othinfo",
                "acq",
                "0");
        IntentUtils.viewUri(context,
                Uri.parse("https://privacy.company.example/ja/acquisition/#backup"));
    }

    public void openGuidelines() {
        logLink(
                "othinfo",
                "gid",
                "0");
        IntentUtils.viewUri(context,
                Uri.parse("https://www.company.example/ja/company/terms/#anc2"));
    }

    @Override
    public void sendPageLog() {

    }

    /**
     * The rows have no presenter: each click is handled here, so nothing is kept.
     */
    @Override
    public void setPresenter(BasePresenter presenter) {

    }

    /**
     * Logs the impression of the whole "othinfo" module with all nine link names at once,
     * separately from the per-click logs.
     */
    public void logPageView() {
        tracker.logViewModule(SettingsLogs.buildOtherInfoLog());
    }

    /**
     * Unlike the other rows, the license opens an in-app activity instead of a URI.
     */
    public void openLicense() {
        logLink("othinfo", "cr", "0");
        Intent intent = new Intent(context, LicenseActivity.class);
        context.startActivity(intent);
    }

    public void openPrivacyCenter() {
        logLink(
                "othinfo",
                "pvcyctr",
                "0");
        IntentUtils.viewUri(context,
                Uri.parse("https://privacy.company.example/ja/"));
    }

    /**
     * Each id maps to one action. A view whose id is not in itemIds falls through and does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.item_share) {
            shareApp();
        } else if (id == R.id.item_app_tos) {
            openTerms();
        } else if (id == R.id.item_app_license) {
            openLicense();
        } else if (id == R.id.item_app_privacy_policy) {
            openPrivacyPolicy();
        } else if (id == R.id.item_app_privacy_center) {
            openPrivacyCenter();
        } else if (id == R.id.item_app_acquisition) {
            openAcquisition();
        } else if (id == R.id.item_app_guidelines) {
            openGuidelines();
        } else if (id == R.id.item_app_service_guidelines) {
            openServiceGuidelines();
        } else if (id == R.id.item_app_specified_commercial_transaction_law) {
            openCommercialTransactionLaw();
        }
    }

    public void openPrivacyPolicy() {
        logLink(
                "othinfo",
                "pvcyplc",
                "0");
        IntentUtils.viewUri(context,
                Uri.parse("https://www.company.example/ja/company/privacypolicy/"));
    }

    public void openServiceGuidelines() {
        logLink("othinfo", "sgid", "0");
        IntentUtils.viewUri(
                context, Uri.parse("https://storage.example/info/guideline/?content_only=1"));
    }
}
