/*
 * Builds an update-notice alert from an UpdateNotice stored in the fragment arguments, and handles
 * its buttons. onCreateDialog sets the title, message and button labels and logs a view event. The
 * shared clickListener reads the same argument again to open the store or action URI, or to send
 * the app to the background for forced updates. onStart records the notice id and the time in the
 * update-check config each time the dialog becomes visible.
 */
package app.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AnalyticsLogger;
import app.core.ComponentFactory;
import app.dialog.RetainingDialogFragment;
import app.prefs.IntentUtils;
import app.versioncheck.UpdateCheckConfig;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.android.ybackup.data.updatecheck.UpdateNotice;

public class UpdateNoticeDialogFragment extends RetainingDialogFragment {

    /**
     * Created in onCreateDialog, so trackEvent must not run before the dialog has been built.
     */
    private AnalyticsLogger analyticsTracker;

    /**
     * One listener serves both buttons and branches on `which` and on the notice type. For a type
     * code that is neither NORMAL nor FORCE, a click does nothing here beyond the dialog closing.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Bundle args = getArguments();
            UpdateNotice notice = args == null ? null : args.<UpdateNotice>getParcelable("extra_argument_update_notice");

            if (notice == null) {
                return;
            }

            int type = notice.getType();
            UpdateNotice.Action action = notice.getPositiveAction();
            // When the notice has no positive action, the URI falls back to a URL string resource,
            // so the positive button always has somewhere to go.
            Uri uri = action == null ? Uri.parse(getString(R.string.url_google_play_ybackup_app)) : action.getUri();

            if (type == UpdateNotice.UpdateType.NORMAL.getCode()) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IntentUtils.viewUri(getContext(), uri);
                    trackEvent("ok", "normal");
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    trackEvent("close", "normal");
                }
            } else if (type == UpdateNotice.UpdateType.FORCE.getCode()) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IntentUtils.viewUri(getContext(), uri);
                    trackEvent("ok", "force");
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // For a forced update, declining does not let the user continue. The whole
                    // task moves to the background instead.
                    getActivity().moveTaskToBack(true);
                    trackEvent("close", "force");
                }
            }
        }
    };

    /**
     * Stores the shown notice's id and the current time. Nothing is written when the argument or
     * the context is missing.
     */
    private void recordNotified() {
        Bundle args = getArguments();
        UpdateNotice notice = args == null ? null : args.<UpdateNotice>getParcelable("extra_argument_update_notice");
        Context context = getContext();
        if (notice == null || context == null) {
            return;
        }

        UpdateCheckConfig config = ComponentFactory.createUpdateCheckConfig(context);
        config.setLastNoticedId(notice.getId());
        config.setLastNoticedTime(System.currentTimeMillis());
    }

    /**
     * Logs under one event name, with the button action and the update type as parameters, for
     * example ("ok", "force").
     */
    private void trackEvent(String action, String type) {
        analyticsTracker.logEventWithData(
                "dlg_update_notification",
                ActionTypeParams.createParams(action, type)
        );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        UpdateNotice notice = args == null ? null : args.<UpdateNotice>getParcelable("extra_argument_update_notice");

        analyticsTracker = new AnalyticsLogger(getContext());

        String title;
        String message;
        UpdateNotice.Action positive;
        UpdateNotice.Action negative;

        // Without a notice, the title and message come from default string resources. No view
        // event is logged in that case.
        if (notice == null) {
            // 匹るノーティスがない場合「いいえ」「はい」固定
            title = context.getString(R.string.update_notification_title_default);
            message = context.getString(R.string.update_notification_message_default);
            positive = null;
            negative = null;
        } else {
            title = notice.getTitle();
            message = notice.getMessage();
            positive = notice.getPositiveAction();
            negative = notice.getNegativeAction();

            // Logged each time the dialog is created, including re-creation after a configuration
            // change.
            trackEvent("view", UpdateNotice.UpdateType.labelForType(notice.getType()));
        }

        // A missing action falls back to the plain yes or no string for that button.
        String positiveButton = positive == null ? context.getString(R.string.yes) : positive.getLabel();
        String negativeButton = negative == null ? context.getString(R.string.no) : negative.getLabel();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BasicAlertDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, clickListener);
        builder.setNegativeButton(negativeButton, clickListener);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to a visible dialog refreshes the recorded time.
        recordNotified();
    }
}
