package resources;

import jp.co.weltalin.android.ybackup.R;

/**
 * Texts of the login web view's error screen.
 */
public final class StringIds {
    public static final int networkErrorTitle = R.string.yconnect_network_error_title;
    public static final int networkErrorMessage = R.string.yconnect_network_error_message;
    public static final int loadErrorTitle = R.string.yconnect_load_error_title;
    public static final int loadErrorMessage = R.string.yconnect_load_error_message;
    public static final int dateErrorTitle = R.string.yconnect_date_error_title;
    public static final int dateErrorMessage = R.string.yconnect_date_error_message;
    public static final int dateSettingsButton = R.string.yconnect_date_settings_button;
    public static final int otpNotInstalledTitle = R.string.yconnect_otp_not_installed_title;
    public static final int otpInstallButton = R.string.yconnect_otp_install_button;

    private StringIds() {
    }
}
