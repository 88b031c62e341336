/*
 * Shows an AlertDialog whose content is an inflated loading layout with a progress bar and a
 * message line. A message set before the dialog is created is held back and applied once onCreate
 * has found the views, so callers may set the text before the dialog is shown.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import resources.IdRes;
import resources.LayoutIds;

/**
 * ダイアログ上にローディングを表示するためのダイアログ
 */
public class LoadingDialog extends AlertDialog {

    // このダイアログに適用するContext
    private Context context;

    // ProgressBar
    private ProgressBar progressBar;

    // このダイアログのメッセージを表示するTextView
    private TextView messageView;

    // 適用前のメッセージ
    private CharSequence pendingMessage;

    /**
     * コンストラクタ
     *
     * @param context ダイアログに適用するContext
     */
    LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * このダイアログに表示するメッセージを設定する
     *
     * @param message メッセージ
     */
    public void setMessage(CharSequence message) {
        // Both views exist only after onCreate has run, so until then the text is kept in
        // pendingMessage rather than lost.
        if (progressBar != null && messageView != null) {
            messageView.setText(message);
        } else {
            pendingMessage = message;
        }
    }

    /**
     * ダイアログ生成時のコールバック
     *
     * @param savedInstanceState インスタンスの保存・復帰に使うためのデータ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(LayoutIds.LOADING_LAYOUT, null);
        progressBar = dialogLayout.findViewById(IdRes.PROGRESS_BAR);
        messageView = dialogLayout.findViewById(IdRes.MESSAGE);
        // This runs before super.onCreate, where AlertDialog builds its content from the view it
        // was given; replaying the pending message here makes text set before show() appear in the
        // dialog.
        setView(dialogLayout);
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        super.onCreate(savedInstanceState);
    }
}
