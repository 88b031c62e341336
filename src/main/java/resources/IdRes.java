/*
 * Gathers the R.id values of the login SDK's layouts into one class, so SDK code finds its views
 * through these names rather than through R directly.
 */
package resources;

import jp.co.weltalin.android.ybackup.R;

/**
 * View ids of the login SDK's layouts.
 */
public final class IdRes {
    public static final int rootLayout = R.id.yconnect_root_layout;
    /**
     * WEB_VIEW below holds this same id, so either name finds the same view.
     */
    public static final int webView = R.id.yconnect_web_view;
    public static final int errorView = R.id.yconnect_error_view;
    public static final int errorTitle = R.id.yconnect_error_title;
    public static final int errorMessage = R.id.yconnect_error_message;
    public static final int errorButton = R.id.yconnect_error_button;
    public static final int closeButton = R.id.yconnect_close_button;
    /**
     * The upper-case names are used alongside camel-case ones; the case carries no difference in
     * meaning.
     */
    public static final int PROGRESS_OVERLAY = R.id.yconnect_progress_overlay;
    public static final int PROGRESS_BAR = R.id.yconnect_progress_bar;
    public static final int MESSAGE = R.id.yconnect_loading_message;
    public static final int container = R.id.yconnect_fido_container;
    public static final int registerButton = R.id.yconnect_register_button;
    public static final int WEB_VIEW = R.id.yconnect_web_view;
    public static final int promotionWebView = R.id.yconnect_promotion_web_view;
    public static final int statusText = R.id.yconnect_status_text;
    public static final int deviceListLink = R.id.yconnect_device_list_link;
    public static final int helpLink = R.id.yconnect_help_link;

    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private IdRes() {
    }
}
