/*
 * Host screen for the settings fragment. On first creation it adds a SettingsTopFragment under a
 * fixed tag. After recreation it finds that fragment again and gives it a new presenter. An
 * optional intent extra names a section, and the fragment is scrolled there the next time the
 * window gains focus.
 */
package jp.co.weltalin.android.ybackup.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.backup.BackupManager;
import app.backup2.ServiceInfoPreference;
import app.core.BaseActivity;
import app.core.ComponentFactory;
import app.executor.Analytics;

import jp.co.weltalin.android.ybackup.R;

public class SettingsTopActivity extends BaseActivity {

    /**
     * Set only by readScrollPosition. It is cleared once the scroll has been handed to the
     * fragment, so the scroll runs at most once per launch.
     */
    private boolean scrollPending = false;
    private ScrollPosition scrollTarget;

    /**
     * The fragment is passed as both the settings view and the mobile-limit dialog view. Every
     * dependency is built from the application context, not the activity.
     */
    private BackupSettingsPresenterImpl createPresenter(BackupSettingsView view,
                                                        MobileLimitDialogView dialogView) {
        Analytics executor = ComponentFactory.getContextExecutor(getApplicationContext());
        return new BackupSettingsPresenterImpl(
                view,
                dialogView,
                ComponentFactory.createBoxFileQuery(getApplicationContext()),
                ComponentFactory.createBoxFileRequest(getApplicationContext()),
                ComponentFactory.createBoxFileLoader(getApplicationContext()),
                ComponentFactory.createPhotoFetcher(getApplicationContext()),
                ComponentFactory.createBoxFileHelper(getApplicationContext()),
                BackupManager.getDeviceFolderId(getApplicationContext()),
                ComponentFactory.createThumbnailLoader(getApplicationContext()),
                new ServiceInfoPreference(getApplicationContext()),
                ComponentFactory.createBoxFileCache(getApplicationContext()),
                ComponentFactory.createSharedFileLoader(getApplicationContext(), executor),
                ComponentFactory.createBoxAccountStore(getApplicationContext()),
                ComponentFactory.createFetchBoxFileTask(getApplicationContext(), executor),
                ComponentFactory.createUploadSummaryUseCase(getApplicationContext()),
                ComponentFactory.createBoxFileDownloader(getApplicationContext()));
    }

    /**
     * The extra must be the exact name of a ScrollPosition constant, such as
     * "SCROLL_POSITION_STORAGE". Any other non-null text makes valueOf throw
     * IllegalArgumentException.
     */
    private void readScrollPosition() {
        String position = getIntent().getStringExtra("key_scroll_position");
        if (position != null) {
            scrollPending = true;
            scrollTarget = ScrollPosition.valueOf(position);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The scroll is deferred until the window has focus. If the fragment is not found yet, the
        // flag stays set and the scroll is tried again on the next focus change.
        if (scrollPending) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS_FRAGMENT");
            if (fragment != null && fragment instanceof SettingsTopFragment) {
                ((SettingsTopFragment) fragment).scrollToSection(scrollTarget);
                scrollPending = false;
            }
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_top);
        readScrollPosition();

        // After recreation the FragmentManager has already restored the fragment under its tag, so
        // only a presenter is attached. Adding a new fragment here would put a second one into the
        // container.
        if (savedInstanceState != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS_FRAGMENT");
            if (fragment != null && fragment instanceof SettingsTopFragment) {
                SettingsTopFragment fragment1 = (SettingsTopFragment) fragment;
                fragment1.setPresenter(createPresenter(fragment1, fragment1));
            }
        } else {
            SettingsTopFragment fragment = SettingsTopFragment.newInstance();
            fragment.setPresenter(createPresenter(fragment, fragment));

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_menu_container, fragment, "TAG_SETTINGS_FRAGMENT")
                    .commit();
        }
    }

    /**
     * Each constant carries the id of the header view that scrollToSection receives as the target
     * of the scroll.
     */
    public enum ScrollPosition {
        SCROLL_POSITION_BACKUP_TARGET(R.id.text_settings_target_header),
        SCROLL_POSITION_AUTO_BACKUP(R.id.text_settings_auto_backup_header),
        SCROLL_POSITION_STORAGE(R.id.text_settings_storage_header);

        public final int headerResId;

        ScrollPosition(int headerViewId) {
            headerResId = headerViewId;
        }
    }
}
