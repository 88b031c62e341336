/*
 * Gathers the R.layout values of the login SDK's screens and dialogs into one class, so SDK code
 * inflates them through these names.
 */
package resources;

import jp.co.weltalin.android.ybackup.R;

/**
 * Layouts of the login SDK's screens.
 */
public final class LayoutIds {
    public static final int loginWebView = R.layout.yconnect_login_web_view;
    public static final int loginLoading = R.layout.yconnect_login_loading;
    /**
     * This is a separate layout from loginLoading, as the two point at different resources.
     */
    public static final int LOADING_LAYOUT = R.layout.yconnect_loading_dialog;
    public static final int logoutInvisibleActivity = R.layout.yconnect_logout_invisible;
    public static final int activity_fido_promotion = R.layout.yconnect_fido_promotion;
    public static final int authResult = R.layout.yconnect_auth_result;
    /**
     * This is a different resource from activity_fido_promotion, even though both carry the
     * fido_promotion prefix.
     */
    public static final int promotion = R.layout.yconnect_fido_promotion_content;
    public static final int showUserSelectView = R.layout.yconnect_show_user_select_view;
    public static final int LOGIN_VIEW = R.layout.yconnect_one_tap_login_view;
    public static final int promotionView = R.layout.yconnect_promotion_view;
    public static final int activityAccountManagement = R.layout.yconnect_account_management;
    public static final int activityAccountManagementWeb = R.layout.yconnect_account_management_web;

    /**
     * The private constructor means the class only holds constants.
     */
    private LayoutIds() {
    }
}
