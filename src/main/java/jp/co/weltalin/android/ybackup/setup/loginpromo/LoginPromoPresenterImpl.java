/*
 * Chooses the promo layout from carrier info and routes start-button and login-failure events back
 * to the view. start may first ask the view to launch login, then runs the carrier lookup. The
 * lookup callback sends the page log and calls one of three show methods, and an error falls back
 * to the default layout.
 */
package jp.co.weltalin.android.ybackup.setup.loginpromo;

import app.backup2.GlobalConfig;
import app.executor.UseCase.Callback;
import app.model2.CarrierInfo;
import app.usecase.GetCarrierInfoUseCase;

public class LoginPromoPresenterImpl implements LoginPromoPresenter {

    private LoginPromoView view;
    private LoginPromoTrackingView trackingView;
    private GetCarrierInfoUseCase statusLoader;
    private GlobalConfig preferences;

    public LoginPromoPresenterImpl(
            LoginPromoView view,
            LoginPromoTrackingView trackingView,
            GetCarrierInfoUseCase statusLoader,
            GlobalConfig globalConfig
    ) {
        this.view = view;
        this.trackingView = trackingView;
        this.statusLoader = statusLoader;
        this.preferences = globalConfig;
    }

    /**
     * The page log is sent in both the result and error paths, so it is recorded only once a
     * layout is chosen; onComplete adds nothing.
     */
    private Callback<CarrierInfo> createStatusCallback() {
        return new Callback<CarrierInfo>() {
            @Override
            public void onResult(CarrierInfo parameter) {

                trackingView.sendPageLog();

                // The first matching check wins: a CarrierInfo passing both checks gets the footer
                // variant, and one passing neither gets the default.
                if(parameter.isSoftbank()){
                    view.showSoftbankFooterPromo();
                } else if (parameter.isYmobile()) {
                    view.showYmobilePromo();
                } else {
                    view.showSoftbankPromo();
                }
            }

            @Override
            public void onError(Throwable error) {
                // 端末情報の取得に失敗した場合、デフォルトプロモ画面を表示させる
                trackingView.sendPageLog();
                view.showSoftbankPromo();
            }

            @Override
            public void onComplete() {

            }
        };
    }

    private boolean isLoggedOut(){
        // True when no last logout time is stored.
        return !preferences.hasLastLogoutTime();
    }

    @Override
    public void onStartClick() {
        trackingView.logLoginButtonClick();
        // The start button leads to registration, not login, through view.onRegisterClick.
        view.onRegisterClick();
    }

    @Override
    public void onLoginFailed() {
        // A failed login only resends the page log; the layout already bound stays as it is.
        trackingView.sendPageLog();
    }

    @Override
    public void start() {

        // When no logout time is stored, login is launched at once; the carrier lookup below still
        // runs either way.
        if(isLoggedOut()){
            view.onLoginClick();
        }

        // The second argument is passed as null.
        statusLoader.execute(createStatusCallback(), null);
    }
}
