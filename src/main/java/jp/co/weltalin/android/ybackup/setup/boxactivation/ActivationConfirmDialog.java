/*
 * Builds the non-cancelable dialog asking the user to register with the shown account. newInstance
 * stores the ID and nickname in the fragment arguments. onCreateDialog reads them back to build an
 * AlertDialog with a register button, an another-account button and a column of three text views.
 * Guideline taps and back-key releases reach the host activity only when it implements the
 * matching nested interface.
 */
package jp.co.weltalin.android.ybackup.setup.boxactivation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.ConfirmDialogFragment;
import app.util.BrowserLauncher;

import jp.co.weltalin.android.ybackup.R;

public class ActivationConfirmDialog extends ConfirmDialogFragment {

    private static final String PARAM_YID = "yid";

    private static final String PARAM_YID_NICKNAME = "yidNickname";

    /**
     * Checked with instanceof on each tap, so a host without it still gets the browser opened.
     */
    interface GuidelineLinkListener {
        void onGuidelineLinkClicked();
    }

    /**
     * Its method matches Activity.onBackPressed, so an activity implementing it handles the
     * dialog's back key and its own with one override.
     */
    interface BackPressListener {
        void onBackPressed();
    }

    public static ActivationConfirmDialog newInstance(String yid, String nickname) {
        ActivationConfirmDialog fragment = new ActivationConfirmDialog();

        final Bundle args = new Bundle();
        args.putString(PARAM_YID, yid);
        args.putString(PARAM_YID_NICKNAME, nickname);
        fragment.setArguments(args);
        // Not cancelable, so back and outside touches do not dismiss it by default; back reaches
        // the host through the key listener instead.
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity hostActivity = getActivity();

        final AlertDialog.Builder builder =
            new AlertDialog.Builder(hostActivity, R.style.ActivationAlertDialog);
        final String yid = getArguments().getString(PARAM_YID);
        final String nickname = getArguments().getString(PARAM_YID_NICKNAME);

        builder.setTitle(R.string.title_activate_box);

        // The activity's onDialogResult branch for request id 1 handles these buttons.
        builder.setPositiveButton(R.string.register, getButtonListener());
        builder.setNeutralButton(R.string.login_with_another_account, getButtonListener());

        //
        // custom view
        //
        final Resources resources = getResources();
        final int margin = resources.getDimensionPixelSize(R.dimen.spacing_level_3);

        final LinearLayout contentView = new LinearLayout(hostActivity);
        // One WRAP_CONTENT params object is shared by the column and all three text views.
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(layoutParams);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(margin, margin, margin, margin);
        {
            final TextView description = new TextView(
                new ContextThemeWrapper(hostActivity, R.style.ActivationAlertDialog_ContentView));
            description.setText(R.string.message_activate_box);
            description.setLayoutParams(layoutParams);
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX; the
            // default sp unit would scale it a second time.
            description.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_large));
            contentView.addView(description);

            final TextView guideline = new TextView(
                new ContextThemeWrapper(hostActivity, R.style.ActivationAlertDialog_ContentView));
            guideline.setText(R.string.message_activate_box_guideline_link);
            guideline.setLayoutParams(layoutParams);
            guideline.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_large));
            // Notifies the host first so the tap can be logged, then opens the guideline page
            // either way.
            guideline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hostActivity instanceof GuidelineLinkListener) {
                        ((GuidelineLinkListener) hostActivity).onGuidelineLinkClicked();
                    }

                    BrowserLauncher.open(hostActivity, "https://box.example/info/guideline/?content_only=1");
                }
            });
            contentView.addView(guideline);

            final TextView usernameView = new TextView(
                new ContextThemeWrapper(hostActivity, R.style.ActivationAlertDialog_ContentView));
            // The format receives the nickname first and the ID second.
            usernameView.setText(getString(R.string.message_activate_box_format_use_id, nickname, yid));
            usernameView.setLayoutParams(layoutParams);
            usernameView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_large));
            contentView.addView(usernameView);
        }

        builder.setView(contentView);

        final AlertDialog alertDialog = builder.create();
        // getButton yields buttons only once the dialog has been created, so padding and text size
        // are adjusted on show; only the horizontal padding changes, and top and bottom are kept.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final int space = getResources().getDimensionPixelSize(R.dimen.spacing_level_2);
                final float textSize = getResources().getDimension(R.dimen.text_middle);
                {
                    final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setPadding(
                        space, button.getPaddingTop(), space, button.getPaddingBottom());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                {
                    final Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    button.setPadding(
                        space, button.getPaddingTop(), space, button.getPaddingBottom());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release acts, so one back press reports once instead of on both
                // down and up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (hostActivity instanceof BackPressListener) {
                            ((BackPressListener) hostActivity).onBackPressed();
                        }
                        // False in both branches leaves the key unconsumed.
                        return false;
                    }
                }

                return false;
            }
        });
        return alertDialog;
    }
}
