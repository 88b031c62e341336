/*
 * Shows the information screen after an app update and then sends the user on to the main screen.
 * The activity acts as both router and view for a presenter it creates in initContent. start makes
 * the presenter call sendPageLog. A tap on the next or close button goes through onNextClicked,
 * which logs the tap with the current backup settings and then calls navigateToMain. The layout
 * and the page log depend on the feature variant.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenViewTracker;
import app.backup2.GlobalConfig;
import app.core.BaseActivity;
import app.variant.FeatureVariant;

import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;

public class UpdateInfoActivity extends BaseActivity implements UpdateInfoRouter, UpdateInfoView {

    private AnalyticsLogger pageLogger;
    private ScreenViewTracker screenLogger;
    private UpdateInfoPresenter presenter;
    private Button nextButton;
    private Button closeButton;
    private ImageView newFeatureImage;
    private RelativeLayout updateContainer;

    /**
     * The standard and fallback branches are the same. The multi-select variant hides the next
     * button and the feature image, shows the update container and wires only the close button.
     * The listeners read the presenter field only when clicked, so they can be set before
     * initContent creates the presenter.
     */
    private void setupButtons() {
        if (FeatureVariant.isStandard()) {
            updateContainer.setVisibility(View.GONE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onNextClicked();
                }
            });

        } else if (FeatureVariant.isMultiSelect()) {
            nextButton.setVisibility(View.GONE);
            newFeatureImage.setVisibility(View.GONE);
            updateContainer.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onNextClicked();
                }
            });
        } else {
            updateContainer.setVisibility(View.GONE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.onNextClicked();
                }
            });
        }
    }

    @Override
    public void navigateToMain() {
        // Resets the stored update-info version code to UNSET and the
        // first-launch-since-version-up flag to false before leaving.
        GlobalConfig globalConfig = GlobalConfig.peekInstance();
        globalConfig.setUpdateInfoVersionCode(GlobalConfig.UNSET);
        globalConfig.setFirstLaunchSinceVersionUp(false);

        // Applies defaults only if regular backup is off: it is turned on with vcf and image
        // included and video excluded, and an existing setting is left unchanged. The presenter
        // logs the tap first, so the logged settings map shows the values from before these
        // defaults.
        if (!globalConfig.isRegularBackupSetting()) {
            globalConfig.setRegularBackupSetting(true);
            globalConfig.setRegularBackupTarget("vcf", true);
            globalConfig.setRegularBackupTarget("image", true);
            globalConfig.setRegularBackupTarget("video", false);
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void setPresenter(UpdateInfoPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void logNextTap() {
        pageLogger.logClick("start", "btn");
        pageLogger.logEventWithData("inf_v2verup",
                UpdateInfoLogs.buildSettingsMap(GlobalConfig.peekInstance()));
    }

    @Override
    public void sendPageLog() {
        pageLogger.generateEICookie();
        if (FeatureVariant.isStandard()) {
            pageLogger.logViewListWithStatus(UpdateInfoLogs.buildNextButtonLog());
        } else if (FeatureVariant.isMultiSelect()) {
            // The multi-select variant logs its view list through a separate logger with its own
            // page data. generateEICookie above still runs on the page logger.
            final AnalyticsLogger updateTargetPage =
                    new AnalyticsLogger(this, AnalyticsLogger.PageData.UPDATE_INFO_MULTI_SELECT);
            updateTargetPage.logViewListWithStatus(UpdateInfoLogs.buildNextButtonLog());
        } else {
            pageLogger.logViewListWithStatus(UpdateInfoLogs.buildNextButtonLog());
        }
        screenLogger.sendScreenEnd();
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_update_info);
        pageLogger = new AnalyticsLogger(this, AnalyticsLogger.PageData.UPDATE_INFO);
        screenLogger = new ScreenViewTracker("setting-setup-upgrade");

        nextButton = findViewById(R.id.btn_next);
        closeButton = findViewById(R.id.btn_close);
        newFeatureImage = findViewById(R.id.img_new_feature);
        updateContainer = findViewById(R.id.layout_update_info_container);
        setupButtons();

        // The presenter is assigned here directly rather than through setPresenter, and start
        // triggers sendPageLog on this activity.
        presenter = new UpdateInfoPresenterImpl(this, this);
        presenter.start();
    }
}
