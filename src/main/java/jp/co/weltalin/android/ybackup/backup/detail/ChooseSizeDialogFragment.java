/*
 * Shows a dialog where the user picks a standard or an original size, each radio label showing a
 * formatted byte count, and reports the choice back. Builder packs the options into the fragment's
 * argument Bundle and target fragment, and onCreateView reads that Bundle to fill in the message,
 * radio labels and buttons. A tap on either shown button goes to the shared click listener. It
 * maps the checked radio to a SizeType and sends it with RESULT_OK or RESULT_CANCELED to the
 * target fragment or, with none, to a listening activity, then dismisses the dialog.
 */
package jp.co.weltalin.android.ybackup.backup.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import app.dialog.RetainingDialogFragment;
import app.ui.anim.FileSizeFormatter;
import jp.co.weltalin.android.ybackup.R;

public class ChooseSizeDialogFragment extends RetainingDialogFragment {

    /**
     * Each constant carries the id of its radio button in the layout, which selectedSize compares
     * against the checked id.
     */
    public enum SizeType {
        STANDARD(R.id.radio_dialog_choose_size_standard),
        ORIGINAL(R.id.radio_dialog_choose_size_original);
        public final int radioId;
        SizeType(int radioId) {
            this.radioId = radioId;
        }
    }

    /**
     * Collects the dialog options; nothing reaches a fragment until build() is called.
     */
    public static class Builder {

        private boolean canDisplayOriginal = true;

        /**
         * -1 means no size given; build() stores only positive sizes, so 0 also counts as none.
         */
        private long standardSize = -1;

        private long originalSize = -1;

        /**
         * A null label leaves its button hidden in onCreateView.
         */
        private String positiveLabel = null;

        private String negativeLabel = null;

        private Fragment targetFragment = null;

        /**
         * Stays -1 unless setTargetFragment is called, and the click listener reports to the
         * activity only when this is above -1.
         */
        private int targetRequestCode = -1;

        private boolean cancelable = true;

        public Builder setCanDisplayOriginal(boolean v) {
            this.canDisplayOriginal = v;
            return this;
        }

        public Builder setStandardSize(long v) {
            this.standardSize = v;
            return this;
        }

        public Builder setOriginalSize(long v) {
            this.originalSize = v;
            return this;
        }

        public Builder setPositiveButtonLabel(String v) {
            this.positiveLabel = v;
            return this;
        }

        public Builder setNegativeButtonLabel(String v) {
            this.negativeLabel = v;
            return this;
        }

        public Builder setTargetFragment(Fragment fragment, int requestCode) {
            this.targetFragment = fragment;
            this.targetRequestCode = requestCode;
            return this;
        }

        /**
         * Absent Bundle keys make onCreateView fall back to -1 for sizes and null for labels, so
         * only set values are stored. The target fragment and request code are passed on even when
         * null and -1.
         */
        public ChooseSizeDialogFragment build() {
            var fragment = new ChooseSizeDialogFragment();
            var args = new Bundle();
            args.putBoolean(CAN_DISPLAY_ORIGINAL, this.canDisplayOriginal);
            if (standardSize > 0) {
                args.putLong("standard_size", standardSize);
            }
            if (originalSize > 0) {
                args.putLong("original_size", originalSize);
            }
            if (positiveLabel != null) {
                args.putString("positive_button_label", positiveLabel);
            }
            if (negativeLabel != null) {
                args.putString("negative_button_label", negativeLabel);
            }

            fragment.setArguments(args);
            fragment.setTargetFragment(targetFragment, targetRequestCode);
            fragment.setCancelable(cancelable);
            return fragment;
        }
    }

    private static final String CAN_DISPLAY_ORIGINAL = "can_display_original";

    private RadioGroup sizeRadioGroup;

