/*
 * Runs the settings screen: it inflates the settings layout, wires click, touch and switch
 * listeners, and sends user choices to a BackupSettingsPresenter that must be handed in through
 * setPresenter before onCreateView runs. The presenter reports back through the BackupSettingsView
 * callbacks (the show and hide methods), which update the storage bar, plan, battery, notification
 * and account sections. Confirmation dialogs carry a request code and this fragment as target, and
 * their results return through onButtonClick or onActivityResult, which dispatch on that code. A
 * settingsChanged flag collects changes to backup targets, limit size or deleted data, and is sent
 * as a local broadcast from onPause once the hosting activity is finishing.
 */
package jp.co.weltalin.android.ybackup.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.Map;

import app.analytics.AnalyticsLogger;
import app.analytics.ScreenLogger;
import app.analytics.ScreenViewTracker;
import app.core.ComponentFactory;
import app.core.SupportUri;
import device.DeviceInfo;
import app.dialog4.ConfirmDialogFragment;
import app.dialog4.DialogResultDispatcher;
import app.ui.anim.AnimationHelper;
import app.ui.anim.FileSizeFormatter;
import app.factory.ClientFactory;
import text.ErrorConsumer;
import app.prefs.IntentUtils;
import jp.co.weltalin.android.ybackup.MainActivity;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.delete.DeleteBackupDataActivity;
import jp.co.weltalin.android.ybackup.serviceinfo.ServiceInfoActivity;
import jp.co.weltalin.android.ybackup.setup.login.AccountActionActivity;
import jp.co.weltalin.android.ybackup.setup.requestpermission.RequestPermissionActivity;
import jp.co.weltalin.android.ybackup.setup.tutorial.IgnoreBatteryOptimizationsActivity;
import jp.co.weltalin.android.ybackup.subscription.SubscriptionActivity;
import app.backup.settings.BackupPermissionHelper;
import app.reset.AppResetter;
import app.util.BrowserLauncher;
import app.util.PendingIntentsKt;
import app.util.ToolbarHolder;

/**
 * Serves as the presenter's view, the mobile-limit dialog's host and the listener for
 * confirm-dialog buttons. All three roles share the same presenter and logger fields.
 */
public class SettingsTopFragment extends Fragment implements BackupSettingsView, MobileLimitDialogView, DialogResultDispatcher.ButtonClickListener {
    /**
     * Request codes tie each dialog to its handler. REQUEST_LIMIT and REQUEST_LOG_OUT are read in
     * onActivityResult, and the other four in onButtonClick. The values must stay distinct because
     * both dispatchers compare plain integers.
     */
    private static final int REQUEST_LIMIT = 1;
    private static final int REQUEST_TRASH = 3;
    private static final int REQUEST_LOG_OUT = 8193;
    private static final int REQUEST_DECA = 16386;
    private static final int REQUEST_RESET = 16387;
    private static final int REQUEST_DELETE_YID = 20481;
    /**
     * Fragment-manager tags for the dialogs. TAG_LIMIT_DIALOG is looked up again after recreation,
     * and TAG_LOGIN_EXPIRED_ERROR_DIALOG is checked so that only one expired-login dialog is shown
     * at a time.
     */
    private static final String TAG_LIMIT_DIALOG = "TAG_MOBILE_LIMIT_DIALOG";
    private static final String TAG_RESET_EXCLUSION_DIALOG = "TAG_RESET_EXCLUSION_DIALOG";
    private static final String TAG_DELETE_CACHE_DIALOG = "TAG_DELETE_CACHE_DIALOG";
    private static final String TAG_YID_DELETE_CONFIRM_DIALOG = "TAG_YID_DELETE_CONFIRM_DIALOG";
    private static final String TAG_TRASH_BOX_DIALOG = "TAG_TRASH_BOX_DIALOG";
    private static final String TAG_LOGOUT_DIALOG = "TAG_LOGOUT_DIALOG";
    private static final String TAG_LOGIN_EXPIRED_ERROR_DIALOG = "TAG_LOGIN_EXPIRED_ERROR_DIALOG";

    private View rootView;
    /**
     * Becomes true when a backup-type switch really changes state, when the limit dialog reports a
     * size change, or when showDeleteDone runs while resumed. It is read only by
     * notifySettingsChangedIfNeeded.
     */
    private boolean settingsChanged = false;
    /**
     * Assigned only by setPresenter. onCreateView, onResume, onPause and every switch listener
     * dereference it, so it must be set before the fragment reaches those stages.
     */
    private BackupSettingsPresenter settingsController;
    private ScrollView scrollView;
    /**
     * The three plan flags stay false until showBackupOptions stores the presenter's values.
     * openSubscription passes them unchanged to the subscription screen.
     */
    private boolean planFlagFirst = false;
    private boolean planFlagSecond = false;
    private boolean planFlagThird = false;
    /**
     * Filled in the constructor, because the method references need this. Each consumer receives
     * the root view rather than the clicked view, as bindViewClicks shows.
     */
    private final Map<Integer, ErrorConsumer<View>> viewClickActions = new ArrayMap<>(4);
    /**
     * Built during field initialization. The anonymous consumers only call instance methods when a
     * click happens, so nothing runs against an unready fragment here.
     */
    private final Map<Integer, ErrorConsumer<Void>> premiumClickActions = createPremiumClickActions();
    private final Map<Integer, ErrorConsumer<Void>> menuClickActions = createMenuClickActions();
    /**
     * Keys are int pairs of {switch id, container id}, mapped to the backup type string the
     * presenter understands. Arrays compare by identity, so this map is only iterated, and values
     * are fetched with the same key instances.
     */
    private final Map<int[], String> switchTargets = createSwitchTargets();

