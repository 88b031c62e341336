/*
 * Forwards screen events to the view and the router. start sends the page log, and a next tap logs
 * the tap before navigating to the main screen.
 */
package jp.co.weltalin.android.ybackup.setup.updateinfo;

public class UpdateInfoPresenterImpl implements UpdateInfoPresenter {

    private UpdateInfoRouter router;
    private UpdateInfoView view;

    public UpdateInfoPresenterImpl(final UpdateInfoRouter router, final UpdateInfoView view) {
        this.router = router;
        this.view = view;
    }

    @Override
    public void onNextClicked() {
        view.logNextTap();
        router.navigateToMain();
    }

    @Override
    public void start() {
        view.sendPageLog();
    }
}
