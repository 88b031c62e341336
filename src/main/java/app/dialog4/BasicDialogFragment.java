/*
 * Shows a custom dialog whose image, title, message, link text and up to two buttons are read from
 * an argument bundle that the nested Builder fills. Creation, link clicks, button presses and
 * dismissal are reported to a DialogResultDispatcher, together with the target request code and
 * the caller's optional data bundle. The request code is also saved with the instance state and
 * restored on recreation when no target fragment comes back, so later events keep the same code.
 */
package app.dialog4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.weltalin.android.ybackup.R;

public class BasicDialogFragment extends DialogFragment {

  /**
   * Created in onCreate and used by both click listeners and by onDismiss, so onCreate must have
   * run before any of them fires.
   */
  private DialogResultDispatcher listener;

  /**
   * ボタンクリックリスナー
   */
  private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      final DialogResultDispatcher.ButtonType buttonType;
      // Each result has two ids because onCreateView picks the paired or the single-button id
      // depending on whether the other label exists; both ids map to the same result.
      switch (view.getId()) {
        case R.id.button_positive_only:
        case R.id.button_positive:
          buttonType = DialogResultDispatcher.ButtonType.POSITIVE;
          break;
        case R.id.button_negative_only:
        case R.id.button_negative:
          buttonType = DialogResultDispatcher.ButtonType.NEGATIVE;
          break;
        default:
          throw new IllegalArgumentException("event mismatch. event No. : " + view.toString());
      }

