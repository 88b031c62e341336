/*
 * Shows a one-time dialog with address-book, image and video rows, each greyed out as not_target
 * when the presenter says its type is disabled. show() gates on shouldShow and a persistent
 * GlobalConfig flag, and passes the counts in the argument bundle. onCreateDialog reads the
 * counts, builds the presenter (whose start sends the page log), then binds the three rows. Every
 * dismissal ends in onDismiss, which reports RESULT_CANCELED to the target fragment.
 */
package sysalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.analytics.AnalyticsLogger;
import app.backup2.GlobalConfig;
import app.core.ComponentFactory;
import app.dialog.RetainingDialogFragment;

import jp.co.weltalin.android.ybackup.R;

public class SysaLiaSettingsDialog extends RetainingDialogFragment implements View.OnClickListener, SysaLiaHost {

    /**
     * Assigned in onCreateDialog, and the bind methods dereference it, so they must run after that
     * assignment.
     */
    private DialogPresenter presenter;
    private AnalyticsLogger statusLogger;

    /**
     * All three bind methods follow one pattern: an enabled type gets the on icon, count text and
     * on background; a disabled one gets the off icon, not_target and the off background.
     */
    private void bindAddressBookCount(Dialog dialog, int countAddressBook) {
        ImageView imageView = dialog.findViewById(R.id.image_dialog_first_backup_settings_addressbook);
        TextView textView = dialog.findViewById(R.id.text_dialog_first_backup_settings_addressbook_count);
        if (presenter.isTargetType("vcf")) {
            imageView.setImageResource(R.drawable.ic_ybkup_ic_start_phonebook_on);
            // The address book shows presence, not a number: a count of 12 gives exist, while 0 or
            // a negative count gives none.
            textView.setText(countAddressBook > 0 ? R.string.exist : R.string.none);
            textView.setBackgroundResource(R.drawable.first_backup_settings_dialog_count_background_on);
        } else {
            imageView.setImageResource(R.drawable.ic_ybkup_ic_start_phonebook_off);
            textView.setText(R.string.not_target);
            textView.setBackgroundResource(R.drawable.first_backup_settings_dialog_count_background_off);
        }
    }

    private void bindImageCount(Dialog dialog, int countImage) {
        ImageView imageView = dialog.findViewById(R.id.image_dialog_first_backup_settings_image);
        TextView textView = dialog.findViewById(R.id.text_dialog_first_backup_settings_image_count);
        if (presenter.isTargetType("image")) {
            imageView.setImageResource(R.drawable.ic_ybkup_ic_start_photo_on);
            // Image and video counts go in as the format argument, for example 5 into
            // message_simple_image_count_format.
            textView.setText(getString(R.string.message_simple_image_count_format, countImage));
            textView.setBackgroundResource(R.drawable.first_backup_settings_dialog_count_background_on);
        } else {
            imageView.setImageResource(R.drawable.ic_ybkup_ic_start_photo_off);
            textView.setText(R.string.not_target);
            textView.setBackgroundResource(R.drawable.first_backup_settings_dialog_count_background_off);
        }
    }

    private void bindVideoCount(Dialog dialog, int countVideo) {
        ImageView imageView = dialog.findViewById(R.id.image_dialog_first_backup_settings_video);
        TextView textView = dialog.findViewById(R.id.text_dialog_first_backup_settings_video_count);
        if (presenter.isTargetType("video")) {
            imageView.setImageResource(R.drawable.ic_ybkup_ic_start_movie_on);
            textView.setText(getString(R.string.message_simple_video_count_format, countVideo));
            textView.setBackgroundResource(R.drawable.first_backup_settings_dialog_count_background_on);
        } else {
            imageView.setImageResource(R.drawable.ic_ybkup_ic_start_movie_off);
            textView.setText(R.string.not_target);
            textView.setBackgroundResource(R.drawable.first_backup_settings_dialog_count_background_off);
        }
    }

    /**
     * Checks run in order and the first rejection wins. Only the no-targets case writes state.
     */
    public static boolean shouldShow(FragmentManager fragmentManager, Bundle args) {
        GlobalConfig config = GlobalConfig.peekInstance();
        if (config.isSysaLiaSettingsDialogShown()) {
            return false;
        }
        // Rejects a second instance while one with the shared tag is still held by the fragment
        // manager.
        if (null != fragmentManager.findFragmentByTag("tag_first_backup_settings_dialog")) {
            return false;
        }
        // A null bundle skips this check and allows showing. A bundle with nothing to count marks
        // the dialog shown, so it is never offered again even if items appear later.
        if (args != null && !hasTargets(args)) {
            config.setSysaLiaSettingsDialogShown(true);
            return false;
        }
        return true;
    }

