/*
 * Main screen that hosts bottom navigation with backup, backup-item and restore tabs. initContent
 * sets the layout, logs the tab-bar links, builds the navigation from the launch intent, logs a
 * wakeup event, may request media-location permission and then updates user info. handleIntent
 * does work only on its first call since the last onResume or onPause, because intentCount is
 * reset there. Listener callbacks log tab clicks, update the badge with the remaining count, show
 * or hide the navigation container, and a request-code-2 permission grant restarts a pending
 * backup.
 */
package jp.co.weltalin.android.ybackup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsLogger;
import app.backup2.GlobalConfig;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import core.UserInfoManager;
import app.factory.ClientFactory;

import jp.co.weltalin.android.customlog.CustomLogLinkModuleCreator;
import jp.co.weltalin.android.ybackup.backup.status.BackupStatusFragment;
import jp.co.weltalin.android.ybackup.navigation.BottomNavigationController;
import jp.co.weltalin.android.ybackup.restore.status.RestoreActivity;
import jp.co.weltalin.android.ybackup.restore.status.RestoreService;

import legacy.LegacyVersionChecker;

import navigation.NaviSection;

import device.DeviceInfo;

public class MainActivity extends BaseActivity implements BottomNavigationController.OnSectionChangedListener, BackupStatusFragment.RemainingListener, BottomNavigationController.VisibilityListener {

    /**
     * Key built from this class's package name; the extra's value must be a NaviSection name such
     * as BACKUP_TAB.
     */
    public static final String EXTRA_TAB_NAME = MainActivity.class.getPackage().getName() + ".extra.TAB_NAME";
    public static final String BACKUP_TAB = NaviSection.BACKUP.name();
    public static final String BACKUP_ITEM_TAB = NaviSection.BACKUP_ITEM.name();
    public static final String RESTORE_TAB = NaviSection.RESTORE.name();

    /**
     * Counts handleIntent calls since the last onResume or onPause; only a count of 1 lets a call
     * proceed.
     */
    private int intentCount = 0;
    private BottomNavigationController bottomNavigation;
    private FrameLayout navigationContainer;

    private AnalyticsLogger analyticsLogger;
    private GlobalConfig globalConfig;

    /**
     * Sections other than these three log no click.
     */
    private void logTabClick(@NonNull NaviSection tab) {
        if (tab == NaviSection.BACKUP) {
            analyticsLogger.logClick("tbbar", "bkup");
        } else if (tab == NaviSection.RESTORE) {
            analyticsLogger.logClick("tbbar", "rstr");
        } else if (tab == NaviSection.BACKUP_ITEM) {
            analyticsLogger.logClick("tbbar", "lst");
        }
    }

    private void setupTabLinks() {
        // Module name and link names match the labels used in logTabClick.
        CustomLogLinkModuleCreator linkModuleCreator = new CustomLogLinkModuleCreator("tbbar");
        linkModuleCreator.addLinks("bkup");
        linkModuleCreator.addLinks("rstr");
        linkModuleCreator.addLinks("lst");
        analyticsLogger.logViewModule(linkModuleCreator.get());
    }

    /**
     * The first recorded launch logs "ver2" when upgraded from version 2 and "first" otherwise,
     * then sets the flag so every later launch logs "normal".
     */
    private void logWakeupAppli() {
        if (!globalConfig.isFirstWakeupLogSent()) {
            if (LegacyVersionChecker.isUpgradedFromVer2()) {
                analyticsLogger.logEventWithValue("inf_wakeup_appli", "typ", "ver2");
            } else {
                analyticsLogger.logEventWithValue("inf_wakeup_appli", "typ", "first");
            }
            globalConfig.setFirstWakeupLogSent(true);
        } else {
            analyticsLogger.logEventWithValue("inf_wakeup_appli", "typ", "normal");
        }
    }

    private void handleIntent(Intent intent) {
        if (++intentCount > 1) {
            return;
        }

        // Built once per activity; later intents neither rebuild it nor change the selected tab,
        // and a missing extra selects BACKUP.
        if (bottomNavigation == null) {
            try {
                String defaultTab = intent.getStringExtra(EXTRA_TAB_NAME);
                if (defaultTab == null) {
                    defaultTab = NaviSection.BACKUP.name();
                }
                boolean isStorageFull = intent.getBooleanExtra("is_backup_impossible", false);
                // If construction throws, the exception is swallowed and bottomNavigation stays
                // null, so badge updates and the backup restart are skipped and the next handled
                // intent tries again.
                bottomNavigation = createBottomNavigation(isStorageFull);
                NaviSection section = NaviSection.valueOf(defaultTab);
                bottomNavigation.selectTab(section);
            } catch (BottomNavigationController.BottomNavigationControllerInitializingException ignored) {
            }
        }

        // Checked on every handled intent, even when the navigation already existed.
        if (RestoreService.isRestoreActive(getApplicationContext())) {
            startActivity(new Intent(this, RestoreActivity.class));
        }
    }

    private BottomNavigationController createBottomNavigation(boolean isStorageFull) throws BottomNavigationController.BottomNavigationControllerInitializingException {
        BottomNavigationController navigation = new BottomNavigationController(this, isStorageFull);
        navigation.setListener(this);
        return navigation;
    }

    /**
     * Any single granted entry counts as success. Example: results [DENIED, GRANTED] set isGranted
     * to true.
     */
    private void handlePermissionResult(String[] permissions, int[] grantedResults) {
        boolean isGranted = false;

        for (int i = 0; i < permissions.length; i++) {
            int result = grantedResults[i];
            if (result == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
                break;
            }
        }

        if (isGranted) {
            if (bottomNavigation != null) {
                // The backup fragment is found by the tag the controller derives from the section
                // name, and the backup restarts only if that fragment is currently attached.
                String tag = bottomNavigation.sectionKey(NaviSection.BACKUP.name());
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                // Restart backup.
                if (fragment != null && fragment instanceof BackupStatusFragment) {
                    ((BackupStatusFragment) fragment).startBackupAfterResult();
                }
            }
        }
    }

    @Override
    public void onRemainingChanged(int count) {
        if (bottomNavigation != null) {
            bottomNavigation.updateBadge(count);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting here and in onResume lets the next intent after returning to the screen be
        // handled again.
        intentCount = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 2 is handled; the media-location request in initContent uses code
            // 1, so its result takes no action here.
            case 2: {
                handlePermissionResult(permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        intentCount = 0;
    }

    @Override
    public void onSectionChanged(@NonNull NaviSection newTab) {
        logTabClick(newTab);
    }

    @Override
    public void show() {
        navigationContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        navigationContainer.setVisibility(View.GONE);
    }

    @Override
    protected void initContent(@Nullable Bundle savedInstanceState) {
        analyticsLogger = new AnalyticsLogger(this);
        globalConfig = GlobalConfig.peekInstance();
        setContentView(R.layout.activity_main);
        setupTabLinks();
        navigationContainer = findViewById(R.id.bottom_navigation_container);
        handleIntent(getIntent());
        logWakeupAppli();
        // Request ACCESS_MEDIA_LOCATION on API level 29 or later when storage permission is already held
        DeviceInfo i4DeviceInfo = ClientFactory.createFidoClient(this);
        // Requests media-location permission on API level 29 or later only when write storage is
        // already granted and media location is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && i4DeviceInfo.hasAllPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !i4DeviceInfo.hasAllPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
        }
        // Refreshes user info through the upload-summary use case each time the content is
        // initialized.
        UserInfoManager userInfoManager = new UserInfoManager(ComponentFactory.createUploadSummaryUseCase(this));
        userInfoManager.update();
    }
}
