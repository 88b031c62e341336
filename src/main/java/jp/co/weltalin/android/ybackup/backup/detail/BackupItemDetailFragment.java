/*
 * Shows the detail of one backed-up media file as an abstract fragment that is the view side of a
 * presenter. onCreate reads the file from its arguments and builds a BackupDetailPresenter2 from
 * factory-made services plus the checkers and runner taken from the host in onAttach, so
 * attachment must come first. The presenter calls back through the BackupItemActionView methods to
 * show confirm, size-choice, progress and error dialogs or snackbars. Each dialog targets this
 * fragment with a request code, and onActivityResult routes the answer by that code to a handler
 * that logs the click and may call the presenter or start a download. Snackbar text also arrives
 * as broadcasts through BroadcastSender.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.customlog.CustomLogMap;
import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.boxmediafile.BoxMediaFile;
import jp.co.weltalin.android.ybackup.download.DownloadService;
import jp.co.weltalin.android.ybackup.utils.concurrent.ConcurrentDuplicationChecker;
import jp.co.weltalin.android.ybackup.utils.concurrent.TryableChecker;
import app.core.ComponentFactory;
import app.executor.Analytics;
import app.executor.UseCaseRunner;
import app.util.BrowserLauncher;
import app.util.Preconditions;
import app.prefs.IntentUtils;
import app.dialog2.ProgressDialogFragment;
import app.provider2.ConfirmDialog;
import broadcast.BroadcastSender;
import app.ui.anim.FileSizeFormatter;
import box.cache.CacheItem;

public abstract class BackupItemDetailFragment extends Fragment implements BackupItemActionView,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Action and extra keys are prefixed with this class's package name. They are shared by
     * createSnackbarIntent, which builds the broadcast, and downloadReceiver, which reads it.
     */
    private static final String SHOW_SNACKBAR_ACTION =
            BackupItemDetailFragment.class.getPackage().getName() + ".action.SHOW_SNACKBAR";
    private static final String EXTRA_BOX_MEDIA_FILE =
            BackupItemDetailFragment.class.getPackage().getName() + ".extra.BOX_MEDIA_FILE";
    private static final String EXTRA_SNACKBAR_MESSAGE =
            BackupItemDetailFragment.class.getPackage().getName() + ".extra.SNACKBAR_MESSAGE";

    /**
     * Optional callback to the host. It is set in onAttach only when the host implements it, and
     * cleared in onDetach.
     */
    interface DetailTapListener {
        void onDetailTapped(BackupItemDetailFragment sender);
    }

    /**
     * Read from the fragment arguments in onCreate and never null after that, because onCreate
     * throws when it is missing. Every dialog and log below reads it.
     */
    protected BoxMediaFile boxMediaFile;
    private DetailTapListener listener;
    /**
     * Null when the host is not a BackupItemLogger, or after onDetach. The log helpers then skip
     * logging instead of failing.
     */
    private BackupItemLogger tracker;
    /**
     * Built in onCreate, but setPresenter can replace it. Menu and dialog handlers always call
     * whichever instance is current.
     */
    protected BackupItemMenuView presenter;
    /**
     * This and the next two fields come from the host in onAttach and are only passed on to the
     * thumbnail fetcher built in onCreate.
     */
    private ConcurrentDuplicationChecker<String> duplicationChecker;
    private TryableChecker<String> tryableChecker;
    private UseCaseRunner secondaryProvider;

    /**
     * Created in onCreate with this fragment as both the gesture listener and the double-tap
     * listener. It is protected so subclasses can feed it touch events.
     */
    protected GestureDetector gestureDetector;

    /**
     * Shown when no app accepts the share intent. Request code 14 brings the dismissal back to
     * onShareFailedDismissed, which only logs the close.
     */
    private void showShareAppError() {
        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_share_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_share_error_title))
                .setMessage(getString(
                        R.string.dialog_backup_item_detail_share_error_message_no_open_app))
                .setNegativeLabel(getString(R.string.close))
                .setTargetFragment(this, 14)
                .build()
                .show(getParentFragmentManager(), "open_share_app_error");

        logEvent(DetailLogs.failShareDialogLog());
    }

    /**
     * Does nothing once the fragment has no view, so callers that skip the isAdded check stay
     * harmless.
     */
    private void showSnackbar(String message) {

        View view = getView();
        if (view == null) {
            return;
        }
        // The snackbar is anchored to the fragment's root view. Its background is recoloured and
        // its text set to white.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(
                ContextCompat.getColor
                        (getContext(), R.color.navy_opaque_90));

        // Before API 30 a device navigation bar can cover the snackbar, so its bottom margin is
        // raised by the bar height. Example: a margin of 0 with a bar height of 48 px becomes 48.
        if (hasNavigationBar()) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
            params.setMargins(
                    params.leftMargin,
                    params.topMargin,
                    params.rightMargin,
                    params.bottomMargin + getNavigationBarHeight());
            snackBarView.setLayoutParams(params);
        }

        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        text.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Turns the size-choice dialog result into a cache size. Only SizeType.ORIGINAL maps to
     * CacheItem.ORIGINAL; any other constant maps to RECT1280. Enum.valueOf throws on a name with
     * no matching constant. This runs for every request-code-4 result, including a cancel, so the
     * result Intent must always carry the extra.
     */
    private CacheItem getSizeType(Intent data) {

        Preconditions.checkNotNull(data);
        String name = data.getStringExtra("size_type_name");
        Preconditions.checkNotNull(name);
        return (ChooseSizeDialogFragment.SizeType.valueOf(name)
                == ChooseSizeDialogFragment.SizeType.ORIGINAL)
                ? CacheItem.ORIGINAL
                : CacheItem.RECT1280;
    }

    private void onShareFailedDismissed() {

        logClick("failsh_dlg", "close", "0");
    }

    /**
     * Subclasses use this to build their arguments. onCreate later reads the file back under the
     * same key.
     */
    protected static Bundle createArguments(BoxMediaFile mediaFile) {

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_BOX_MEDIA_FILE, mediaFile);
        return bundle;
    }

    /**
     * Handles the download error dialog (request 13). A result of 0 opens the support page and
     * logs "hlp"; any other result logs "close".
     */
    private void onFailOpDialogResult(int resultCode) {

        if (resultCode == 0) {
            openSupportPage();
            logClick("failop_dlg", "hlp", "0");
        } else {
            logClick("failop_dlg", "close", "0");
        }
    }

    /**
     * Handles the standard-size share error (request 16). Unlike the other error handlers, only 0
     * and -1 are logged, and any other result code is ignored.
     */
    private void onFailNsDialogResult(int resultCode) {

        if (resultCode == 0) {
            openSupportPage();
            logClick("failns_dlg", "hlp", "0");
        } else if (resultCode == -1) {
            logClick("failns_dlg", "close", "0");
        }
    }

    /**
     * Builds the broadcast that downloadReceiver turns into a snackbar. The receiver ignores a
     * null or empty message.
     */
    public static Intent createSnackbarIntent(String message) {

        Intent intent = new Intent(SHOW_SNACKBAR_ACTION);
        intent.putExtra(EXTRA_SNACKBAR_MESSAGE, message);
        return intent;
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name. getIdentifier returns 0
     * when the resource does not exist, which yields a height of 0.
     */
    private int getNavigationBarHeight() {

        Resources resources = getResources();
        int resourceId = resources.getIdentifier(
                "navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Handles the share error dialog (request 12). A result of 0 opens help; anything else counts
     * as close.
     */
    private void onFailOsDialogResult(int resultCode) {

        if (resultCode == 0) {
            openSupportPage();
            logClick("failos_dlg", "hlp", "0");
        } else {
            logClick("failos_dlg", "close", "0");
        }
    }

    /**
     * Handles the size-choice dialog (request 4). On -1 it logs the share click, then a parameter
     * event built from the chosen size and the file's unique id, and passes the size to
     * presenter.onSelectSize. On 0 it logs cancel only.
     */
    private void onShareSizeDialogResult(int resultCode, CacheItem size) {

        if (resultCode == -1) {
            logClick("dlsz_dlga", "share", "0");
            HashMap<String, String> params = DetailLogs.buildParams(size, boxMediaFile.getUniqId());
            logParams("inf_share_size", params);
            presenter.onSelectSize(size);
        } else if (resultCode == 0) {
            logClick("dlsz_dlga", "cancel", "0");
        }
    }

    /**
     * HEIF and Live Photo files are logged under a different screen name. This matches the
     * distinct message and log event that showDownloadDialog picks for them. Confirming (-1)
     * starts the download.
     */
    private void onDownloadDialogResult(int resultCode) {

        final String screen;
        if ((boxMediaFile.isHeif() || boxMediaFile.isLivePhoto())) {
            screen = "dl_e_dlg";
        } else {
            screen = "dl_r_dlg";
        }

        if (resultCode == -1) {
            logClick(screen, "dl", "0");
            startDownload();
        } else if (resultCode == 0) {
            logClick(screen, "cancel", "0");
        }
    }

    @SuppressLint("PrivateApi")
    private boolean hasNavigationBar() {
        // From API 30 on this always reports no bar, so showSnackbar leaves the margin unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }

        Resources resources = this.getResources();
        // The config_showNavigationBar resource gives the default. When the resource is missing, a
        // device without a permanent menu key is assumed to have a navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            boolean hasNav = resources.getBoolean(id);
            String sNavBarOverride = "";

            // The system property can override the resource value (e.g. on emulators).
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                // Reached through reflection because SystemProperties is not public API. Any
                // failure leaves the override empty, so the resource value stands.
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable ignored) {
            }

            // The property overrides the resource: "1" forces no bar, "0" forces a bar, and any
            // other value keeps the resource value.
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else {
            return !ViewConfiguration.get(getContext()).hasPermanentMenuKey();
        }
    }

    private void onFailDlDialogClosed() {

        logClick("faildl_dlg", "close", "0");
    }

    /**
     * Handles the download-to-play dialog (request 3). Confirming calls presenter.onShare.
     */
    private void onMediaDownloadDialogResult(int resultCode) {

        if (resultCode == -1) {
            logClick("dl_m_dlg", "dl", "0");
            presenter.onShare();
        } else if (resultCode == 0) {
            logClick("dl_m_dlg", "cancel", "0");
        }
    }

    /**
     * Handles the download-to-share dialog (request 2). Confirming asks the presenter for the
     * original size, with no size choice shown.
     */
    private void onSizeDownloadDialogResult(int resultCode) {

        if (resultCode == -1) {
            logClick("dl_s_dlg", "dl", "0");
            presenter.onSelectSize(CacheItem.ORIGINAL);
        } else if (resultCode == 0) {
            logClick("dl_s_dlg", "cancel", "0");
        }
    }

    private void onFailPlDialogClosed() {

        logClick("failpl_dlg", "close", "0");
    }

    /**
     * Returns false when the menu has no download item, so the menu log treats a missing item as
     * disabled.
     */
    private boolean isDownloadMenuEnabled(Menu menu) {

        MenuItem item = menu.findItem(R.id.menu_download);
        return item != null && item.isEnabled();
    }

    private void openSupportPage() {

        BrowserLauncher.open(
                getActivity(),
                Uri.parse("https://support.example/s/article/H000009265"));
    }

    private void showPlayAppError() {

        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_movie_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_play_error_title))
                .setMessage(getString(
                        R.string.dialog_backup_item_detail_play_error_message_no_open_app))
                .setNegativeLabel(getString(R.string.close))
                .setTargetFragment(this, 15)
                .build()
                .show(getParentFragmentManager(), "open_play_app_error");

        logEvent(DetailLogs.failPlayerDialogLog());
    }

    /**
     * Called by the presenter, possibly after the fragment is gone. The isAdded guard avoids
     * getString and getParentFragmentManager on a detached fragment. The error code is formatted
     * into the message, and the result returns as request 13.
     */
    @Override
    public void showDownloadError(String code) {

        if (!isAdded()) return;
        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_movie_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_play_error_title))
                .setMessage(getString(
                        R.string.dialog_backup_item_detail_general_purpose_error_message_format,
                        code))
                .setPositiveLabel(getString(R.string.close))
                .setNegativeLabel(getString(R.string.confirm_help))
                .setTargetFragment(this, 13)
                .build()
                .show(getParentFragmentManager(), "download_error");

        logEvent(DetailLogs.failOpenDialogLog());
    }

    @Override
    public void showChooseSizeDialog(long standardSize, long originalSize) {

        if (!isAdded()) return;
        // HEIF and Live Photo files cannot offer the original size in this dialog. The result
        // returns as request 4 and is read by getSizeType.
        boolean canDisplayOriginal = !(boxMediaFile.isHeif() || boxMediaFile.isLivePhoto());
        ChooseSizeDialogFragment dialog = new ChooseSizeDialogFragment.Builder()
                .setCanDisplayOriginal(canDisplayOriginal)
                .setStandardSize(standardSize)
                .setOriginalSize(originalSize)
                .setPositiveButtonLabel(getString(R.string.menu_share))
                .setNegativeButtonLabel(getString(R.string.cancel))
                .setTargetFragment(this, 4)
                .build();
        dialog.show(getParentFragmentManager(), "choose_size_share");

        logEvent(DetailLogs.sizeDialogLog());
    }

    /**
     * Routes dialog results by the request codes passed to setTargetFragment: 1 download, 2
     * download-to-share, 3 download-to-play, 4 size choice, 11 network error, 12 share error, 13
     * download error, 14 share-app error, 15 play-app error, 16 standard-size error. Other codes
     * go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            onDownloadDialogResult(resultCode);
        } else if (requestCode == 2) {
            onSizeDownloadDialogResult(resultCode);
        } else if (requestCode == 3) {
            onMediaDownloadDialogResult(resultCode);
        } else if (requestCode == 4) {
            onShareSizeDialogResult(resultCode, getSizeType(data));
        } else if (requestCode == 12) {
            onFailOsDialogResult(resultCode);
        } else if (requestCode == 13) {
            onFailOpDialogResult(resultCode);
        } else if (requestCode == 16) {
            onFailNsDialogResult(resultCode);
        } else if (requestCode == 14) {
            onShareFailedDismissed();
        } else if (requestCode == 15) {
            onFailPlDialogClosed();
        } else if (requestCode == 11) {
            onFailDlDialogClosed();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tagged so that dismissDownloadingDialog can find this dialog again through the same
     * FragmentManager.
     */
    @Override
    public void showDownloadingDialog() {

        if (!isAdded()) return;
        ProgressDialogFragment dialog =
                ProgressDialogFragment.newInstance(getString(R.string.loading));
        dialog.show(getParentFragmentManager(), "tag_downloading_dialog");
    }

    /**
     * Same layout as showDownloadError but with the share icon and title. The result returns as
     * request 12.
     */
    @Override
    public void showShareError(String code) {

        if (!isAdded()) return;
        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_share_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_share_error_title))
                .setMessage(getString(
                        R.string.dialog_backup_item_detail_general_purpose_error_message_format,
                        code))
                .setPositiveLabel(getString(R.string.close))
                .setNegativeLabel(getString(R.string.confirm_help))
                .setTargetFragment(this, 12)
                .build()
                .show(getParentFragmentManager(), "download_error");

        logEvent(DetailLogs.failOsDialogLog());
    }

    @Override
    public void dismissDownloadingDialog() {

        if (!isAdded()) return;
        ProgressDialogFragment dialog = (ProgressDialogFragment) getParentFragmentManager()
                .findFragmentByTag("tag_downloading_dialog");
        if (dialog != null) {
            // Dismissing while allowing state loss avoids an exception when this runs after the
            // host has saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * The receiver is registered before the service starts, so it is already listening when the
     * service broadcasts snackbar messages. onDetach unregisters it.
     */
    @Override
    public void startDownload() {

        BroadcastSender sender = BroadcastSender.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHOW_SNACKBAR_ACTION);
        sender.register(downloadReceiver, filter);

        DownloadService.startDownload(getContext(), boxMediaFile.getUniqId());
        showSnackbar(getString(R.string.message_dl_start));
    }

    @Override
    public void onShareFilesResult(List<Uri> uris, List<String> paths) {

        // Launches another app only while this fragment is resumed. When IntentUtils reports no
        // app could take the files, the share-app error dialog is shown instead.
        if (!isResumed()) return;
        boolean success = IntentUtils.shareFiles(getContext(), uris, paths);
        if (!success) {
            showShareAppError();
        }
    }

    /**
     * No-op when the host does not implement DetailTapListener or has detached.
     */
    protected void notifyDetailTapped() {

        if (listener != null) {
            listener.onDetailTapped(this);
        }
    }

    /**
     * Shows the formatted file size and a mobile data caution. Confirming (request 3) makes the
     * presenter share the downloaded file.
     */
    @Override
    public void showDownloadToPlayDialog() {

        if (!isAdded()) return;
        String fileSize = FileSizeFormatter.formatSize(boxMediaFile.getSize());
        String reason = getString(R.string.mobile_data_traffic_caution);
        String message = getString(
                R.string.dialog_backup_item_detail_dl_message_format_for_video,
                fileSize,
                reason);

        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_movie)
                .setTitle(getString(R.string.dialog_backup_item_detail_dl_to_play_title))
                .setMessage(message)
                .setPositiveLabel(getString(R.string.play))
                .setNegativeLabel(getString(R.string.cancel))
                .setTargetFragment(this, 3)
                .build()
                .show(getParentFragmentManager(), "download_to_play");

        logEvent(DetailLogs.downloadMediaDialogLog());
    }

    /**
     * Uses the same video message format as the play dialog. The result returns as request 2.
     */
    @Override
    public void showDownloadToShareDialog() {

        if (!isAdded()) return;
        String fileSize = FileSizeFormatter.formatSize(boxMediaFile.getSize());
        String reason = getString(R.string.mobile_data_traffic_caution);
        String message = getString(
                R.string.dialog_backup_item_detail_dl_message_format_for_video,
                fileSize,
                reason);

        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_share)
                .setTitle(getString(R.string.dialog_backup_item_detail_dl_to_share_title))
                .setMessage(message)
                .setPositiveLabel(getString(R.string.menu_share))
                .setNegativeLabel(getString(R.string.cancel))
                .setTargetFragment(this, 2)
                .build()
                .show(getParentFragmentManager(), "download_to_share");

        logEvent(DetailLogs.downloadSelectedDialogLog());
    }

    @Override
    public void showDownloadDialog() {

        if (!isAdded()) return;
        String fileSize = FileSizeFormatter.formatSize(boxMediaFile.getSize());
        String reason = getString(R.string.mobile_data_traffic_caution);
        // The message is chosen in order. Videos get the video format first, then other non-HEIF,
        // non-Live-Photo files get the standard format, and the rest get the cannot-display
        // format.
        String message = boxMediaFile.isVideo()
                ? getString(R.string.dialog_backup_item_detail_dl_message_format_for_video,
                        fileSize, reason)
                : !boxMediaFile.isHeif() && !boxMediaFile.isLivePhoto()
                ? getString(R.string.dialog_backup_item_detail_dl_message_format,
                        fileSize, reason)
                : getString(R.string.dialog_backup_item_detail_dl_message_format_for_cannot_display_data,
                        fileSize, reason);

        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_dl)
                .setTitle(getString(R.string.dialog_backup_item_detail_dl_title))
                .setMessage(message)
                .setPositiveLabel(getString(R.string.dialog_backup_item_detail_dl_button))
                .setNegativeLabel(getString(R.string.cancel))
                .setTargetFragment(this, 1)
                .build()
                .show(getParentFragmentManager(), "download");

        // A video counts as remote here because only HEIF or Live Photo files take the
        // entire-download log.
        if (!boxMediaFile.isHeif() && !boxMediaFile.isLivePhoto()) {
            logEvent(DetailLogs.downloadRemoteDialogLog());
        } else {
            logEvent(DetailLogs.downloadEntireDialogLog());
        }
    }

    @Override
    public void onPlayFileResult(Uri uri, String mimeType) {

        // Same resumed check as onShareFilesResult. A failed view intent shows the play-app error
        // (request 15).
        if (!isResumed()) return;
        boolean success = IntentUtils.viewFile(getContext(), uri, mimeType);
        if (!success) {
            showPlayAppError();
        }
    }

    @Override
    public void showDuplicateMessage() {

        if (!isAdded()) return;
        showSnackbar(getString(R.string.message_dl_duplicate));
    }

    @Override
    public void showShareStandardSizeError() {

        if (!isAdded()) return;
        new ConfirmDialog.Builder()
                .setIconResource(R.drawable.ic_ybkup_img_share_caution)
                .setTitle(getString(R.string.dialog_backup_item_detail_share_error_standard_size_title))
                .setMessage(getString(R.string.dialog_backup_item_detail_share_error_standard_size_message))
                .setPositiveLabel(getString(R.string.close))
                .setNegativeLabel(getString(R.string.confirm_help))
                .setTargetFragment(this, 16)
                .build()
                .show(getParentFragmentManager(), "share_standard_size_error");

        logEvent(DetailLogs.failNetworkDialogLog());
    }

    /**
     * The host context supplies every collaborator. The listener and logger are optional, but the
     * two checkers and the runner are checked to be non-null, so the host must implement
     * DuplicationCheckerProvider, TryableCheckerProvider and SecondaryProviderOwner. These run
     * before onCreate, which passes them to the presenter.
     */
    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
        if (activity instanceof DetailTapListener) {
            listener = (DetailTapListener) activity;
        }

        if (activity instanceof BackupItemLogger) {
            tracker = (BackupItemLogger) activity;
        }

        if (activity instanceof DuplicationCheckerProvider) {
            duplicationChecker = ((DuplicationCheckerProvider) activity).getDuplicationChecker();
        }

        if (activity instanceof TryableCheckerProvider) {
            tryableChecker = ((TryableCheckerProvider)activity).getTryableChecker();
        }

        if (activity instanceof SecondaryProviderOwner) {
            secondaryProvider = ((SecondaryProviderOwner)activity).getSecondaryProvider();
        }

        Preconditions.checkNotNull(duplicationChecker);
        Preconditions.checkNotNull(tryableChecker);
        Preconditions.checkNotNull(secondaryProvider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // getArguments must hold a BoxMediaFile under EXTRA_BOX_MEDIA_FILE, as createArguments
        // sets it. A missing value ends creation with an exception.
        boxMediaFile = getArguments().getParcelable(EXTRA_BOX_MEDIA_FILE);
        if (boxMediaFile == null) {
            throw new NullPointerException("mBoxMediaFile is null");
        }
        Context context = getContext();
        gestureDetector = new GestureDetector(getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);

        Analytics analytics = ComponentFactory.getContextExecutor(context);
        presenter = new BackupDetailPresenter2(
                this,
                ComponentFactory.createBoxFileService(context),
                ComponentFactory.createBoxSyncUseCase(context),
                ComponentFactory.createFetchThumbnailBoxFile(
                        context, secondaryProvider, analytics, duplicationChecker, tryableChecker),
                ComponentFactory.createFetchOriginalBoxFile(context, analytics, null),
                ComponentFactory.createSyncStatusStore(context),
                ComponentFactory.createMediaFileCursor(context),
                boxMediaFile);

        // On recreation, a progress dialog restored by the FragmentManager is removed, because the
        // presenter built here is new.
        if (savedInstanceState != null) {
            dismissDownloadingDialog();
        }
    }

    @Override
    public void setPresenter(BackupItemMenuView presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_backup_item_detail, menu);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        listener = null;
        tracker = null;
        // Unregisters the receiver that startDownload registered, so broadcasts no longer reach a
        // detached fragment.
        BroadcastSender.getInstance(getContext()).unregister(downloadReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The download item forwards to presenter.onBack and the share item to presenter.onLoad.
        // Each then logs a click under the detail_mn screen and returns true to consume the
        // selection.
        switch (item.getItemId()) {
            case R.id.menu_download:
                presenter.onBack();
                logClick("detail_mn", "dl", "0");
                return true;
            case R.id.menu_share:
                presenter.onLoad();
                logClick("detail_mn", "share", "0");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The presenter adjusts the menu first, so the log records the download item's state after
        // that adjustment.
        presenter.onPrepareMenu(menu);
        logEvent(DetailLogs.detailMenuLog(isDownloadMenuEnabled(menu)));
    }

    /**
     * This and the next two helpers drop the event when no tracker is attached, so callers never
     * need a null check.
     */
    protected void logEvent(CustomLogMap log) {

        if (tracker != null) {
            tracker.logCustomMap(log);
        }
    }

    protected void logParams(String target, HashMap<String, String> params) {

        if (tracker != null) {
            tracker.logCustomEvent(target, params);
        }
    }

    protected void logClick(String screen, String target, String category) {

        if (tracker != null) {
            tracker.logAction(screen, target, category);
        }
    }

    /**
     * With a double-tap listener set, GestureDetector reports this only after ruling out a double
     * tap. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        notifyDetailTapped();
        return false;
    }

    /**
     * Empty here. Subclasses may override it.
     */
    public void onDetailRefresh() {

    }

    /**
     * Shows each non-empty SHOW_SNACKBAR_ACTION message through showSnackbar, which does nothing
     * once the view is gone.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (SHOW_SNACKBAR_ACTION.equals(action)) {
                String message = intent.getStringExtra(EXTRA_SNACKBAR_MESSAGE);
                if (!TextUtils.isEmpty(message)) {
                    showSnackbar(message);
                }
            }
        }
    };

    /**
     * Share and movie network failures share one dialog and differ only in the icon.
     */
    @Override
    public void showShareNetworkError() {

        showDownloadNetworkError(R.drawable.ic_ybkup_img_share_caution);
    }

    @Override
    public void showMovieDownloadError() {

        showDownloadNetworkError(R.drawable.ic_ybkup_img_movie_caution);
    }

    /**
     * The dialog has only a close label. Its result returns as request 11 and is logged as a
     * close.
     */
    protected void showDownloadNetworkError(int resid) {

        if (!isAdded()) return;
        new ConfirmDialog.Builder()
                .setIconResource(resid)
                .setTitle(getString(R.string.dialog_backup_item_detail_dl_error_title))
                .setMessage(getString(
                        R.string.dialog_backup_item_detail_general_purpose_error_message))
                .setNegativeLabel(getString(R.string.close))
                .setTargetFragment(this, 11)
                .build()
                .show(getParentFragmentManager(), "download_network_error");

        logEvent(DetailLogs.failDownloadDialogLog());
    }

    /**
     * Returning true claims the down event. A touch handler that returns the detector's result
     * needs this to receive the rest of the gesture, including the tap that reaches
     * onSingleTapConfirmed.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Implemented by the host. onAttach reads this and the next two interfaces and requires all
     * three.
     */
    public interface DuplicationCheckerProvider {
        ConcurrentDuplicationChecker<String> getDuplicationChecker();
    }

    public interface TryableCheckerProvider {
        TryableChecker<String> getTryableChecker();
    }

    public interface SecondaryProviderOwner {

        UseCaseRunner getSecondaryProvider();
    }
}
