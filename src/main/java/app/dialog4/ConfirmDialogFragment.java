/*
 * Builds and shows a configurable alert dialog and reports its button clicks, link clicks,
 * creation and dismissal through a DialogResultDispatcher. Builder packs the title, message,
 * button labels and resource IDs into the fragment's argument Bundle, and onCreateDialog reads
 * them back to assemble an AlertDialog. onCreate creates the dispatcher, so it must run before any
 * listener or onDismiss reports an event. The target request code travels with every event, and it
 * is saved in onSaveInstanceState and restored in onCreate when no target fragment survives
 * recreation.
 */
package app.dialog4;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.weltalin.android.ybackup.R;

import app.util.BrowserLauncher;

/**
 * 確認用ダイアログです。<br />
 */
public class ConfirmDialogFragment extends DialogFragment {

    private DialogResultDispatcher dispatcher;

    /**
     * Collects dialog settings and turns them into a fragment whose arguments hold them, so the
     * values survive the fragment being recreated by the framework.
     */
    public static class Builder {
        private String title = null;
        private String message = null;
        private String positiveLabel = null;
        private String neutralLabel = null;
        private String negativeLabel = null;
        private boolean spanned = false;
        private Fragment targetFragment = null;
        /**
         * -1 is the request code used when setTargetFragment2 is never called.
         */
        private int targetRequestCode = -1;
        /**
         * 0 means no icon and no custom view, because onCreateDialog and createCustomView only use
         * IDs greater than 0.
         */
        private int iconRes = 0;
        private int viewRes = 0;
        private boolean cancelable = true;
        private String linkText = null;
        private String linkUrl = null;

        /**
         * The Bundle keys written here must match the keys onCreateDialog reads. Unset labels are
         * stored as null, and null means that button is left off.
         */
        public ConfirmDialogFragment build(){
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("positive_button_label", positiveLabel);
            args.putString("neutral_button_label", neutralLabel);
            args.putString("negative_button_label", negativeLabel);
            args.putBoolean("is_spanned", spanned);
            args.putInt("view", viewRes);
            args.putInt("icon", iconRes);
            args.putString("link_text", linkText);
            args.putString("link_url", linkUrl);

            fragment.setArguments(args);
            // With no target set, this stores a null fragment and -1, so events then reach only
            // the host activity and its listeners.
            fragment.setTargetFragment(targetFragment, targetRequestCode);
            fragment.setCancelable(cancelable);
            return fragment;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setLink(String text, String url) {
            this.linkText = text;
            this.linkUrl = url;
            return this;
        }

        public Builder setMessage( String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton( String negativeLabel) {
            this.negativeLabel = negativeLabel;
            return this;
        }

        public Builder setPositiveButton( String positiveLabel) {
            this.positiveLabel = positiveLabel;
            return this;
        }

        /**
         * The request code passed here comes back as reqCode in every dispatched event, which lets
         * one receiver tell several dialogs apart.
         */
        public Builder setTargetFragment2( Fragment fragment, int requestCode) {
            this.targetFragment = fragment;
            this.targetRequestCode = requestCode;
            return this;
        }

        public Builder setTitle( String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * ボタン押下時のリスナーです。
     */
    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

        // Maps the platform's which code to a ButtonType and passes it to the dispatcher with a
        // null bundle. Any code other than the three button constants throws
        // IllegalArgumentException.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogResultDispatcher.ButtonType button;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    button = DialogResultDispatcher.ButtonType.POSITIVE;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    button = DialogResultDispatcher.ButtonType.NEGATIVE;
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    button = DialogResultDispatcher.ButtonType.NEUTRAL;
                    break;
                default:
                    throw new IllegalArgumentException("event mismatch. event No. : " + which);

            }

            /** イベント通知 */
            dispatcher.dispatchButton(getTargetRequestCode(), button, null);
        }

    };

    /**
     * Returns null when the activity or the title is missing, and onCreateDialog then sets no
     * custom title.
     */
    private TextView createTitleView(Activity activity, String title) {
        if (activity == null || title == null) {
            return null;
        }

        TextView titleView
                = (TextView) activity.getLayoutInflater().inflate(R.layout.textview_dialog_title, null, false);

        titleView.setText(title);

        return titleView;
    }

    /**
     * Builds a clickable view only when the activity, the link text and the URL are all non-null.
     * The text comes from the link_text string resource with the URL and the word as format
     * arguments, and it is rendered as HTML.
     */
    private TextView createLinkView(Activity activity, String linkOfWord, String url) {
        if (activity == null || linkOfWord == null || url == null) {
            return null;
        }

        TextView linkView = (TextView) activity.getLayoutInflater().inflate(R.layout.textview_dialog_link, null, false);
        linkView.setText(Html.fromHtml(getString(R.string.link_text, url, linkOfWord)));
        linkView.setOnClickListener(new View.OnClickListener() {
            // LINK_CLICK is dispatched before the browser is opened, so receivers see the event
            // even if opening the URL fails.
            @Override
            public void onClick(View view) {
                /** リンククリックイベント */
                dispatcher.dispatchEvent(getTargetRequestCode(), DialogResultDispatcher.DialogEvent.LINK_CLICK, null);
                /** ブラウザ起動 */
                BrowserLauncher.openUrl(activity, url);
            }
        });

        return linkView;
    }


