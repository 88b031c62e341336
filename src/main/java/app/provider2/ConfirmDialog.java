/*
 * A dialog fragment that shows an optional icon, a title, an optional message and up to two
 * buttons, all read from the arguments Bundle that Builder.build fills. onCreateView picks which
 * button views to use from the labels present, and both buttons share one click listener. A click
 * dismisses the dialog and sends OK or CANCELED to the target fragment through onActivityResult,
 * or, with no target fragment, to an activity implementing DialogResultListener. show adds the
 * fragment in a transaction committed even after state saving.
 */
package app.provider2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.RetainingDialogFragment;

import jp.co.weltalin.android.ybackup.R;

public class ConfirmDialog extends RetainingDialogFragment {
    /**
     * One listener serves every button; the clicked view's id alone decides the result code.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Target fragment and request code come from setTargetFragment, which Builder.build
            // calls with its stored values.
            Fragment targetFragment = ConfirmDialog.this.getTargetFragment();
            FragmentActivity activity = ConfirmDialog.this.getActivity();
            int targetRequestCode = ConfirmDialog.this.getTargetRequestCode();
            int id = view.getId();
            // RESULT_OK is given for button_positive and button_positive_only. Every other button
            // gives RESULT_CANCELED.
            int resultCode = Activity.RESULT_OK;
            if (id != R.id.button_positive && id != R.id.button_positive_only) {
                resultCode = Activity.RESULT_CANCELED;
            }
            Dialog dialog = ConfirmDialog.this.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            // A target fragment takes priority. Without one, the activity is told only when the
            // request code is above -1: Builder.setTargetFragment(null, 5) routes the result to a
            // listening activity, while the Builder default of -1 sends it nowhere.
            if (targetFragment != null) {
                targetFragment.onActivityResult(targetRequestCode, resultCode, null);
            } else if (targetRequestCode > -1 && (activity instanceof DialogResultListener)) {
                ((DialogResultListener) activity).onDialogResult(targetRequestCode, resultCode);
            }
        }
    };

    /**
     * Lets a hosting activity receive the request code and result when no target fragment is set.
     */
    public interface DialogResultListener {
        void onDialogResult(int requestCode, int resultCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        // A ColorDrawable of Color.TRANSPARENT is fully transparent, so only the inflated layout
        // shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.dialog_basic_custom, viewGroup);
        // Dialogs made by Builder.build always carry arguments, even if empty; this method reads
        // them without a null check.
        Bundle arguments = getArguments();
        // getInt gives 0 when no icon was stored, so the image is hidden.
        int iconRes = arguments.getInt("image");
        ImageView imageView = inflate.findViewById(R.id.img_main);
        if (iconRes > 0) {
            imageView.setImageResource(iconRes);
        } else {
            imageView.setVisibility(View.GONE);
        }
        ((TextView) inflate.findViewById(R.id.txt_dialog_title)).setText(arguments.getString("title"));
        String message = arguments.getString("message");
        TextView textView = inflate.findViewById(R.id.txt_dialog_message);
        if (message != null) {
            textView.setText(message);
        } else {
            textView.setVisibility(View.GONE);
        }
        String positiveLabel = arguments.getString("positive_button_label");
        String negativeLabel = arguments.getString("negative_button_label");
        // The pair of button views is used only when both labels exist. Example: positive "OK"
        // with no negative label uses button_positive_only and leaves the negative button
        // untouched; both labels use button_positive and button_negative.
        Button positiveButton = inflate.findViewById(negativeLabel != null ? R.id.button_positive : R.id.button_positive_only);
        // A button gets its text, listener and visibility only when its label was given.
        if (positiveLabel != null) {
            positiveButton.setText(positiveLabel);
            positiveButton.setOnClickListener(this.buttonListener);
            positiveButton.setVisibility(View.VISIBLE);
        }
        Button negativeButton = inflate.findViewById(positiveLabel != null ? R.id.button_negative : R.id.button_negative_only);
        if (negativeLabel != null) {
            negativeButton.setText(negativeLabel);
            negativeButton.setOnClickListener(this.buttonListener);
            negativeButton.setVisibility(View.VISIBLE);
        }
        return inflate;
    }

    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // commitAllowingStateLoss lets the dialog be added even after the host saved its state, at
        // the cost that the addition can be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Collects the dialog settings; unset values stay at their defaults and are left out of the
     * Bundle, so onCreateView sees them as absent.
     */
    public static class Builder {
        private boolean cancelable = true;
        private int iconRes = -1;
        private String message = null;
        private String negativeLabel = null;
        private String positiveLabel = null;
        private int requestCode = -1;
        private Fragment targetFragment = null;
        private String title = null;

        public ConfirmDialog build() {
            ConfirmDialog confirmDialog = new ConfirmDialog();
            Bundle bundle = new Bundle();
            // Only positive resource ids are stored; with the default of -1 no image key is
            // written and the icon is hidden.
            if (this.iconRes > 0) {
                bundle.putInt("image", this.iconRes);
            }
            if (this.title != null) {
                bundle.putString("title", this.title);
            }
            if (this.message != null) {
                bundle.putString("message", this.message);
            }
            if (this.positiveLabel != null) {
                bundle.putString("positive_button_label", this.positiveLabel);
            }
            if (this.negativeLabel != null) {
                bundle.putString("negative_button_label", this.negativeLabel);
            }
            confirmDialog.setArguments(bundle);
            confirmDialog.setTargetFragment(this.targetFragment, this.requestCode);
            // Cancelable defaults to true, so back press and outside taps may dismiss the dialog,
            // which does not run the button listener.
            confirmDialog.setCancelable(this.cancelable);
            return confirmDialog;
        }

        public Builder setCancelable(boolean z) {
            this.cancelable = z;
            return this;
        }

        public Builder setIconResource(int i) {
            this.iconRes = i;
            return this;
        }

        public Builder setMessage(String str) {
            this.message = str;
            return this;
        }

        public Builder setNegativeLabel(String str) {
            this.negativeLabel = str;
            return this;
        }

        public Builder setPositiveLabel(String str) {
            this.positiveLabel = str;
            return this;
        }

        public Builder setTargetFragment(Fragment fragment, int i) {
            this.targetFragment = fragment;
            this.requestCode = i;
            return this;
        }

        public Builder setTitle(String str) {
            this.title = str;
            return this;
        }
    }
}
