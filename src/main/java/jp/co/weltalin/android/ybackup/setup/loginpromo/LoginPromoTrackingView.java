/*
 * Tracking callback for the login promo's start button click.
 */
package jp.co.weltalin.android.ybackup.setup.loginpromo;

import app.core.BaseListener;

interface LoginPromoTrackingView extends BaseListener {
    void logLoginButtonClick();
}