      // Dismissing before dispatching means a button press also produces a DISMISS event through
      // onDismiss.
      Dialog dialog = getDialog();
      if (dialog != null) {
        dialog.dismiss();
      }
      listener.dispatchButton(getTargetRequestCode(), buttonType, getDataBundle());
    }
  };

  /**
   * Null when the fragment has no arguments or the Builder was given no data bundle.
   */
  private Bundle getDataBundle() {
    Bundle args = getArguments();
    return args != null ? args.getBundle("data") : null;
  }

  public void showDialog(FragmentManager fragmentManager, String tag) {
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.add(this, tag);
    // Allowing state loss lets the dialog be added after the host has saved its state, though the
    // addition can then be lost.
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Dialog 生成時の処理
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    listener = new DialogResultDispatcher(this);

    // CREATE is sent before the saved request code is put back below, so it carries whatever code
    // the fragment holds at that point.
    listener.dispatchEvent(getTargetRequestCode(), DialogResultDispatcher.DialogEvent.CREATE, getDataBundle());

    // When the target fragment did not survive recreation, setting a null target with the saved
    // code keeps getTargetRequestCode returning the original code.
    if (savedInstanceState != null && getTargetFragment() == null &&
        savedInstanceState.containsKey("state_request_code")) {
      int requestCode = savedInstanceState.getInt("state_request_code");
      setTargetFragment(null, requestCode);
    }
  }

  /**
   * Dialog 生成時の処理
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(),
        R.style.AppTheme_Dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    if (dialog.getWindow() != null) {
      // A fully transparent background leaves the inflated layout to draw the dialog's visible
      // frame.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
    return dialog;
  }


  /**
   * ダイアログコントロールの生成を行う
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_basic_custom, container);
    Bundle args = getArguments();
    // Reads 0 when the Builder stored no image, which the check below hides; args is non-null for
    // fragments made by the Builder.
    int imageResourceId = args.getInt("image");

    // イメージ設定
    ImageView imageView = (ImageView) view.findViewById(R.id.img_main);
    if (imageResourceId > 0) {
      imageView.setImageResource(imageResourceId);
    } else {
      imageView.setVisibility(View.GONE);
    }

    // title 設定
    TextView titleText = (TextView) view.findViewById(R.id.txt_dialog_title);
    titleText.setText(args.getString("title"));

    // message 設定
    String message = args.getString("message");
    TextView messageText = (TextView) view.findViewById(R.id.txt_dialog_message);
    if (message != null) {
      messageText.setText(message);
    } else {
      messageText.setVisibility(View.GONE);
    }

    // ボタン設定
    final String positiveLabel = args.getString("positive_button_label");
    final String negativeLabel = args.getString("negative_button_label");

    // positive
    final Button positiveButton =
        (Button) view.findViewById(negativeLabel != null ? R.id.button_positive
                : R.id.button_positive_only);
    // The button above uses the paired id only when a negative label exists; for example, positive
    // "OK" with no negative label selects button_positive_only. With a null label, this code gives
    // the button no text, no listener and no visibility change.
    if (positiveLabel != null) {
      positiveButton.setText(positiveLabel);
      positiveButton.setOnClickListener(buttonClickListener);
      positiveButton.setVisibility(View.VISIBLE);
    }

    // negative
    final Button negativeButton =
        (Button) view.findViewById(positiveLabel != null ? R.id.button_negative
                : R.id.button_negative_only);
    if (negativeLabel != null) {
      negativeButton.setText(negativeLabel);
      negativeButton.setOnClickListener(buttonClickListener);
      negativeButton.setVisibility(View.VISIBLE);
    }

    // 詳細リンク設定
    String linkMessage = args.getString("link_message");
    TextView linkMessageText = (TextView) view.findViewById(R.id.text_dialog_link_message);
    if (linkMessage != null) {
      // The link text is parsed as HTML, and a tap anywhere on the view sends LINK_CLICK rather
      // than being handled per anchor.
      linkMessageText.setText(Html.fromHtml(linkMessage, Html.FROM_HTML_MODE_LEGACY));
      linkMessageText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.dispatchEvent(getTargetRequestCode(), DialogResultDispatcher.DialogEvent.LINK_CLICK, getDataBundle());
        }
      });
      linkMessageText.setVisibility(View.VISIBLE);
    }

    return view;
  }

  /**
   * dialog 破棄時の処理
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    listener.dispatchEvent(getTargetRequestCode(), DialogResultDispatcher.DialogEvent.DISMISS, getDataBundle());
  }

  /**
   * 画面回転などの復帰時にfragmentの情報を保持しておく.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Stored before super so that onCreate can restore it when the target fragment is not
    // recreated.
    outState.putInt("state_request_code", getTargetRequestCode());
    super.onSaveInstanceState(outState);
  }

  /**
   * ダイアログのビルダークラス
   * 
   * ダイアログの生成時に必要な情報はこのビルダークラスにより生成する.
   */
  public static class Builder {
    /**
     * -1 marks no image; build stores only positive ids, so the fragment then hides the image
     * view.
     */
    private int imageResId = -1;
    private String title = null;
    private String message = null;
    private String linkMessage = null;
    private String positiveButtonLabel = null;
    private String negativeButtonLabel = null;
    private Fragment targetFragment = null;
    /**
     * Passed to setTargetFragment even when no target was set, so events then carry -1.
     */
    private int targetRequestCode = -1;
    private boolean cancelable = true;
    private Bundle data = null;

    /**
     * Only set values go into the bundle, so absent keys read as null or 0 in onCreateView. That
     * hides the image, message and link, and leaves the title empty.
     */
    public BasicDialogFragment build() {
      BasicDialogFragment fragment = new BasicDialogFragment();
      Bundle args = new Bundle();
      if (imageResId > 0) {
        args.putInt("image", imageResId);
      }

      if (title != null) {
        args.putString("title", title);
      }
      if (message != null) {
        args.putString("message", message);
      }
      if (linkMessage != null) {
        args.putString("link_message", linkMessage);
      }
      if (positiveButtonLabel != null) {
        args.putString("positive_button_label", positiveButtonLabel);
      }

      if (negativeButtonLabel != null) {
        args.putString("negative_button_label", negativeButtonLabel);
      }
      if (data != null) {
        args.putBundle("data", data);
      }

      fragment.setArguments(args);
      fragment.setTargetFragment(targetFragment, targetRequestCode);
      fragment.setCancelable(cancelable);
      return fragment;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setData(Bundle data) {
      this.data = data;
      return this;
    }

    public Builder setImageResId(int imageResourceId) {
      this.imageResId = imageResourceId;
      return this;
    }

    public Builder setLinkMessage(String linkMessage) {
      this.linkMessage = linkMessage;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setNegativeButtonLabel(String label) {
      this.negativeButtonLabel = label;
      return this;
    }

    public Builder setPositiveButtonLabel(String label) {
      this.positiveButtonLabel = label;
      return this;
    }

    public Builder setTargetFragment(Fragment targetFragment, int targetRequestCode) {
      this.targetFragment = targetFragment;
      this.targetRequestCode = targetRequestCode;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }
  }
}
