/*
 * Shows a dialog where the user picks a mobile-data backup limit from four radio buttons. It acts
 * as the MobileLimitView for a MobileLimitPresenter, which must be supplied through setPresenter
 * before the dialog is created. Building the content asks the presenter for the current limit and
 * the labels, which come back through setCheckedLimit and setLimitLabels, and radio changes are
 * passed to setLimit. OK saves the choice and returns RESULT_OK with a changed flag to the target
 * fragment, while Cancel returns RESULT_CANCELED without saving. Clicks and the dialog's
 * appearance are logged through an optional AnalyticsLogger.
 */
package jp.co.weltalin.android.ybackup.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsLogger;
import app.core.BaseListener;
import app.dialog.RetainingDialogFragment;
import jp.co.weltalin.android.ybackup.R;

/**
 * モバイル通信時の上限設定ダイアログの表示などをする
 */
public class MobileLimitDialogFragment extends RetainingDialogFragment implements MobileLimitView, BaseListener {
    /**
     * Optional analytics sink: while it is null, click and view logging do nothing.
     */
    private AnalyticsLogger listener;

    /**
     * Inflated dialog content. The label and selection setters read it and return early while it
     * is null, and onDestroy clears it.
     */
    private View dialogView;
    private MobileLimitPresenter presenter;

    /**
     * 無効化
     */
    @Override
    public void sendPageLog() {

    }

    /**
     * ダイアログの表示内容を作成する
     */
    private View createDialogView() {
        // The click handlers and initRadioGroup call the presenter, so it has to be set first.
        if (presenter == null) {
            throw new IllegalStateException("call after setPresenter.");
        }
        // Assigned before initRadioGroup because the presenter calls made there reach
        // setCheckedLimit and setLimitLabels, which read this field.
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_mobile_limit, null);
        // Okボタン押下
        dialogView.findViewById(R.id.btn_settings_mobile_limit_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("moblmt_dlg", "ok");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Read before saveSettings so that it compares the new choice with the limit that
                // is still stored.
                bundle.putBoolean("extra_is_limit_size_changed", presenter.hasLimitChanged());
                intent.putExtras(bundle);
                presenter.saveSettings();
                dismiss();
                // The dialog is dismissed first, then the target fragment receives the result with
                // the changed flag in its extras.
                finishWithResult(Activity.RESULT_OK, intent);
            }
        });
        // Cancelボタン押下
        dialogView.findViewById(R.id.btn_settings_mobile_limit_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("moblmt_dlg", "cancel");
                dismiss();
                finishWithResult(Activity.RESULT_CANCELED, null);
            }
        });
        initRadioGroup(dialogView);

        return dialogView;
    }

    /**
     * Radio グループ(バックアップ容量制限設定のView)を初期化
     */
    private void initRadioGroup(final View dialogView) {
        if (presenter == null) {
            throw new IllegalStateException("call after setPresenter.");
        }
        // Runs before the change listener is attached, so checking the stored limit here does not
        // call setLimit.
        presenter.loadCurrentLimit();
        presenter.showLimitLabels();
        // 特定のグループのボタン押下をListenerで取得して動作させる
        final RadioGroup mobileLimitRadio = (RadioGroup) dialogView.findViewById(R.id.radio_group_mobile_limit);
        mobileLimitRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
                int setMode;
                // Button ids map to modes 0 to 3, the same numbering that setCheckedLimit and the
                // presenter's setLimit use. An unrecognised id falls back to mode 0.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radio_500:
                        setMode = 0;
                        break;
                    case R.id.radio_100:
                        setMode = 1;
                        break;
                    case R.id.radio_10:
                        setMode = 2;
                        break;
                    case R.id.radio_wifi_only:
                        setMode = 3;
                        break;
                    default:
                        setMode = 0;
                        break;
                }
                presenter.setLimit(setMode);
            }
        });
    }

    /**
     * Viewの破棄判断
     *
     * @return UIにアクセス可能な状態ならfalse、それ以外でtrue
     */
    private boolean isViewUnavailable() {
        return !isAdded() || isRemoving();
    }

    /**
     * インスタンスを生成し返す
     */
    public static MobileLimitDialogFragment newInstance() {
        final MobileLimitDialogFragment fragment = new MobileLimitDialogFragment();
        return fragment;
    }

    /**
     * ターゲットFragmentのonActivityResultにresultCodeを返す。
     * (getTargetFragmentがnullだとonActivityResultが呼ばれない)
     */
    private void finishWithResult(final int resultCode, final Intent data) {
        final Fragment fragment = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public View getDialogView() {
        return dialogView;
    }

    @Override
    public void setLimitLabels(String radio500, String radio100, String radio10, String wifiOnly) {
        // If the fragment is detached or being removed, or the content is not built yet, the
        // labels are dropped.
        if(isViewUnavailable()) {
            return;
        }

        if(getDialogView() == null) {
            return;
        }

        View dialog = getDialogView();
        AppCompatRadioButton r500 = dialog.findViewById(R.id.radio_500);
        AppCompatRadioButton r100 = dialog.findViewById(R.id.radio_100);
        AppCompatRadioButton r10 = dialog.findViewById(R.id.radio_10);
        AppCompatRadioButton rwifi = dialog.findViewById(R.id.radio_wifi_only);

        r500.setText(radio500);
        r100.setText(radio100);
        r10.setText(radio10);
        rwifi.setText(wifiOnly);
    }

    public void logEvent(String category, String action) {
        if(listener == null) {
            return;
        }

        listener.logClick(category, action);

    }

    @Override
    public void setCheckedLimit(int mode) {
        if(isViewUnavailable()) {
            return;
        }

        if(getDialogView() == null) {
            return;
        }

        View dialog = getDialogView();
        AppCompatRadioButton r500 = dialog.findViewById(R.id.radio_500);
        AppCompatRadioButton r100 = dialog.findViewById(R.id.radio_100);
        AppCompatRadioButton r10 = dialog.findViewById(R.id.radio_10);
        AppCompatRadioButton rwifi = dialog.findViewById(R.id.radio_wifi_only);
        // The mode is the stored limit's index as sent by the presenter. A value of -1, or any
        // value above 3, leaves the current check unchanged.
        switch (mode) {
            case 0:
                r500.setChecked(true);
                break;
            case 1:
                r100.setChecked(true);
                break;
            case 2:
                r10.setChecked(true);
                break;
            case 3:
                rwifi.setChecked(true);
                break;
            default:
                break;
        }
    }

    public void setListener(AnalyticsLogger listener) {
        this.listener = listener;
    }

    public void notifyDialogShown() {
        if(listener == null) {
            return;
        }
        listener.logViewModule(SettingsLogs.buildMobileLimitDialogLog());
    }

    /**
     * Dialog生成処理
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before content is set on the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createDialogView());
        // ダイアログのサイズ調整
        int layoutWidth = getResources().getDimensionPixelSize(R.dimen.alert_dialog_width);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = layoutWidth;
        dialog.getWindow().setAttributes(params);
        // The view log is sent from the show event, so it fires when the dialog actually appears.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                notifyDialogShown();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once these are cleared, later view callbacks return early and createDialogView throws
        // until setPresenter runs again.
        dialogView = null;
        presenter = null;
    }

    @Override
    public void setPresenter(MobileLimitPresenter presenter) {
        this.presenter = presenter;
    }
}
