/*
 * Presenter contract for the login promo: start, start-button and failed-login events.
 */
package jp.co.weltalin.android.ybackup.setup.loginpromo;

import app.core.BasePresenter;

interface LoginPromoPresenter extends BasePresenter {
    void start();

    void onStartClick();

    void onLoginFailed();
}