    /**
     * 表示したいカスタムビューを作成します。
     * @param layoutRes layoutのリソースID
     * @return CustomViewの設定されたビュー
     */
    private View createCustomView(int layoutRes){

        // The Builder's default of 0 lands here, so a dialog with no layout set gets no custom
        // view.
        if(layoutRes <= 0) {
            return null;
        }

        // The layout is inflated without a parent, so layout parameters on its root are not
        // applied.
        return LayoutInflater.from(getActivity()).inflate(layoutRes, null);
    }

    /**
     * ダイアログを表示します。
     * @param manager ダイアログを表示するフラグメントマネージャー
     * @param tag タグ
     */
    public void showDialog(FragmentManager manager, String tag){
        // commitAllowingStateLoss does not throw once the host's state has been saved, unlike
        // commit. In that case the added fragment is not kept in the saved state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come first, because the button listener, the link listener and onDismiss all
        // call this dispatcher.
        dispatcher = new DialogResultDispatcher(this);

        /** ダイアログ生成イベント */
        dispatcher.dispatchEvent(getTargetRequestCode(), DialogResultDispatcher.DialogEvent.CREATE, null);

        /**
         * 保存したリクエストコードを復元します。
         */
        if(savedInstanceState != null && getTargetFragment() == null
                && savedInstanceState.containsKey("state_request_code")) {
            // The request code is restored only after CREATE has been dispatched, so CREATE
            // carries whatever code the fragment already held. Button, link and dismiss events use
            // the restored code.
            setTargetFragment(null, savedInstanceState.getInt("state_request_code"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        // The dialog uses the SimpleAlertDialog style, which is applied here rather than in the
        // fragment.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, R.style.SimpleAlertDialog);

        Bundle arguments = getArguments();

        /** タイトルです。 */
        final TextView titleView = createTitleView(activity, arguments.getString("title"));
        if(titleView != null) {
            builder.setCustomTitle(titleView);
        }

        // is_spanned の場合はメッセージをHTMLとして表示する
        if (arguments.getBoolean("is_spanned")) {
            // With is_spanned set, markup in the message is rendered. Otherwise the string is
            // shown as plain text.
            builder.setMessage(Html.fromHtml(arguments.getString("message")));
        } else {
            /** メッセージです。 */
            builder.setMessage(arguments.getString("message"));
        }

        /** --- 肯定側のボタンがあれば設定します。 --- */
        final String positiveButton = arguments.getString("positive_button_label");
        if(positiveButton != null) {
            // All three buttons share buttonListener, which tells them apart by the which value.
            builder.setPositiveButton(positiveButton, buttonListener);
        }

        /** --- 中立側のボタンがあれば設定します。 --- */
        final String neutralButton = arguments.getString("neutral_button_label");
        if(neutralButton != null) {
            builder.setNeutralButton(neutralButton, buttonListener);
        }

        /** --- 否定側のボタンがあれば設定します。 --- */
        final String negativeButton = arguments.getString("negative_button_label");
        if(negativeButton != null) {
            builder.setNegativeButton(negativeButton, buttonListener);
        }

        int iconResId = arguments.getInt("icon");
        // Only positive IDs are applied, so the default 0 leaves the dialog without an icon.
        if (iconResId > 0) {
            builder.setIcon(iconResId);
        }

        /** --- カスタムビューがあれば設定します。 --- */
        final View customView = createCustomView(arguments.getInt("view"));
        if(customView != null) {
            builder.setView(customView);
        }

        /** --- リンクが設定されていれば設定します。 --- */
        final TextView linkView = createLinkView(activity, arguments.getString("link_text"), arguments.getString("link_url"));
        if(linkView != null) {
            // The builder holds a single view, so a link view set here replaces any custom view
            // set just above.
            builder.setView(linkView);
        }

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // DISMISS is dispatched after the framework's own dismiss handling has run.
        super.onDismiss(dialog);

        /** dismissのイベント */
        dispatcher.dispatchEvent(getTargetRequestCode(), DialogResultDispatcher.DialogEvent.DISMISS, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // getTargetRequestCode is written before super, so the value is stored even when there is
        // no target fragment to carry it.
        outState.putInt("state_request_code", getTargetRequestCode());

        super.onSaveInstanceState(outState);
    }
}
