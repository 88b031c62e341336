/*
 * Holds R.string ids for the login error screen. Under the same class, it also holds R.drawable
 * ids for the one-tap login page's images.
 */
package resources;

import jp.co.weltalin.android.ybackup.R;

/**
 * Texts of the login web view's error screen.
 */
public final class StringIds {
    /**
     * Titles and messages come in pairs, one pair each for network, load and date errors. The date
     * pair also has a button label.
     */
    public static final int networkErrorTitle = R.string.yconnect_network_error_title;
    public static final int networkErrorMessage = R.string.yconnect_network_error_message;
    public static final int loadErrorTitle = R.string.yconnect_load_error_title;
    public static final int loadErrorMessage = R.string.yconnect_load_error_message;
    public static final int dateErrorTitle = R.string.yconnect_date_error_title;
    public static final int dateErrorMessage = R.string.yconnect_date_error_message;
    public static final int dateSettingsButton = R.string.yconnect_date_settings_button;
    /**
     * The OTP case has a title and an install button label, but no message id in this class.
     */
    public static final int otpNotInstalledTitle = R.string.yconnect_otp_not_installed_title;
    public static final int otpInstallButton = R.string.yconnect_otp_install_button;
    // images of the one-tap login page, inserted into it as data URIs
    public static final int Y129 = R.drawable.yconnect_appsso_y129;
    /**
     * Y129 and LOGO are single images. PROCEED, SWITCH, DELETE and SETTING each have a plain
     * variant and an _ON variant, making four pairs.
     */
    public static final int LOGO = R.drawable.yconnect_appsso_logo;
    public static final int PROCEED = R.drawable.yconnect_appsso_proceed;
    public static final int PROCEED_ON = R.drawable.yconnect_appsso_proceed_on;
    public static final int SWITCH = R.drawable.yconnect_appsso_switch;
    public static final int SWITCH_ON = R.drawable.yconnect_appsso_switch_on;
    public static final int DELETE = R.drawable.yconnect_appsso_delete;
    public static final int DELETE_ON = R.drawable.yconnect_appsso_delete_on;
    public static final int SETTING = R.drawable.yconnect_appsso_setting;
    public static final int SETTING_ON = R.drawable.yconnect_appsso_setting_on;

    /**
     * The private constructor means the class only holds constants.
     */
    private StringIds() {
    }
}