    private AnalyticsLogger logger;
    private ScreenViewTracker pageTracker;
    private ScreenLogger viewTracker;
    /**
     * Makes logYidExpanded fire only on the first expansion of the account section for this
     * fragment instance.
     */
    private boolean yidExpanded;
    /**
     * The launchers are registered in field initializers, so registration happens during
     * construction, before the fragment is created, as registerForActivityResult requires. Each
     * one routes its result to its own handler below.
     */
    private final ActivityResultLauncher<Intent> notificationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onNotificationSettingsResult);
    private final ActivityResultLauncher<Intent> deleteBackupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onStorageResult);
    private final ActivityResultLauncher<Intent> batteryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBatteryOptimizationResult);
    private final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);

    /**
     * Registers the four account-section click actions. bindViewClicks attaches them in
     * onCreateView.
     */
    public SettingsTopFragment() {
        viewClickActions.put(R.id.item_yid, this::onYidExpandClicked);
        viewClickActions.put(R.id.item_yid_logout, this::onLogoutClicked);
        viewClickActions.put(R.id.item_yid_login_with_another_account, this::onLoginWithAnotherAccount);
        viewClickActions.put(R.id.item_yid_delete, this::onYidDeleteClicked);
    }

    private void onLogoutClicked(View view) {
        showLogoutDialog();
    }

    /**
     * Skipped while the fragment is detached or being removed. The dialog targets this fragment
     * with REQUEST_LIMIT, so its outcome arrives in onActivityResult. The presenter and logger are
     * injected before show, and restoreMobileLimitDialog repeats that injection for a dialog the
     * fragment manager recreated.
     */
    private void showMobileLimitDialog() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        MobileLimitDialogFragment dialogFragment = SettingsDialogs.createConfirmDialog(this, REQUEST_LIMIT);
        dialogFragment.setPresenter(createMobileLimitPresenter(dialogFragment, getContext()));
        dialogFragment.setListener(logger);
        dialogFragment.show(getParentFragmentManager(), TAG_LIMIT_DIALOG);
    }

    /**
     * Delegates the app-info part of the menu to AppInfoSection, which gets the same logger.
     */
    private void initSettingsMenu(final View parent) {
        Context context = requireContext();
        AppInfoSection infoSection = new AppInfoSection(context, parent, R.id.view_settings_menu_parent, logger);
        infoSection.setup();
    }

    /**
     * Shown only while resumed. A positive answer comes back as REQUEST_RESET and calls
     * deleteAllData on the presenter.
     */
    private void showResetExclusionDialog() {
        if (!isResumed()) {
            return;
        }
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setTitle(getString(R.string.dialog_title_settings_reset_exclusion));
        builder.setMessage(getString(R.string.dialog_text_settings_reset_exclusion));
        builder.setPositiveButton(getString(R.string.dialog_positive_button_reset_exclusion));
        builder.setNegativeButton(getString(R.string.cancel));
        builder.setCancelable(true);
        builder.setTargetFragment2(this, REQUEST_RESET);
        builder.build().show(getParentFragmentManager(), TAG_RESET_EXCLUSION_DIALOG);
        logger.logViewModule(SettingsLogs.buildResetExclDialogLog());
    }

    private void onLoginWithAnotherAccount(View view) {
        launchYidLogin();
    }

    /**
     * Snackbar.make accepts a custom duration in milliseconds, here two seconds. The background
     * and text colours are set on the snackbar's own view before it is shown.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, 2000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.navy_opaque_90));

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        snackbar.show();
    }

    /**
     * Draws the storage bar as a weighted LinearLayout. The weight sum is totalSize, and the used
     * and other segments get their byte counts as weights, so their widths are proportional. For
     * example, total 10 GB, used 1 GB and other 2 GB give segments of 10% and 20%, and the
     * remaining 70% stays empty. The method returns early if the view is gone, because
     * showStorageInfo calls it after a delay.
     */
    private void updateStorageBar(long usedSize, long otherSize, long totalSize, boolean unlimited, boolean animated) {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        View parent = getView();
        LinearLayout container = parent.findViewById(R.id.item_settings_storage_bar_container);
        LinearLayout used = parent.findViewById(R.id.item_settings_storage_bar_used);
        LinearLayout other = parent.findViewById(R.id.item_settings_storage_bar_other);
        TextView infinite = parent.findViewById(R.id.text_settings_storage_unlimited_bar);
        TextView backupLabel = parent.findViewById(R.id.text_settings_storage_backup_data);
        TextView otherLabel = parent.findViewById(R.id.text_settings_storage_other_data);

        // An unlimited plan has no meaningful proportion, so the bar and both legend labels are
        // hidden and only the unlimited text is shown.
        if (unlimited) {
            container.setVisibility(View.GONE);
            infinite.setVisibility(View.VISIBLE);
            backupLabel.setVisibility(View.GONE);
            otherLabel.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            container.setWeightSum(totalSize);
            // Animated updates grow each segment from zero. The non-animated path jumps straight
            // to the final weight.
            if (animated) {
                animateBarWeight(used, 0f, usedSize);
                animateBarWeight(other, 0f, otherSize);
            } else {
                setBarWeight(used, 0f, usedSize);
                setBarWeight(other, 0f, otherSize);
            }
            infinite.setVisibility(View.GONE);
            backupLabel.setVisibility(View.VISIBLE);
            otherLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The auto-backup limit row logs and then opens the mobile-limit dialog. The battery row opens
     * the same battery screen as the header bound in bindIgnoringBatteryHeader, but logs under a
     * different label.
     */
    private void bindAutoBackupClicks(View parent) {
        parent.findViewById(R.id.view_auto_backup_limit).setOnClickListener(v -> {
            logAutoBackupLimitClicked();
            showMobileLimitDialog();
        });
        parent.findViewById(R.id.view_settings_ignoring_battery).setOnClickListener(v -> {
            logBatteryMenuClicked();
            openIgnoreBatterySettings();
        });
    }

    /**
     * Sets the storage row's title and value. The title switches between the unlimited and backup
     * wording, and the value text comes from buildStorageText.
     */
    private void updateStorageTitle(long usedSize, long totalSize, boolean unlimited) {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        View parent = getView();
        int titleResId = unlimited
                ? R.string.item_title_settings_storage_unlimited
                : R.string.item_title_settings_storage_backup;
        ((TextView) parent.findViewById(R.id.item_title)).setText(getString(titleResId));
        ((TextView) parent.findViewById(R.id.item_param)).setText(
                buildStorageText(usedSize, totalSize, unlimited)
        );
    }

    /**
     * Sends the reset broadcast only if something changed. onPause calls this only when the
     * activity is finishing.
     */
    private void notifySettingsChangedIfNeeded() {
        if (!settingsChanged) {
            return;
        }
        sendSettingsChangedBroadcast();
    }

    private void onYidDeleteClicked(View view) {
        showYidDeleteDialog();
    }

    /**
     * Ignores the result code and re-reads the notification permission, so the section switches
     * from the enable prompt to the report switch once the user returns.
     */
    private void onNotificationSettingsResult(ActivityResult result) {
        updateNotificationSettings(rootView);
    }

    /**
     * Wires each backup-type switch to its container. The container's click handler decides
     * whether to toggle the switch or to ask for a permission first.
     */
    private void bindSwitches(final View parent, Map<int[], String> switches) {
        for (int[] ids : switches.keySet()) {
            final String type = switches.get(ids);
            final SwitchCompat switchCompat = parent.findViewById(ids[0]);
            final View targetView = parent.findViewById(ids[1]);

            // Taps on the switch itself are handled by the container's click listener.
            switchCompat.setOnTouchListener((view, e) -> {
                // Returning true consumes every touch event, so the switch never toggles itself.
                // Only ACTION_UP is forwarded as a click on the container.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    targetView.performClick();
                }
                return true;
            });

            switchCompat.setOnCheckedChangeListener((CompoundButton buttonView, boolean checked) -> {
                // The condition is true only when the new checked value differs from the
                // presenter's current state. Redundant callbacks therefore do not mark the
                // settings as changed, although setTypeEnabled is still called.
                if ((settingsController.isTypeEnabled(type) && !checked) || (!settingsController.isTypeEnabled(type) && checked)) {
                    settingsChanged = true;
                }
                settingsController.setTypeEnabled(type, checked);
            });
            // Runs after the listener is attached. If the stored state differs from the layout
            // default, the listener fires with a value equal to isTypeEnabled, so settingsChanged
            // stays false.
            switchCompat.setChecked(settingsController.isTypeEnabled(type));

            // Turning a type on (switch currently off) asks BackupPermissionHelper for a requester
            // for this container id. A null result means no permission is needed, and the switch
            // flips at once. Otherwise the requester launches through permissionLauncher and the
            // switch is left as is. Turning a type off never asks for a permission.
            targetView.setOnClickListener((view) -> {
                logBackupTargetClicked(view.getId());
                ErrorConsumer<ActivityResultLauncher<Intent>> requester = null;
                if (!switchCompat.isChecked()) {
                    requester = BackupPermissionHelper.getPermissionRequester(getContext(), targetView.getId());
                }
                if (requester == null) {
                    switchCompat.setChecked(!switchCompat.isChecked());
                } else {
                    requester.accept(permissionLauncher);
                }
            });
        }
    }

    /**
     * Re-attaches the presenter and listener to a mobile-limit dialog that the fragment manager
     * restored. It does nothing when no fragment with that tag exists or the fragment is of
     * another type.
     */
    private void restoreMobileLimitDialog() {
        if (!isAdded() || isRemoving()) {
            return;
        }

        Fragment existing = getParentFragmentManager().findFragmentByTag(TAG_LIMIT_DIALOG);
        if (existing == null || !(existing instanceof MobileLimitDialogFragment)) {
            return;
        }
        MobileLimitDialogFragment dialog = (MobileLimitDialogFragment) existing;
        dialog.setPresenter(createMobileLimitPresenter(dialog, getContext()));
        dialog.setListener(logger);
    }

    /**
     * Only RESULT_OK from the delete-backup screen triggers a reload of the presenter's data.
     * Cancelling leaves the screen as it was.
     */
    private void onStorageResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        settingsController.requestReload();
    }

    /**
     * Refreshes state only when the battery screen returns its resultOptimized code. Any other
     * code leaves the screen unchanged.
     */
    private void onBatteryOptimizationResult(ActivityResult result) {
        if (result.getResultCode() != IgnoreBatteryOptimizationsActivity.resultOptimized) {
            return;
        }
        settingsController.refreshState();
    }

    /**
     * Requires RESULT_OK, non-null data and a request id extra. The default of -1 stands for a
     * missing id. The id selects a checker from BackupPermissionHelper, which receives this
     * fragment. An unknown id yields null, and nothing happens.
     */
    private void onPermissionResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent intent = result.getData();
        if (intent == null) {
            return;
        }
        int requestCode = intent.getIntExtra(
                RequestPermissionActivity.EXTRA_REQUEST_ID, -1);
        if (requestCode == -1) {
            return;
        }
        ErrorConsumer<Fragment> permissionChecker =
                BackupPermissionHelper.getCheckerFragment(getContext(), requestCode);
        if (permissionChecker != null) {
            permissionChecker.accept(this);
        }
    }

    /**
     * Broadcasts AppResetter.ACTION_RESET through LocalBroadcastManager, so only receivers
     * registered in this app's process receive it.
     */
    private void sendSettingsChangedBroadcast() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AppResetter.ACTION_RESET));
    }

    /**
     * Clears the container first, so a second onCreateView does not stack duplicate rows. inflate
     * with a root attaches the layout and returns that root, so findViewById then searches inside
     * the container.
     */
    private void setupStorageItem(View parent) {
        LinearLayout container = parent.findViewById(R.id.item_storage);
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View itemView = inflater.inflate(R.layout.layout_settings_storage_item, container);
        ((TextView)itemView.findViewById(R.id.item_title)).setText(getString(R.string.item_title_settings_storage_backup));
    }

    /**
     * Binds the battery header, which showBackupOn and showSettingsOff show and hide.
     */
    private void bindIgnoringBatteryHeader(View parent) {
        parent.findViewById(R.id.view_ignoring_battery_setting_header).setOnClickListener(v -> {
            logBatteryHeaderClicked();
            openIgnoreBatterySettings();
        });
    }

    /**
     * Shares one listener among all ids in the map and dispatches on the clicked view's id. Every
     * key must exist in the inflated layout for findViewById to return a view.
     */
    private void bindClickListeners(final View parent, final Map<Integer, ErrorConsumer<Void>> actions) {
        View.OnClickListener listener = createMapClickListener(actions);
        for (final Integer key : actions.keySet()) {
            parent.findViewById(key).setOnClickListener(listener);
        }
    }

    /**
     * Each consumer receives parent, the root view, not the view that was clicked.
     * onYidExpandClicked relies on this to find sibling views anywhere in the layout.
     */
    private void bindViewClicks(final View parent, final Map<Integer, ErrorConsumer<View>> actions) {
        for (final Integer key : actions.keySet()) {
            final ErrorConsumer<View> consumer = actions.get(key);
            parent.findViewById(key).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    consumer.accept(parent);
                }
            });
        }
    }

    /**
     * With no context the client is null, and the else branch shows the report switch. Without
     * notification permission, the report row is replaced by a prompt that opens the system
     * notification settings for this package.
     */
    private void updateNotificationSettings(View parent) {
        Context context = getContext();
        DeviceInfo fidoClient = (context != null) ? ClientFactory.createFidoClient(context) : null;
        if (fidoClient != null && !fidoClient.hasNotificationPermission()) {
            parent.findViewById(R.id.view_settings_report_container).setVisibility(View.GONE);
            parent.findViewById(R.id.view_settings_enable_notifications_container).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.view_settings_enable_notifications_container).setOnClickListener(new View.OnClickListener() {
                @TargetApi(26)
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // These strings are the platform's app-notification-settings action and
                    // package extra, which exist from API 26, matching the TargetApi annotation.
                    // If no activity handles the intent, a toast is shown instead, and the click
                    // is logged either way.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    try {
                        notificationSettingsLauncher.launch(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, getString(R.string.message_failed_to_app_details), Toast.LENGTH_SHORT).show();
                    }
                    logNotificationSettingsClicked();
                }
            });
            // Logs which variant of the notification section was displayed: false for the
            // permission prompt and true for the report switch.
            logger.logViewModule(SettingsLogs.buildNotificationSettingLog(false));
        } else {
            parent.findViewById(R.id.view_settings_report_container).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.view_settings_enable_notifications_container).setVisibility(View.GONE);
            bindReportSwitch(parent);
            logger.logViewModule(SettingsLogs.buildNotificationSettingLog(true));
        }
    }

    public static SettingsTopFragment newInstance() {
        return new SettingsTopFragment();
    }

    /**
     * Builds the dialog's presenter around a file helper created from the application context, not
     * from the fragment's context.
     */
    private MobileLimitPresenterImpl createMobileLimitPresenter(MobileLimitView view, Context context) {
        return new MobileLimitPresenterImpl(view, ComponentFactory.createBoxFileHelper(context.getApplicationContext()));
    }

    /**
     * Three pairs of {switch id, container id}. The type strings are passed unchanged to
     * isTypeEnabled and setTypeEnabled.
     */
    private Map<int[], String> createSwitchTargets() {
        Map<int[], String> map = new ArrayMap<>(3);
        map.put(new int[]{R.id.switch_settings_address, R.id.view_settings_address_container}, "vcf");
        map.put(new int[]{R.id.switch_settings_photo, R.id.view_settings_photo_container}, "image");
        map.put(new int[]{R.id.switch_settings_video, R.id.view_settings_video_container}, "video");
        return map;
    }

    /**
     * Maps the premium container to onPremiumClicked. bindMenuClicks binds it.
     */
    private Map<Integer, ErrorConsumer<Void>> createPremiumClickActions() {
        Map<Integer, ErrorConsumer<Void>> map = new ArrayMap<>(1);
        map.put(R.id.layout_settings_premium_container, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                onPremiumClicked();
            }
        });
        return map;
    }

    /**
     * Maps each menu row id to its action. bindClickListeners attaches them through the single
     * listener from createMapClickListener.
     */
    private Map<Integer, ErrorConsumer<Void>> createMenuClickActions() {
        Map<Integer, ErrorConsumer<Void>> map = new ArrayMap<>(4);
        map.put(R.id.view_trash_box, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                showTrashBoxDialog();
                logTrashBoxClicked();
            }
        });
        map.put(R.id.view_delete_backup, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                openDeleteBackupData();
            }
        });
        map.put(R.id.view_add_storage_vol_container, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                openAddStorage();
            }
        });
        map.put(R.id.view_confirm_storage_plan, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                openSubscription();
            }
        });
        map.put(R.id.view_service_info, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                onServiceInfoClicked();
            }
        });
        map.put(R.id.view_feedback, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                onFeedbackClicked();
            }
        });
        map.put(R.id.view_help, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                onHelpClicked();
            }
        });
        map.put(R.id.view_about_change_model, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                openAboutChangeModel();
            }
        });
        map.put(R.id.view_reset_exclusion, new ErrorConsumer<Void>() {
            @Override
            public void accept(Void param) {
                showResetExclusionDialog();
                logResetExclusion();
            }
        });
        return map;
    }

    /**
     * Each consumer is called with null. After binding, the premium status block is hidden, and
     * showBackupSuccess makes it visible later.
     */
    private void bindMenuClicks(final View parent, final Map<Integer, ErrorConsumer<Void>> actions) {
        for (final Integer key : actions.keySet()) {
            final ErrorConsumer<Void> consumer = actions.get(key);
            parent.findViewById(key).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    consumer.accept(null);
                }
            });
        }
        parent.findViewById(R.id.layout_settings_menu_premium_status).setVisibility(View.GONE);
    }

    private void restoreMobileLimitDialogState() {
        restoreMobileLimitDialog();
    }

    /**
     * Uses the same touch-forwarding pattern as the backup-type switches. Here the container
     * always toggles the switch, and the change listener writes the auto-backup setting.
     */
    private void bindReportSwitch(View parent) {
        final SwitchCompat switchCompat = parent.findViewById(R.id.switch_settings_report);
        final View touchView = parent.findViewById(R.id.view_settings_report_container);

        switchCompat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    touchView.performClick();
                }
                return true;
            }
        });

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                settingsController.setAutoBackupEnabled(checked);
            }
        });
        // Runs after the listener is attached. If the stored value differs from the layout
        // default, the listener fires and writes the same value back to the presenter.
        switchCompat.setChecked(settingsController.isAutoBackupEnabled());

        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logReportClicked();
                switchCompat.setChecked(!switchCompat.isChecked());
            }
        });
    }

    /**
     * Unlimited plans show only the formatted used size. Otherwise free space is total minus used,
     * clamped at zero, and placed between three string fragments. For example, total 50 GB and
     * used 60 GB give a free size of 0, not a negative number.
     */
    private String buildStorageText(long usedSize, long totalSize, boolean unlimited) {
        if (unlimited) {
            return FileSizeFormatter.formatSize(usedSize);
        }
        long freeSize = totalSize - usedSize;
        if (freeSize < 0) {
            freeSize = 0;
        }
        return getString(R.string.item_text_settings_storage_free_1) +
        FileSizeFormatter.formatSize(freeSize) +
        getString(R.string.item_text_settings_storage_free_2) +
        FileSizeFormatter.formatSize(totalSize) +
        getString(R.string.item_text_settings_storage_free_3);
    }

    /**
     * Same three-fragment layout as buildStorageText, with the no-data string in both size slots.
     * showLoading uses it while figures are pending.
     */
    private String buildNoDataStorageText() {
        return getString(R.string.item_text_settings_storage_free_1) +
                getString(R.string.item_text_settings_storage_no_data) +
                getString(R.string.item_text_settings_storage_free_2) +
                getString(R.string.item_text_settings_storage_no_data) +
                getString(R.string.item_text_settings_storage_free_3);
    }

    /**
     * The delete action gets a PendingIntent that restarts MainActivity in a cleared new task when
     * the account activity is done. launchYidLogin builds the same callback for its own action.
     */
    private void launchYidDeleteAccountAction() {
        Intent intent = new Intent(getActivity(), AccountActionActivity.class);
        intent.setAction(AccountActionActivity.ACTION_DELETE_ID);
        Intent callback = new Intent(getActivity(), MainActivity.class);
        callback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent pi = PendingIntentsKt.getActivityPendingIntent(getContext(), callback);
        intent.putExtra(AccountActionActivity.EXTRA_DONE_INTENT, pi);
        startActivity(intent);
    }

    /**
     * Sets the final weight at once. setLayoutParams is needed so the changed weight triggers a
     * new layout.
     */
    private void setBarWeight(LinearLayout target, float from, float to) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
        params.weight = to;
        target.setLayoutParams(params);
    }

    /**
     * A zero target is set directly, with no animation. Other targets are animated from the
     * starting value by AnimationHelper with a decelerate factor of 2.5.
     */
    private void animateBarWeight(LinearLayout target, float from, float to) {
        if (to == 0f) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
            params.weight = to;
            target.setLayoutParams(params);
            return;
        }
        AnimationHelper.startWeightAnimation(target, new DecelerateInterpolator(2.5f), from, to);
    }

    /**
     * Toggles the expandable account area and swaps the button image. The first expansion also
     * logs once, guarded by yidExpanded.
     */
    private void onYidExpandClicked(View parent) {
        View view = parent.findViewById(R.id.item_yid_expand);
        ImageView button = parent.findViewById(R.id.btn_yid_login_expand);
        logYidButtonClicked();
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            button.setImageResource(R.drawable.ic_ybkup_btn_open);
        } else {
            view.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.rotate_ybkup_btn_close);
            if (!yidExpanded) {
                logYidExpanded();
                yidExpanded = true;
            }
        }
    }

    /**
     * The toolbar's navigation button logs and then finishes the hosting activity. That path leads
     * to onPause seeing isFinishing and possibly broadcasting.
     */
    private void setupToolbar(View parent) {
        ToolbarHolder toolbar = new ToolbarHolder(parent, R.id.toolbar_for_fragment);
        toolbar.setTitle(R.string.page_title_settings_top)
                .setNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logCloseClicked();
                        getActivity().finish();
                    }
                })
                .setNavigationIcon(R.drawable.selector_ybkup_btn_cross_setting)
                .build();
    }

    /**
     * Builds the delete confirmation with REQUEST_DECA. A positive press reaches resetSettings
     * through onButtonClick.
     */
    private void showDeleteCacheDialog() {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setTitle(getString(R.string.dialog_title_settings_delete_cache));
        builder.setMessage(getString(R.string.dialog_text_settings_delete_cache));
        builder.setPositiveButton(getString(R.string.remove));
        builder.setNegativeButton(getString(R.string.cancel));
        builder.setCancelable(true);
        builder.setTargetFragment2(this, REQUEST_DECA);
        showCacheDialog(builder.build());
    }

    /**
     * Looks up the action by the clicked view's id. The listener is only attached to ids that are
     * keys of the same map, so the lookup finds an entry.
     */
    private View.OnClickListener createMapClickListener(final Map<Integer, ErrorConsumer<Void>> map) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.get(view.getId()).accept(null);
            }
        };
    }

    /**
     * Shown only while resumed, and the dialog view is logged after the show call.
     */
    private void showCacheDialog(DialogFragment dialog) {
        if (!isResumed()) {
            return;
        }
        dialog.show(getParentFragmentManager(), TAG_DELETE_CACHE_DIALOG);
        logger.logViewModule(SettingsLogs.buildDecaDialogLog());
    }

    /**
     * Unlike the other dialogs it has no resume guard, and it uses showDialog rather than show. A
     * positive press comes back as REQUEST_DELETE_YID.
     */
    public void showYidDeleteDialog() {
        logYidDeleteClicked();
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setTitle(getString(R.string.dialog_yid_delete_title));
        builder.setMessage(getString(R.string.dialog_yid_delete_message));
        builder.setPositiveButton(getString(R.string.go_next));
        builder.setNegativeButton(getString(R.string.cancel));
        builder.setCancelable(true);
        builder.setTargetFragment2(this, REQUEST_DELETE_YID);
        builder.build().showDialog(getParentFragmentManager(), TAG_YID_DELETE_CONFIRM_DIALOG);
        logger.logViewModule(SettingsLogs.buildDeleteYidDialogLog());
    }

    /**
     * Shown only while resumed. A positive press comes back as REQUEST_TRASH and opens the trash
     * list in a browser.
     */
    public void showTrashBoxDialog() {
        if (!isResumed()) {
            return;
        }
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setTitle(getString(R.string.dialog_title_settings_link_trash_box));
        builder.setMessage(getString(R.string.dialog_message_settings_link_trash_box));
        builder.setPositiveButton(getString(R.string.launch_browser));
        builder.setNegativeButton(getString(R.string.cancel));
        builder.setCancelable(true);
        builder.setTargetFragment2(this, REQUEST_TRASH);
        builder.build().show(getParentFragmentManager(), TAG_TRASH_BOX_DIALOG);
        logger.logViewModule(SettingsLogs.buildTrashDialogLog());
    }

    /**
     * Presenter callbacks that show snackbars are dropped unless the fragment is resumed.
     */
    @Override
    public void showDeleteError() {
        if (!isResumed()) {
            return;
        }
        showSnackbar(getString(R.string.snackbar_text_reset_exclusion_error));
    }

    @Override
    public void showResetComplete() {
        if (!isResumed()) {
            return;
        }
        showSnackbar(getString(R.string.snackbar_text_settings_delete_cache));
    }

    /**
     * Asks the presenter to reload before starting the subscription screen with the stored plan
     * flags.
     */
    public void openSubscription() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        settingsController.requestReload();
        logSubscriptionResign();
        startActivity(SubscriptionActivity.Companion.newIntent(getActivity(), planFlagFirst, planFlagSecond, planFlagThird));
    }

    /**
     * Shows the battery menu row when auto backup is on. showAutoBackupOff hides it again.
     */
    @Override
    public void showAutoBackupOn() {
        rootView.findViewById(R.id.view_settings_ignoring_battery).setVisibility(View.VISIBLE);
        logger.logViewModule(SettingsLogs.buildPmBatMediumLog());
    }

    /**
     * Launched through deleteBackupLauncher, so a RESULT_OK return reloads the storage data in
     * onStorageResult.
     */
    public void openDeleteBackupData() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        logDeleteCache();
        deleteBackupLauncher.launch(new Intent(getActivity(), DeleteBackupDataActivity.class));
    }

    /**
     * Reveals the premium status block that bindMenuClicks hid. hideProgress hides it again.
     */
    @Override
    public void showBackupSuccess() {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        getView().findViewById(R.id.layout_settings_menu_premium_status).setVisibility(View.VISIBLE);
        logPremiumShown();
    }

    public void onDeleteCacheClicked() {
        logDeleteCacheClicked();
        showDeleteCacheDialog();
    }

    /**
     * Binds the delete-cache row's click on every call, replacing the earlier listener, and shows
     * the formatted size.
     */
    @Override
    public void showUsedSize(long cacheSize) {
        rootView.findViewById(R.id.item_settings_delete_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteCacheClicked();
            }
        });
        ((TextView)rootView.findViewById(R.id.item_param_settings_delete_cache)).setText(FileSizeFormatter.formatSize(cacheSize));
    }

    /**
     * The support link includes the logger's encoded cookie, so it requires the logger that
     * onCreateView creates.
     */
    public void onFeedbackClicked() {
        logFeedbackClicked();
        Uri uri = SupportUri.buildSupportUri(logger.getEncodedEiCookie());
        IntentUtils.viewUri(getContext(), uri);
    }

    /**
     * Opens the fixed help page in a browser.
     */
    public void onHelpClicked() {
        logHelpClicked();
        Uri uri = Uri.parse("https://support.portal-net.example/SaaKantanapps/s/");
        BrowserLauncher.openUrl(getContext(), uri);
    }

    /**
     * Writes the presenter's value into the auto-backup limit row.
     */
    @Override
    public void showBackupPath(String path) {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        ((TextView)getView().findViewById(R.id.text_settings_auto_limit_val)).setText(path);
    }

    /**
     * The extra marks the launch as coming from settings. The result is checked in
     * onBatteryOptimizationResult.
     */
    public void openIgnoreBatterySettings() {
        Intent intent = new Intent(getActivity(), IgnoreBatteryOptimizationsActivity.class);
        intent.putExtra(IgnoreBatteryOptimizationsActivity.EXTRA_FROM_SETTING, true);
        batteryLauncher.launch(intent);
    }

    /**
     * Stores the plan flags for openSubscription and shows the plan-confirmation row. hideOptions
     * hides the row again.
     */
    @Override
    public void showBackupOptions(boolean premium, boolean basic, boolean standard) {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        planFlagFirst = premium;
        planFlagSecond = basic;
        planFlagThird = standard;
        getView().findViewById(R.id.view_confirm_storage_plan).setVisibility(View.VISIBLE);
        logStoragePlanShown();
    }

    public void onPremiumClicked() {
        logMemberLinkClicked();
        Uri uri = Uri.parse("https://premium.portal.example/");
        BrowserLauncher.openUrl(getContext(), uri);
    }

    /**
     * Calls showLimitOk first, so the warning badge is cleared as soon as the service info screen
     * is opened.
     */
    public void onServiceInfoClicked() {
        showLimitOk();
        logServiceInfoClicked();
        startActivity(new Intent(getActivity(), ServiceInfoActivity.class));
    }

    /**
     * Opens the trash list with an ACTION_VIEW intent, and only while the fragment is attached and
     * not being removed.
     */
    public void openTrashBox() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        Uri uri = Uri.parse("https://box.portal.example/m/trash/list");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * The logging helpers below each send one fixed category and label pair, or one view-module
     * payload, through the shared logger.
     */
    public void logAddStorage() {
        logger.logClick("capa", "add");
    }

    public void logAddStorageVisible() {
        logger.logViewModule(SettingsLogs.buildAddCapaLog());
    }

    /**
     * Hides the premium status block again.
     */
    @Override
    public void hideProgress() {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        getView().findViewById(R.id.layout_settings_menu_premium_status).setVisibility(View.GONE);
    }

    public void logAutoBackupLimitClicked() {
        logger.logClick("setbkup", "btn");
    }

    /**
     * Maps a container id to its log label. Ids other than the three backup containers log
     * nothing.
     */
    public void logBackupTargetClicked(int viewId) {
        if (viewId == R.id.view_settings_address_container) {
            logger.logClick("bkuptgt", "adrs");
        } else if (viewId == R.id.view_settings_photo_container) {
            logger.logClick("bkuptgt", "pctr");
        } else if (viewId == R.id.view_settings_video_container) {
            logger.logClick("bkuptgt", "mv");
        }
    }

    /**
     * Hides the plan-confirmation row that showBackupOptions revealed.
     */
    @Override
    public void hideOptions() {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        getView().findViewById(R.id.view_confirm_storage_plan).setVisibility(View.GONE);
    }

    public void logModelUpgradeClicked() {
        logger.logClick("info", "mdl_upg");
    }

    public void logYidExpanded() {
        logger.logViewModule(SettingsLogs.buildChangeYidLog());
    }

    public void logSubscriptionResign() {
        logger.logClick("capa", "resign");
    }

    /**
     * Both showTitle and showSubtitle make the expand button visible, so either callback alone
     * enables the account section.
     */
    @Override
    public void showTitle(String name) {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        View parent = getView();
        TextView titleText = parent.findViewById(R.id.title_yid);
        ImageView button = parent.findViewById(R.id.btn_yid_login_expand);
        titleText.setText(name);
        button.setVisibility(View.VISIBLE);
    }

    public void logStoragePlanShown() {
        logger.logViewModule(SettingsLogs.buildResignLog());
    }

    @Override
    public void showSubtitle(String id) {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        View parent = getView();
        TextView subtitle = parent.findViewById(R.id.title_yid_nickname);
        ImageView button = parent.findViewById(R.id.btn_yid_login_expand);
        subtitle.setText(id);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Because of the guard, settingsChanged is set only if the fragment is resumed when the
     * presenter reports completion.
     */
    @Override
    public void showDeleteDone() {
        if (!isResumed()) {
            return;
        }
        settingsChanged = true;
        showSnackbar(getString(R.string.snackbar_text_reset_exclusion_success));
    }

    public void logDeleteCacheClicked() {
        logger.logClick("cach_ctl", "del_cach");
    }

    public void logYidDeleteClicked() {
        logger.logClick("chg_yid", "dlt_yid");
    }

    public void logFeedbackClicked() {
        logger.logClick("info", "fdbk");
    }

    /**
     * The dialog targets this fragment with REQUEST_LOG_OUT, and a positive result arrives in
     * onActivityResult.
     */
    public void showLogoutDialog() {
        if (!isAdded()) {
            return;
        }
        logLogout();
        SettingsDialogs.buildLogoutDialog(getContext(), this, REQUEST_LOG_OUT).show(getParentFragmentManager(), TAG_LOGOUT_DIALOG);
    }

    public void logHelpClicked() {
        logger.logClick("info", "hlp");
    }

    /**
     * Derives other = zip minus used. The title is given zipSize as its used figure, while the bar
     * gets the used and other sizes. For example, used 1 GB, zip 3 GB and total 10 GB give other =
     * 2 GB, a title showing 7 GB free, and bar segments of 10% and 20%. Both updates run 200 ms
     * later on the main thread and re-check that the view still exists.
     */
    @Override
    public void showStorageInfo(final long usedSize, final long zipSize, final long totalSize, final boolean unlimited, final boolean animated) {
        final long otherSize = zipSize - usedSize;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                updateStorageTitle(zipSize, totalSize, unlimited);
                updateStorageBar(usedSize, otherSize, totalSize, unlimited, animated);
            }
        }, 200);
    }

    /**
     * Starts the account activity in login-another mode, with a callback that relaunches
     * MainActivity in a cleared task.
     */
    public void launchYidLogin() {
        logOtherIdClicked();
        Intent intent = new Intent(getActivity(), AccountActionActivity.class);
        intent.setAction(AccountActionActivity.ACTION_LOGIN_ANOTHER);
        Intent callback = new Intent(getActivity(), MainActivity.class);
        callback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent pi = PendingIntentsKt.getActivityPendingIntent(getContext(), callback);
        intent.putExtra(AccountActionActivity.EXTRA_DONE_INTENT, pi);
        startActivity(intent);
    }

    public void logBatteryMenuClicked() {
        logger.logClick("pm_bat_m", "pm_bat");
    }

    /**
     * Shown only while resumed.
     */
    @Override
    public void showLoadError() {
        if (!isResumed()) {
            return;
        }
        showSnackbar(getString(R.string.snackbar_text_settings_delete_cache_failed));
    }

    public void logBatteryHeaderClicked() {
        logger.logClick("pm_bat_h", "pm_bat");
    }

    /**
     * Sends the combined screen log built by SettingsLogs.
     */
    public void logScreenView() {
        logger.logView(SettingsLogs.buildAllLogs());
    }

    public void logLogout() {
        logger.logClick("chg_yid", "logout");
    }

    public void logCloseClicked() {
        logger.logClick("nav", "close");
    }

    /**
     * Hides the add-storage row. showBackupOff shows it again and logs its visibility.
     */
    @Override
    public void hideLoading() {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        getView().findViewById(R.id.view_add_storage_vol_container).setVisibility(View.GONE);
    }

    public void logNotificationSettingsClicked() {
        logger.logClick("ntf_set", "pm_ntf");
    }

    /**
     * Replaces the storage value with the no-data text until showStorageInfo supplies figures.
     */
    @Override
    public void showLoading() {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        ((TextView)getView().findViewById(R.id.item_param)).setText(buildNoDataStorageText());
    }

    /**
     * Handles the four confirm-dialog codes and returns true for them. Any other code returns
     * false, so the dispatcher can pass it on. Button types other than positive and negative are
     * accepted without action.
     */
    @Override
    public boolean onButtonClick(int requestCode, DialogResultDispatcher.ButtonType type, Bundle args) {
        if (requestCode == REQUEST_DECA) {
            switch (type) {
                case POSITIVE:
                    settingsController.resetSettings();
                    logger.logClick("deca_dlg", "delete");
                    break;
                case NEGATIVE:
                    logger.logClick("deca_dlg", "cancel");
                    break;
                default:
                    break;
            }
            return true;
        }
        if (requestCode == REQUEST_TRASH) {
            switch (type) {
                case POSITIVE:
                    openTrashBox();
                    logger.logClick("trsh_dlg", "browser");
                    break;
                case NEGATIVE:
                    logger.logClick("trsh_dlg", "cancel");
                    break;
                default:
                    break;
            }
            return true;
        }
        if (requestCode == REQUEST_RESET) {
            switch (type) {
                case POSITIVE:
                    settingsController.deleteAllData();
                    logger.logClick("rst_excl_dlg", "ok");
                    break;
                case NEGATIVE:
                    logger.logClick("rst_excl_dlg", "cancel");
                    break;
                default:
                    break;
            }
            return true;
        }
        if (requestCode == REQUEST_DELETE_YID) {
            switch (type) {
                case POSITIVE:
                    launchYidDeleteAccountAction();
                    logger.logClick("dlt_yid_dlg", "next");
                    break;
                case NEGATIVE:
                    logger.logClick("dlt_yid_dlg", "cancel");
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public void logDeleteCache() {
        logger.logClick("cach_ctl", "delete");
    }

    public void logTrashBoxClicked() {
        logger.logClick("capa", "trash");
    }

    public void logOtherIdClicked() {
        logger.logClick("chg_yid", "othrid");
    }

    /**
     * Receives the mobile-limit and logout dialog results, which target this fragment with these
     * codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LIMIT) {
            if (resultCode == Activity.RESULT_OK) {
                // Reloads the backup path shown in the limit row. The boolean extra marks a size
                // change that the reset broadcast must report.
                settingsController.loadBackupPath();
                if (data != null) {
                    Bundle args = data.getExtras();
                    if (args != null && args.getBoolean("extra_is_limit_size_changed", false)) {
                        settingsChanged = true;
                    }
                }
            }
        } else if (requestCode == REQUEST_LOG_OUT) {
            // On confirmed logout it starts the account activity in logout mode and finishes this
            // activity. onPause then broadcasts if settings changed.
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(getActivity(), AccountActionActivity.class);
                intent.setAction(AccountActionActivity.ACTION_LOGOUT);
                startActivity(intent);
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The logger must exist before anything else, since the page log, the binding helpers and
     * initSettingsMenu all use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.SETTINGS_TOP);
        pageTracker = new ScreenViewTracker("setting-top");
        viewTracker = new ScreenLogger("setting-top");
        sendPageLog();

        logScreenView();

        // attachToRoot is false because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_settings_menu, container, false);
        scrollView = rootView.findViewById(R.id.scroll_settings_menu);

        setupToolbar(rootView);

        bindViewClicks(rootView, viewClickActions);
        bindMenuClicks(rootView, premiumClickActions);
        setupStorageItem(rootView);
        bindClickListeners(rootView, menuClickActions);
        bindSwitches(rootView, switchTargets);
        updateNotificationSettings(rootView);
        bindAutoBackupClicks(rootView);
        initSettingsMenu(rootView);
        // settingsController is used here and by bindSwitches above. setPresenter must be
        // called before the view is created.
        settingsController.refreshState();
        bindIgnoringBatteryHeader(rootView);

        // Only after recreation can a mobile-limit dialog already exist that needs its presenter
        // re-injected.
        if (savedInstanceState != null) {
            restoreMobileLimitDialogState();
        }

        return rootView;
    }

    /**
     * Pauses the presenter on every pause. The reset broadcast is limited to a finishing activity,
     * so backgrounding or recreation does not send it.
     */
    @Override
    public void onPause() {
        super.onPause();
        settingsController.pause();

        Activity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
            notifySettingsChangedIfNeeded();
        }
    }

    /**
     * Starts the presenter on each resume, paired with pause in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        settingsController.start();
    }

    public void logMemberLinkClicked() {
        logger.logClick("member", "lnk");
    }

    public void logPremiumShown() {
        logger.logViewModule(SettingsLogs.buildMemberLog());
    }

    /**
     * Shows the service info badge. showLimitOk hides it with INVISIBLE, which keeps its layout
     * space.
     */
    @Override
    public void showLimitWarning() {
        rootView.findViewById(R.id.badge_service_info).setVisibility(View.VISIBLE);
    }

    /**
     * Checks the tag first, so repeated expired-login reports do not stack dialogs.
     */
    @Override
    public void showReloginPrompt() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        if (manager.findFragmentByTag(TAG_LOGIN_EXPIRED_ERROR_DIALOG) != null) {
            return;
        }
        SettingsDialogs.buildLoginExpiredDialog(getContext()).show(manager, TAG_LOGIN_EXPIRED_ERROR_DIALOG);
    }

    public void logReportClicked() {
        logger.logClick("ntf_set", "report");
    }

    public void logResetExclusion() {
        logger.logClick("cach_ctl", "rst_excl");
    }

    /**
     * Creates the cookie before logging the view, and onFeedbackClicked later reads it through
     * getEncodedEiCookie.
     */
    @Override
    public void sendPageLog() {
        logger.generateEICookie();
        logger.logViewWithStatus();
        pageTracker.sendScreenEnd();
        viewTracker.trackScreen();
    }

    /**
     * Shows the add-storage row and logs that it was displayed.
     */
    @Override
    public void showBackupOff() {
        if (!isAdded() || isRemoving() || (getView() == null)) {
            return;
        }
        getView().findViewById(R.id.view_add_storage_vol_container).setVisibility(View.VISIBLE);
        logAddStorageVisible();
    }

    /**
     * Reloads the presenter and then opens the default subscription screen, without the plan
     * flags.
     */
    public void openAddStorage() {
        if (!isAdded() || isRemoving()) {
            return;
        }
        settingsController.requestReload();
        logAddStorage();
        startActivity(SubscriptionActivity.Companion.createDefaultIntent(getActivity()));
    }

    public void logServiceInfoClicked() {
        logger.logClick("info", "sevinf");
    }

    @Override
    public void showLimitOk() {
        rootView.findViewById(R.id.badge_service_info).setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the model-change support article in a browser.
     */
    public void openAboutChangeModel() {
        logModelUpgradeClicked();
        Uri uri = Uri.parse("https://support.portal-net.example/SaaKantanapps/s/article/H000009243");
        BrowserLauncher.openUrl(getContext(), uri);
    }

    public void logYidButtonClicked() {
        logger.logClick("yid", "btn");
    }

    /**
     * Must be called before onCreateView, because setup reads the presenter immediately.
     */
    @Override
    public void setPresenter(BackupSettingsPresenter controller) {
        this.settingsController = controller;
    }

    @Override
    public void showAutoBackupOff() {
        rootView.findViewById(R.id.view_settings_ignoring_battery).setVisibility(View.GONE);
    }

    /**
     * Does nothing for a null position or before the view exists. The header's top is read now,
     * and the scroll is posted so it runs after pending layout work on the scroll view.
     */
    public void scrollToSection(SettingsTopActivity.ScrollPosition position) {
        if (position == null) {
            return;
        }
        View parent = getView();
        if (parent == null) {
            return;
        }
        final int target = parent.findViewById(position.headerResId).getTop();
        scrollView.post(new Runnable() {
            @Override public void run() {
                scrollView.smoothScrollTo(0, target);
            }
        });
    }

    /**
     * Shows the battery header. showSettingsOff hides it again.
     */
    @Override
    public void showBackupOn() {
        rootView.findViewById(R.id.view_ignoring_battery_setting_header).setVisibility(View.VISIBLE);
        logger.logViewModule(SettingsLogs.buildPmBatHighLog());
    }

    @Override
    public void showSettingsOff() {
        rootView.findViewById(R.id.view_ignoring_battery_setting_header).setVisibility(View.GONE);
    }
}
