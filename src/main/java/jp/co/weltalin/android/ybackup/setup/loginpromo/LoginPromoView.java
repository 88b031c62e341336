/*
 * View contract: promo layout choice plus login and registration launches.
 */
package jp.co.weltalin.android.ybackup.setup.loginpromo;

import app.core.PresenterView;

interface LoginPromoView extends PresenterView<LoginPromoPresenter> {
    void showYmobilePromo();

    void showSoftbankPromo();

    void onRegisterClick();

    void showSoftbankFooterPromo();

    void onLoginClick();


}