    public static void show(Fragment targetFragment, int requestCode, Bundle args) {
        // getParentFragmentManager needs an attached fragment, so calls from an unattached one are
        // ignored.
        if (!targetFragment.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = targetFragment.getParentFragmentManager();
        if (!shouldShow(fragmentManager, args)) {
            return;
        }
        SysaLiaSettingsDialog dialog = new SysaLiaSettingsDialog();
        // The target fragment and request code are what onDismiss later reports back to.
        dialog.setTargetFragment(targetFragment, requestCode);
        dialog.setArguments(args);
        // commitAllowingStateLoss lets this run after the host saved its state, but then the add
        // can be lost on restore.
        fragmentManager.beginTransaction()
                .add(dialog, "tag_first_backup_settings_dialog")
                .commitAllowingStateLoss();
        // Once this is set, every later shouldShow returns false at its first check.
        GlobalConfig.peekInstance().setSysaLiaSettingsDialogShown(true);
    }

    /**
     * Sums the counts for the types GlobalConfig treats as regular backup targets, with absent
     * keys counting 0. For example, with vcf and image targeted but not video, counts 0, 3 and 8
     * sum to 3, giving true. With only video items the sum is 0, giving false.
     */
    private static boolean hasTargets(Bundle args) {
        GlobalConfig config = GlobalConfig.peekInstance();
        int countTarget = 0;
        if (config.isRegularBackupTarget("vcf")) {
            countTarget += args.getInt("key_addressbook_count", 0);
        }
        if (config.isRegularBackupTarget("image")) {
            countTarget += args.getInt("key_image_count", 0);
        }
        if (config.isRegularBackupTarget("video")) {
            countTarget += args.getInt("key_video_count", 0);
        }
        return countTarget > 0;
    }

    /**
     * Makes the dialog full width with height fitted to content and sets its background. The null
     * checks make it a no-op when there is no dialog or window.
     */
    private void applyWindowLayout() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(R.drawable.first_backup_settings_dialog_background);
    }

    // ダイアログ設定の反映
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateDialog, so the window adjusted is the one built there.
        super.onActivityCreated(savedInstanceState);
        applyWindowLayout();
    }

    // 閉じるボタンの処理
    @Override
    public void onClick(View view) {
        Dialog dialog = getDialog();
        // Dismissal and the click log happen only while the dialog is showing, so a second tap
        // logs nothing. dismiss then reaches onDismiss.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            statusLogger.logClick(SysaLiaLog.Ids.MODULE, SysaLiaLog.Ids.ACTION_CLOSE);
        }
    }

    // ダイアログ生成
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        // Missing arguments become an empty bundle, so every count reads 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int countAddressBook = args.getInt("key_addressbook_count");
        int countImage = args.getInt("key_image_count");
        int countVideo = args.getInt("key_video_count");

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_first_backup_settings);
        // Must exist before presenter.start(), which calls back into sendPageLog and uses this
        // logger.
        statusLogger = new AnalyticsLogger(getContext(), AnalyticsLogger.PageData.BACKUP_STATUS);

        // The AutoBackupSettings returned by ComponentFactory.createBoxFileHelper answers every
        // isTargetType check.
        presenter = new DialogPresenterImpl(
                this,
                ComponentFactory.createBoxFileHelper(getContext())
        );
        presenter.start();

        bindAddressBookCount(dialog, countAddressBook);
        bindImageCount(dialog, countImage);
        bindVideoCount(dialog, countVideo);

        View closeButton = dialog.findViewById(R.id.btn_dialog_first_backup_settings_close);
        closeButton.setOnClickListener(this);

        // The fragment is its own dismiss listener, so the close button, back and dismiss all end
        // in onDismiss.
        dialog.setOnDismissListener(this);
        // Outside taps don't close the dialog; only the close button and back remain.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    // ダイアログのクローズ
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports RESULT_CANCELED with no data under the request code from show, whatever closed
        // the dialog.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }

    // ログの送信
    @Override
    public void sendPageLog() {
        // Called from presenter.start(), so it runs each time onCreateDialog runs.
        statusLogger.logViewListWithStatus(SysaLiaLog.buildCloseLog());
    }
}