    /**
     * Shared by both buttons: the clicked view's id decides the result code, and the selection is
     * read at click time. Example: with setTargetFragment never called the request code is -1, so
     * neither a target nor the activity is told, but the dialog is still dismissed.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SizeType selected = selectedSize();
            final int requestCode = getTargetRequestCode();
            final int resultCode =
                    (v.getId() == R.id.button_positive) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            var target = getTargetFragment();
            var activity = getActivity();
            if (target != null) {
                // The selection travels as the enum name under "size_type_name", which
                // SizeType.valueOf can turn back into the constant.
                var i = new Intent();
                i.putExtra("size_type_name", selected.name());
                target.onActivityResult(requestCode, resultCode, i);
            } else if (requestCode > -1 && activity instanceof OnSizeSelectedListener) {
                ((OnSizeSelectedListener)activity).onSizeSelected(requestCode, resultCode, selected);
            }
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    public interface OnSizeSelectedListener {
        void onSizeSelected(int requestCode, int resultCode, SizeType selected);
    }

    /**
     * If FileSizeFormatter throws IllegalArgumentException, the radio label shows a fixed string
     * instead of a byte count.
     */
    private String formatSize(long size) {
        try {
            return FileSizeFormatter.formatSize(size);
        } catch (IllegalArgumentException e) {
            return getString(R.string.dialog_backup_item_detail_choose_size_radio_shrink_image);
        }
    }

    /**
     * Any checked id other than the original button's, including -1 when nothing is checked,
     * yields STANDARD.
     */
    private SizeType selectedSize() {
        final int checkedId = sizeRadioGroup.getCheckedRadioButtonId();
        return checkedId == SizeType.ORIGINAL.radioId
                ? SizeType.ORIGINAL
                : SizeType.STANDARD;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        // A titleless window with a transparent background, so only the inflated layout is drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_size, container);
        final var args = this.getArguments();

        // Chooses between two message strings; both embed the mobile data caution text.
        boolean isOriginalShow = args.getBoolean(CAN_DISPLAY_ORIGINAL);

        final var mobileDataTrafficCaution = getString(R.string.mobile_data_traffic_caution);

        final var message =
                isOriginalShow
                        ? getString(R.string.dialog_backup_item_detail_choose_size_message, mobileDataTrafficCaution)
                        : getString(R.string.dialog_backup_item_detail_choose_size_message_for_cannot_display_original,
                        mobileDataTrafficCaution);

        ((TextView)view.findViewById(R.id.text_dialog_choose_size_message))
                .setText(message);

        // -1 when build() left the key out, that is, when the size given was not positive.
        final long standardSize = args.getLong("standard_size", -1L);
        final long originalSize = args.getLong("original_size", -1L);

        // Kept in a field because the click listener reads the checked button later.
        sizeRadioGroup = view.findViewById(R.id.radio_group_dialog_choose_size);
        ((AppCompatRadioButton) view.findViewById(R.id.radio_dialog_choose_size_standard))
                .setText(
                        getString(
                                R.string.dialog_backup_item_detail_choose_size_radio_standard_format, formatSize(standardSize)));
        ((AppCompatRadioButton) view.findViewById(R.id.radio_dialog_choose_size_original))
                .setText(
                        getString(
                                R.string.dialog_backup_item_detail_choose_size_radio_original_format,
                                formatSize(originalSize)));

        final String positiveLabel = args.getString("positive_button_label");
        final Button positive = (Button) view.findViewById(R.id.button_positive);
        // A button gets the click listener only when it has a label; otherwise it is taken out of
        // the layout with GONE.
        if (positiveLabel != null) {
            positive.setText(positiveLabel);
            positive.setOnClickListener(clickListener);
        } else {
            positive.setVisibility(View.GONE);
        }
        final String negativeLabel = args.getString("negative_button_label");
        final Button negative = (Button) view.findViewById(R.id.button_negative);
        if (negativeLabel != null) {
            negative.setText(negativeLabel);
            negative.setOnClickListener(clickListener);
        } else {
            negative.setVisibility(View.GONE);
        }
        return view;
    }
}
