/*
 * Shows a modal alert built from a Bundle of arguments and reports which button was pressed as a
 * result code. The nested Builder stores only the options that were set into the arguments,
 * attaches the target fragment and request code, and sets whether the dialog can be cancelled.
 * onCreateDialog reads those arguments back each time the dialog is created or recreated. One
 * shared click listener turns the button into a result code and passes it to the target fragment
 * through onActivityResult, or else to a hosting activity that implements ResultListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.weltalin.android.ybackup.R;

@Deprecated
public class ConfirmDialogFragment extends RetainingDialogFragment {

    /**
     * Maps the pressed button to a result code: positive gives RESULT_OK, neutral gives
     * RESULT_FIRST_USER, and negative or any other value leaves RESULT_CANCELED. All three buttons
     * share this listener, so the which argument is the only thing that tells them apart.
     */
    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            int resultCode = Activity.RESULT_CANCELED;
            Fragment targetFragment = ConfirmDialogFragment.this.getTargetFragment();
            FragmentActivity activity = ConfirmDialogFragment.this.getActivity();
            int requestCode = ConfirmDialogFragment.this.getTargetRequestCode();
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    resultCode = Activity.RESULT_OK;
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    resultCode = Activity.RESULT_FIRST_USER;
                    break;
            }
            // A target fragment takes priority and receives the code with null data. Without one,
            // the activity is told only when the request code is above -1, which is the Builder's
            // default, so a dialog built without a request code reports to no activity.
            if (targetFragment != null) {
                targetFragment.onActivityResult(requestCode, resultCode, null);
            } else if (requestCode > -1 && activity instanceof ConfirmDialogFragment.ResultListener) {
                ((ConfirmDialogFragment.ResultListener) activity).onDialogResult(requestCode, resultCode);
            }

        }
    };

    /**
     * Inflates the title layout without a parent and sets its text. Returns null when there is no
     * activity or no title, and onCreateDialog then sets no title at all.
     */
    private TextView createTitleView(Activity activity, String title) {
        if (activity != null && title != null) {
            TextView titleView = (TextView) activity.getLayoutInflater().inflate(R.layout.textview_dialog_title, null, false);
            titleView.setText(title);
            return titleView;
        } else {
            return null;
        }
    }

    /**
     * Returns null for an id of zero or below. That is what onCreateDialog passes when no view was
     * stored, because Bundle.getInt defaults to 0.
     */
    private View createCustomView(int resId) {
        return resId <= 0 ? null : LayoutInflater.from(getActivity()).inflate(resId, null);
    }

    /**
     * Adds the fragment through its own transaction instead of DialogFragment.show.
     * commitAllowingStateLoss does not throw when the host state is already saved, but the add can
     * then be lost when that state is restored.
     */
    public void showDialog(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reads every option from the arguments, so a fragment without arguments fails here. Absent
     * keys fall back to the Bundle defaults of null, false and 0, so each optional part is added
     * only when a value was stored.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BasicAlertDialog);
        Bundle mArguments = getArguments();
        TextView titleView = createTitleView(getActivity(), mArguments.getString("title"));
        if (titleView != null) {
            builder.setCustomTitle(titleView);
        }

        // Spanned messages are parsed as HTML; any other message is shown as plain text.
        if (mArguments.getBoolean("is_spanned")) {
            builder.setMessage(Html.fromHtml(mArguments.getString("message")));
        } else {
            builder.setMessage(mArguments.getString("message"));
        }

        // Each button appears only if its label was given, so a dialog given no labels has no
        // buttons.
        String positive = mArguments.getString("positive_button_label");
        if (positive != null) {
            builder.setPositiveButton(positive, buttonListener);
        }

        String neutral = mArguments.getString("neutral_button_label");
        if (neutral != null) {
            builder.setNeutralButton(neutral, buttonListener);
        }

        String negative = mArguments.getString("negative_button_label");
        if (negative != null) {
            builder.setNegativeButton(negative, buttonListener);
        }

        // Icon and view ids are used only when they are positive, because 0 means the key was
        // absent.
        int icon = mArguments.getInt("icon");
        if (icon > 0) {
            builder.setIcon(icon);
        }

        View customView = createCustomView(mArguments.getInt("view"));
        if (customView != null) {
            builder.setView(customView);
        }

        return builder.create();
    }

    /**
     * Returns the same listener instance the buttons use, so anything else wired to it delivers
     * results in the same way.
     */
    protected DialogInterface.OnClickListener getButtonListener() {
        return this.buttonListener;
    }

    /**
     * Holds options with null or -1 meaning unset and turns them into a fragment in build. Only
     * values that were set reach the arguments, so the Bundle defaults read in onCreateDialog
     * still mean "absent".
     */
    public static class Builder {
        private String title = null;
        private String message = null;
        private String positiveLabel = null;
        private String neutralLabel = null;
        private String negativeLabel = null;
        private boolean spanned = false;
        private Fragment targetFragment = null;
        private int requestCode = -1;
        private int viewResId = -1;
        private int iconResId = -1;
        private boolean cancelable = true;

        public ConfirmDialogFragment build() {
            ConfirmDialogFragment f = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            if (title != null) {
                args.putString("title", title);
            }

            if (message != null) {
                args.putString("message", message);
            }

            if (positiveLabel != null) {
                args.putString("positive_button_label", positiveLabel);
            }

            if (neutralLabel != null) {
                args.putString("neutral_button_label", neutralLabel);
            }

            if (negativeLabel != null) {
                args.putString("negative_button_label", negativeLabel);
            }

            // The flag is stored only when true, because an absent key already reads back as
            // false.
            if (spanned) {
                args.putBoolean("is_spanned", spanned);
            }

            if (viewResId > 0) {
                args.putInt("view", viewResId);
            }

            if (iconResId > 0) {
                args.putInt("icon", iconResId);
            }

            f.setArguments(args);
            // Always passes both the target and the request code, even at their defaults, so a
            // dialog with no target keeps -1 and the listener's activity path stays off.
            f.setTargetFragment(targetFragment, requestCode);
            f.setCancelable(cancelable);
            return f;
        }

        public Builder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder negativeButton(String label) {
            negativeLabel = label;
            return this;
        }

        public Builder neutralButton(String label) {
            neutralLabel = label;
            return this;
        }

        public Builder positiveButton(String positiveLabel) {
            this.positiveLabel = positiveLabel;
            return this;
        }

        public Builder spanned(boolean spanned) {
            this.spanned = spanned;
            return this;
        }

        public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
            this.targetFragment = targetFragment;
            this.requestCode = requestCode;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Implemented by a hosting activity to receive the request and result codes when the dialog
     * has no target fragment.
     */
    public interface ResultListener {
        void onDialogResult(int requestCode, int resultCode);
    }
}
