package resources;

import jp.co.weltalin.android.ybackup.R;

/**
 * HTML pages (and their style sheet) of the login SDK's screens.
 */
public final class RawIds {
    public static final int LOGIN_HTML = R.raw.yconnect_one_tap_login;
    public static final int CSS = R.raw.yconnect_one_tap_login_css;
    public static final int SELECT_HTML = R.raw.yconnect_select_user;
    public static final int PROMOTION_HTML = R.raw.yconnect_promotion;

    private RawIds() {
    }
}
