/*
 * Drives the permission screen: begin sends the page log, then either shows the agreement content
 * or requests permissions at once, and an agree click logs the click and then requests.
 */
package jp.co.weltalin.android.ybackup.setup.requestpermission;

import app.backup.settings.AutoBackupSettings;

public class RequestPermissionPresenterImpl implements RequestPermissionPresenter {

    private RequestPermissionView view;
    private RequestPermissionTrackingView trackingView;
    private AutoBackupSettings settings;

    public RequestPermissionPresenterImpl(
            RequestPermissionView view,
            RequestPermissionTrackingView trackingView,
            AutoBackupSettings settings
    ) {
        this.view = view;
        this.trackingView = trackingView;
        this.settings = settings;
    }

    @Override
    public void begin(boolean requestScreen) {
        // The page log goes out before either branch, so it is recorded even on the direct-request
        // path.
        trackingView.sendPageLog();

        // With requestScreen true, the agreement view is logged and shown, and the system prompt
        // waits for onAgreeClick.
        if(requestScreen){
            trackingView.logAgreeShown();
            view.showContent();
            return;
        }

        view.requestPermissions();
    }

    @Override
    public void onAgreeClick() {
        trackingView.logAgreeClick();
        view.requestPermissions();
    }

}
