/*
 * Shows an agreement dialog that cannot be dismissed and reports the user's choice to the host.
 * Its HTML message sits in a custom layout. The host is captured in onAttach and must implement
 * AgreementDialogListener: the positive button calls onAgreementAccepted and the negative calls
 * onAgreementCancelled. The reference is dropped in onDetach, and if the host lacks the interface
 * the buttons only close the dialog.
 */
package jp.co.weltalin.android.ybackup.carrier.sbm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.weltalin.android.ybackup.R;

public class AgreementDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    // Implemented by the host activity to receive the dialog result
    public interface AgreementDialogListener {
        void onAgreementCancelled();
        void onAgreementAccepted();
    }

    private AgreementDialogListener listener;


    public static AgreementDialogFragment newInstance() {
        return new AgreementDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements the listener is kept; otherwise listener stays null and
        // onClick returns early.
        if (context instanceof AgreementDialogListener) {
            listener = (AgreementDialogListener) context;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null) {
            return;
        }
        // Only positive and negative buttons are set, so any other id falls through with no
        // callback.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                listener.onAgreementAccepted();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                listener.onAgreementCancelled();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Together with setCanceledOnTouchOutside below, this stops back presses and outside taps
        // from closing the dialog, so the user must pick one of the two buttons.
        setCancelable(false);

        // The string resource is parsed as HTML so its markup shows as styled text in TextMessage.
        Spanned spanned_message = Html.fromHtml(getString(R.string.sbm_agreement_dialog_message_permission));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog attaches the view through setView.
        View dialogView = inflater.inflate(R.layout.fragment_sbm_agreement, null);
        TextView messageText = dialogView.findViewById(R.id.TextMessage);
        messageText.setText(spanned_message);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
        builder.setTitle(R.string.sbm_agreement_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.sbm_agreement_dialog_button_positive, this)
                .setNegativeButton(R.string.sbm_agreement_dialog_button_negative, this);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity that is going away.
        listener = null;
    }

}
