/*
 * Shows a cancelable yes/cancel AlertDialog asking whether to log in to the browser too, and
 * forwards the user's choice to the host activity. The host becomes the listener in onAttach only
 * if it implements BrowserSyncDialogListener. "Yes" goes to onPositiveClick, while both the
 * negative button and the back key go to onCancelButton. Any other cancellation reaches
 * onDialogCancelled through onCancel. Each callback is skipped while the listener is null, and
 * onDetach clears it.
 */
package jp.co.weltalin.yconnect.sso.browsersync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * ブラウザーでもログインするかどうかを促すダイアログ。
 */
public class BrowserSyncDialogFragment extends DialogFragment {

    /**
     * Stays null when the host does not implement the interface; the buttons then just close the
     * dialog without reporting anything.
     */
    private BrowserSyncDialogListener listener;

    /**
     * 完了通知用のインターフェース。
     */
    public interface BrowserSyncDialogListener {
        public void onPositiveClick(BrowserSyncDialogFragment frag);
        public void onCancelButton(BrowserSyncDialogFragment frag);
        public void onDialogCancelled(BrowserSyncDialogFragment frag);
    }

    /**
     * No arguments are stored, so the dialog rebuilt after a rotation shows the same fixed text.
     */
    public static BrowserSyncDialogFragment newInstance() {
        BrowserSyncDialogFragment dialogFragment = new BrowserSyncDialogFragment();
        return dialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // BrowserSyncDialogListenerの実装を親アクティビティがしているかチェック
        if (context instanceof BrowserSyncDialogListener) {
            listener = (BrowserSyncDialogListener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // ダイアログがキャンセルされたので親アクティビティに通知
        if (listener != null) {
            listener.onDialogCancelled(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ブラウザーもログインしますか？")
               .setMessage("アプリとブラウザーどちらも便利に利用できます。")
               .setCancelable(true)
               .setOnKeyListener(new DialogInterface.OnKeyListener(){
                   @Override
                   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                       // The back key is acted on at key-up and consumed by returning true, so the
                       // dialog's own cancel handling does not also fire. Back therefore reports
                       // onCancelButton, not onDialogCancelled. Other keys return false and keep
                       // their default handling.
                       if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                           // 戻るボタンが押された場合の処理
                           if (listener != null) {
                               listener.onCancelButton(BrowserSyncDialogFragment.this);
                           }
                           return true;
                       }
                       return false;
                   }
               })
               .setPositiveButton("はい", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        // 親アクティビティに通知
                        if (listener != null) {
                            listener.onPositiveClick(BrowserSyncDialogFragment.this);
                        }
                    }
                })
               .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog,int which){
                    // 親アクティビティに通知
                    if (listener != null) {
                        listener.onCancelButton(BrowserSyncDialogFragment.this);
                    }
                }
            });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(listener != null) {
            listener = null;
        }
    }
}
