/*
 * Hosts the setup tutorial as a non-swipeable pager and carries out the side effects its presenter
 * asks for. initContent builds the pages, the indicator and a TutorialPresenterImpl, and the
 * presenter then drives navigation through showPage. Each page change flows back through the pager
 * listener into presenter.onPageSelected, which keeps the presenter's index in step. Permission
 * prompts, the media permission screen and the battery screen report back through
 * onRequestPermissionsResult and the two launchers, and each forwards to the presenter. The return
 * from Wi-Fi settings is detected in onResume, and startBackup ends the flow, firing the optional
 * PendingIntent passed under EXTRA_DONE_INTENT.
 */
package jp.co.weltalin.android.ybackup.setup.tutorial;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsLogger;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import device.DeviceInfo;
import app.factory.ClientFactory;
import app.ui.pager.FragmentListPagerAdapter;
import tutorialevent.TutorialEvent;
import tutorialevent.TutorialEventListener;
import app.tutorial.BatteryOptimizationFragment;
import app.tutorial.MediaPermissionFragment;
import app.tutorial.NotificationPermissionFragment;
import app.tutorial.ScreenShownListener;
import app.tutorial.WifiBackupFragment;
import app.tutorial2.PageSelectAdapter;
import app.tutorial2.TutorialContent;
import app.tutorial2.TutorialIndicator;
import app.util.PendingIntentsKt;
import app.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;
import jp.co.weltalin.android.ybackup.setup.tutorial.widget.UnSwipeableViewPager;

public class TutorialPagerActivity extends BaseActivity implements TutorialView, TutorialEventListener {

    public static final String EXTRA_DONE_INTENT = TutorialPagerActivity.class.getPackage() + ".extra.DONE_INTENT";

    private TutorialPresenter presenter;
    private TutorialIndicator pageController;
    private TutorialContent pageTracker;
    private UnSwipeableViewPager pager;
    private PendingIntent doneIntent;

    private DeviceInfo permissionChecker;

