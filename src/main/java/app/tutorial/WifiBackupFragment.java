/*
 * Final tutorial page that starts backup. On Wi-Fi it sends COMPLETE_START_BACKUP at once;
 * otherwise it shows a warning dialog targeting this fragment. The dialog's buttons come back
 * through onButtonClick, where positive still starts backup and negative leads to a Wi-Fi-settings
 * or settings-closed event, depending on whether a Wi-Fi settings activity resolves. Being shown
 * in the pager also marks the tutorial as shown in GlobalConfig.
 */
package app.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.backup2.GlobalConfig;
import app.dialog4.ConfirmDialogFragment;
import app.dialog4.DialogResultDispatcher;
import app.network.NetworkUtils;
import tutorialevent.TutorialEvent;
import tutorialevent.TutorialEventHandler;
import app.util.DisplayUtils;

import jp.co.weltalin.android.ybackup.R;

public class WifiBackupFragment extends Fragment implements DialogResultDispatcher.ButtonClickListener,
        ScreenShownListener {
    private TutorialEventHandler presenter;

    public static WifiBackupFragment newInstance() {
        return new WifiBackupFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        presenter = new TutorialEventHandler(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facilitate_wifi_backup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_start_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any non-Wi-Fi state, including no connection at all, goes to the warning dialog.
                if (NetworkUtils.isWifiConnected(getContext())) {
                    presenter.handle(TutorialEvent.COMPLETE_START_BACKUP);
                } else {
                    boolean isServiceAvailable = isWifiSettingsAvailable();
                    showWifiWarningDialog(isServiceAvailable);
                }
            }
        });

        // Screens under 590 dp tall get a 138 dp top margin and others get 206 dp; for example, a
        // 700 dp screen gets 206 dp.
        int heightDp = DisplayUtils.getScreenHeightDp(getContext()) < 590 ? 138 : 206;
        LinearLayout linearLayoutDataWifi = (LinearLayout) view.findViewById(R.id.linearLayout_data_wifi);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayoutDataWifi.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, DisplayUtils.dpToPx(getContext(), heightDp), layoutParams.rightMargin, layoutParams.bottomMargin);
        linearLayoutDataWifi.setLayoutParams(layoutParams);
    }

    /**
     * Returns true for the two handled buttons and false for any other button type. NEGATIVE
     * re-checks Wi-Fi settings availability at click time, which matches the label the dialog was
     * built with unless availability changed meanwhile.
     */
    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType button, Bundle dataBundle) {
        switch (button) {
            case POSITIVE:
                presenter.handle(TutorialEvent.COMPLETE_START_BACKUP);
                return true;
            case NEGATIVE:
                boolean isServiceAvailable = isWifiSettingsAvailable();
                TutorialEvent actionId = isServiceAvailable
                        ? TutorialEvent.COMPLETE_GO_WIFI_SETTING
                        : TutorialEvent.COMPLETE_WIFI_SETTING_CLOSED;
                presenter.handle(actionId);
                return true;
        }
        return false;
    }

    @Override
    public void onScreenShown(ViewPager viewPager) {
        presenter.handle(TutorialEvent.COMPLETE_SCREEN_SHOWED);
        // The result of peekInstance() is used directly, so GlobalConfig must already have an
        // instance when this page is shown.
        GlobalConfig.peekInstance().setTutorialShown(true);
    }

    /**
     * True when some activity resolves ACTION_WIFI_SETTINGS; the result picks both the dialog's
     * negative label and the negative-button event. It uses getActivity(), so it needs an attached
     * fragment.
     */
    private boolean isWifiSettingsAvailable() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        Context context = getActivity();
        PackageManager pm = context.getPackageManager();
        ActivityInfo comp = intent.resolveActivityInfo(pm, 0);
        if (comp != null) {
            return true;
        }
        return false;
    }

    private void showWifiWarningDialog(boolean isAvailableWifiSettings) {
        // getString and getParentFragmentManager need the fragment attached, so a detached
        // fragment shows nothing.
        if (!isAdded()) {
            return;
        }
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder()
                .setTitle(getString(R.string.tutorial_wifi_setting_warn_title))
                .setMessage(getString(R.string.tutorial_wifi_setting_warn_message))
                .setPositiveButton(getString(R.string.tutorial_wifi_setting_warn_positive))
                .setNegativeButton(isAvailableWifiSettings ? getString(R.string.tutorial_wifi_setting_warn_negative_go_to_setting) : getString(R.string.tutorial_wifi_setting_warn_negative_cannot_go_to_setting))
                .setCancelable(false);

        ConfirmDialogFragment dialogFragment = builder.build();
        // Links the dialog to this fragment with request code -1, and the tag lets the fragment
        // manager find it.
        dialogFragment.setTargetFragment(this, -1);
        dialogFragment.show(getParentFragmentManager(), "warn_backup_on_mobile_network");
    }

}
