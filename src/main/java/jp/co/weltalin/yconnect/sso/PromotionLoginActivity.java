/*
 * Runs the one-tap login flow unchanged but reports PROMOTION_LOGIN as its type.
 */
package jp.co.weltalin.yconnect.sso;

public class PromotionLoginActivity extends OneTapLoginActivity {

    @Override
    protected SSOLoginTypeDetail getLoginTypeDetail() {
        return SSOLoginTypeDetail.PROMOTION_LOGIN;
    }
}