    /**
     * Both launchers are field initializers, so they are registered before the activity starts, as
     * AndroidX requires.
     */
    private final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);
    private final ActivityResultLauncher<Intent> ignoreBatteryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBatteryResult);

    public TutorialPagerActivity() {
        super();
    }

    /**
     * The page callback and the posted runnable read the pager field, not viewPager, and that
     * field is assigned only after this method returns. The runnable runs later on the main
     * thread, by which time the field is set.
     */
    private UnSwipeableViewPager setupPager(List<Fragment> pages) {
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), pages);
        final UnSwipeableViewPager viewPager = (UnSwipeableViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // Each page change updates the presenter's index, lets a page implementing
        // ScreenShownListener react, and moves the content tracker to the same position.
        final PageSelectAdapter.PageSelectedCallback callback = new PageSelectAdapter.PageSelectedCallback() {
            @Override
            public void onPageSelected(int position) {
                if (presenter != null) {
                    presenter.onPageSelected(position);
                }

                Fragment currentFragment = adapter.getFragmentAt(pager, position);
                if (currentFragment != null && currentFragment instanceof ScreenShownListener) {
                    ((ScreenShownListener) currentFragment).onScreenShown(pager);
                }
                pageTracker.showPage(position);
            }
        };
        final ViewPager.OnPageChangeListener adapterListener = PageSelectAdapter.create(callback);
        viewPager.addOnPageChangeListener(adapterListener);

        // ViewPager does not call onPageSelected for the page it shows at start, so the first
        // selection is replayed once the posted runnable runs.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (pager != null) {
                    adapterListener.onPageSelected(pager.getCurrentItem());
                }
            }
        });

        return viewPager;
    }

    /**
     * The returned result is ignored; the presenter re-reads the live permission state instead.
     */
    private void onPermissionResult(ActivityResult result) {
        if (presenter != null) {
            presenter.checkMediaPermissions();
        }
    }

    /**
     * Passes on the code set by IgnoreBatteryOptimizationsActivity, which the presenter maps to
     * one of two battery events.
     */
    private void onBatteryResult(ActivityResult result) {
        if (presenter != null) {
            presenter.onBatteryOptimizationChosen(result.getResultCode());
        }
    }

    /**
     * The list order is the tutorial order, since the presenter moves by index plus or minus one.
     * The notification page exists only on API 33 and up, so the pages after it shift: the battery
     * page is index 2 on API 33+ and index 1 below.
     */
    private List<Fragment> createPages() {
        List<Fragment> pages = new ArrayList<>();
        pages.add(MediaPermissionFragment.newInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pages.add(NotificationPermissionFragment.newInstance());
        }
        pages.add(BatteryOptimizationFragment.newInstance());
        pages.add(WifiBackupFragment.newInstance());
        return pages;
    }

    @Override
    public void requestMediaPermissions() {
        // Request code 4 must match the media branch in TutorialPresenterImpl.onPermissionsResult.
        PermissionUtils.requestRequiredPermissionsNow(this, 4);
    }

    public void setPresenter(TutorialPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void openMediaPermissionScreen() {
        if (permissionChecker != null) {
            Intent intent = RequestPermissionActivity.createIntent(this, true, permissionChecker.getAllRequiredPermissions());
            permissionLauncher.launch(intent);
        }
    }

    @Override
    public void requestNotificationPermission() {
        if (permissionChecker != null) {
            String[] permissions = permissionChecker.getNotificationPermissions();
            if (permissions == null) {
                // パーミッション権限済のためそのまま成功
                dispatchEvent(TutorialEvent.POST_NOTIFICATIONS_PERMISSION_PERMITTED);
                return;
            }
            // Request code 6 must match the notification branch of the presenter's
            // onPermissionsResult.
            PermissionUtils.requestMissingPermissions(this, Arrays.<String>asList(permissions), 6);
        }
    }

    @Override
    public void dispatchEvent(TutorialEvent event) {
        if (presenter != null) {
            presenter.dispatchEvent(event);
        }
    }

    @Override
    public void showPage(final int index) {
        // The page moves only after 200 ms on the main looper, and the presenter's index changes
        // only when setCurrentItem fires onPageSelected, not when this method returns. Because of
        // this, the presenter constructor's showPage(0) can run before setPresenter.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pager != null) {
                    pager.setCurrentItem(index);
                }
            }
        }, 200L);
    }

    @Override
    public void openBatteryOptimizationScreen() {
        Intent intent = new Intent(this, IgnoreBatteryOptimizationsActivity.class);
        ignoreBatteryLauncher.launch(intent);
    }

    @Override
    public void startBackup() {
        if (doneIntent != null) {
            // チェック後実行のIntentが設定されていればそのまま実行
            PendingIntentsKt.send(doneIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // On any page but the first, Back steps one page back through the presenter; on the first
        // page, or before the pager or presenter exist, it closes the tutorial.
        if (pager != null && pager.getCurrentItem() != 0 && presenter != null) {
            presenter.goBack();
        } else {
            // 先頭ページでは閉じる
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the indicator from the pager it was attached to in initContent, before
        // teardown.
        if (pageController != null && pager != null) {
            pageController.removeListener(pager);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (presenter != null) {
            presenter.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores only the presenter's index; the pager's page is not moved here. getInt yields 0
     * when the key is missing.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (presenter != null && savedInstanceState != null) {
            int index = savedInstanceState.getInt("save_key_current_index_int");
            presenter.setCurrentIndex(index);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but the presenter acts only when its last event was
        // COMPLETE_GO_WIFI_SETTING, so returning from Wi-Fi settings starts the backup.
        if (presenter != null) {
            presenter.onWifiSettingsReturned();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null && outState != null) {
            outState.putInt("save_key_current_index_int", presenter.getCurrentIndex());
        }
    }

    @Override
    public void openWifiSettings() {
        // Started without a launcher; the return is noticed through onResume.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tutorial_pager);
        doneIntent = getIntent().getParcelableExtra(EXTRA_DONE_INTENT);

        // Built before the pager because the page-selected callback calls pageTracker.showPage.
        pageTracker = new TutorialContent(this);
        pageTracker.adjustSpacer();

        final List<Fragment> pages = createPages();
        // The indicator is sized to the page list, whose length depends on the API level.
        pageController = new TutorialIndicator(this, pages.size());

        this.pager = setupPager(pages);
        pageController.addListener(pager);

        // The activity keeps this client for building permission requests; the presenter gets a
        // separately created one below.
        this.permissionChecker = ClientFactory.createFidoClient(this);

        // The dialog event handler becomes the presenter's MainView and receives all its tracking
        // calls. It is configured with analytics pages and screen keys for the media,
        // notification, attention and complete steps.
        final TutorialPresenter tutorialPresenter = new TutorialPresenterImpl(
                this,
                ComponentFactory.createDialogEventHandler(
                        this,
                        AnalyticsLogger.PageData.TUTORIAL_PERMIT_MEDIA,
                        AnalyticsLogger.PageData.TUTORIAL_PERMIT_NOTIFICATION,
                        AnalyticsLogger.PageData.TUTORIAL_PERMIT_ATTENTION,
                        AnalyticsLogger.PageData.TUTORIAL_PERMIT_COMPLETE,
                        "setting-setup-media", "setting-setup-notification", "setting-setup-attention", "setting-setup-complete"
                ),
                ComponentFactory.createBoxFileHelper(this),
                ClientFactory.createFidoClient(this));
        setPresenter(tutorialPresenter);
    }
}
