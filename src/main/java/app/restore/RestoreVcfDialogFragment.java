/*
 * Builds the dialog that asks whether to restore a VCF file, on top of ConfirmDialogFragment,
 * whose button listener receives both the positive and the negative choice. The message is a
 * custom TextView so its text size and padding can be set, and the button sizes are adjusted in an
 * OnShowListener. Cancelling the dialog finishes the host activity.
 */
package app.restore;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.dialog.ConfirmDialogFragment;

import jp.co.weltalin.android.ybackup.R;

/**
 * VCFファイルの復元を行うかの可否を選択するDialog.
 */
public class RestoreVcfDialogFragment extends ConfirmDialogFragment {
    /**
     * Fragmentを生成する
     */
    public static RestoreVcfDialogFragment newInstance() {
        return new RestoreVcfDialogFragment();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling closes the whole host screen, not only the dialog, so the fragment must still
        // be attached to an activity here.
        getActivity().finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ActivationAlertDialog);
        builder.setTitle(R.string.restore_vcf_dialog_title);
        builder.setPositiveButton(R.string.restore_vcf_dialog_positive, getButtonListener());
        builder.setNegativeButton(R.string.restore_vcf_dialog_negative, getButtonListener());

        // Dialogのメッセージ部分をカスタマイズ
        Resources res = getResources();
        TextView textView = new TextView(getContext());
        textView.setText(R.string.restore_vcf_dialog_message);
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_large));

        int padding = res.getDimensionPixelSize(R.dimen.spacing_level_3);
        textView.setPadding(padding, padding, padding, padding);

        builder.setView(textView);

        // 表示後にボタンの設定
        final AlertDialog dialog = builder.create();
        // Outside taps do not cancel, so onCancel and its finish come only from other cancel
        // paths, such as the back key.
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog creates its buttons only when it is shown, so getButton would return null
        // before this callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                final int paddingX = getResources().getDimensionPixelSize(R.dimen.spacing_level_2);
                final float textSize = getResources().getDimension(R.dimen.text_middle);

                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Only the horizontal padding is replaced; each button keeps the top and bottom
                // padding from its theme.
                positiveButton.setPadding(paddingX, positiveButton.getPaddingTop(), paddingX,
                        positiveButton.getPaddingBottom());
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setPadding(paddingX, negativeButton.getPaddingTop(), paddingX,
                        negativeButton.getPaddingBottom());
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });

        return dialog;
    }

}
