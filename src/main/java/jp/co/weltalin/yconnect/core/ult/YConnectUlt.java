/*
 * Builds string-keyed parameter maps for analytics events and passes login outcomes to the session
 * handler held by YJLoginManager. buildCommonParams fills fixed service, SDK version and encoding
 * keys, then adds the page type and a login or logout status. buildActionParams adds action and
 * result keys on top of those. The two send methods turn a login type into an action label, log an
 * event when a label exists, and notify the handler's callbacks.
 */
package jp.co.weltalin.yconnect.core.ult;

import app.login.SessionHandler;

import java.util.HashMap;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

public class YConnectUlt {
    public static HashMap<String, String> buildCommonParams(String pagetype, boolean status) {
        // The anonymous HashMap subclass pre-fills three constant entries, and the caller's values
        // are added after it, so each call returns a new map.
        HashMap<String, String> cps = new HashMap<String, String>() {{
            put("service", "yconnect_sdk");
            put("sdk_ver", "6.10.0");
            put("enc", "utf-8");
        }};
        cps.put("pagetype", pagetype);
        if (status) {
            cps.put("status", "login");
        } else {
            cps.put("status", "logout");
        }
        return cps;
    }

    public static HashMap<String, String> buildActionParams(String ult_pagetype, boolean status, String act, String done) {
        HashMap<String, String> ps = buildCommonParams(ult_pagetype, status);
        ps.put("id_act", act);
        ps.put("id_done", done);
        return ps;
    }

    /**
     * Without a registered handler, nothing is logged and no callback fires. A login type missing
     * from the switch leaves idAct null, which skips the event but still fires the success or
     * failure callback. On success, a non-null oldYid selects the callback that also receives it.
     */
    public static void sendLoginCompletion(boolean success, SSOLoginTypeDetail ltype, String oldYid) {
        SessionHandler lst = YJLoginManager.getInstance().getNotification();
        if (lst == null) return;
        String idAct = null;
        switch (ltype) {
            case ZERO_TAP_LOGIN:
            case CHROME_ZERO_TAP_LOGIN:
                idAct = "login_zerotap";
                break;
            case PROMOTION_LOGIN:
                idAct = "login_promo";
                break;
            case DEEP_LINK_LOGIN:
                idAct = "login_deeplink";
                break;
            case REQUEST_LOGIN:
            case LOGIN_ANOTHER_ACCOUNT:
                idAct = "login_onetap";
                break;
        }
        if (idAct != null) {
            // For example, a failed PROMOTION_LOGIN logs login_done with pagetype completion,
            // status logout, id_act login_promo and the failure label as id_done.
            String actCond = success ? "success" : "faild";
            HashMap<String, String> v = buildActionParams("completion", success, idAct, actCond);
            lst.logEvent("login_done", v);
        }
        if (success) {
            if (oldYid == null) lst.onLoginSucceeded(ltype);
            else {
                lst.onLoginSucceededWithOldYid(ltype, oldYid);
            }
        } else {
            lst.onLoginFailed(ltype);
        }
    }

    /**
     * Unlike sendLoginCompletion, this switch does not map CHROME_ZERO_TAP_LOGIN, so that type
     * logs no event here. onLoginConfirmation runs for every type once a handler exists, before
     * any event is logged, and id_done is always new.
     */
    public static void sendLoginConfirmation(boolean success, SSOLoginTypeDetail ltype) {
        SessionHandler lst = YJLoginManager.getInstance().getNotification();
        if (lst == null) return;
        String idAct = null;
        switch (ltype) {
            case ZERO_TAP_LOGIN:
                idAct = "login_zerotap";
                break;
            case PROMOTION_LOGIN:
                idAct = "login_promo";
                break;
            case DEEP_LINK_LOGIN:
                idAct = "login_deeplink";
                break;
            case REQUEST_LOGIN:
            case LOGIN_ANOTHER_ACCOUNT:
                idAct = "login_onetap";
                break;
        }
        lst.onLoginConfirmation();
        if (idAct != null) {
            String actCond = "new";
            HashMap<String, String> v = buildActionParams("confirmation", success, idAct, actCond);
            lst.logEvent("login_action", v);
        }
    }
}
