/*
 * Resolves the equipment id sent as a request header. It first asks CustomLogEICookieManager and
 * then CustomLogPvRequest for an EI cookie. If both give nothing, it falls back to a b-cookie from
 * a class loaded by name. Every lookup uses reflection and catches any Throwable, so a missing
 * class or a failing call yields null plus a warning instead of an exception.
 */
package jp.co.weltalin.android.yas.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.customlog.CustomLogEICookieManager;
import jp.co.weltalin.android.customlog.CustomLogPvRequest;

class EquipmentIdResolver {
    /**
     * Returns a map with at most one entry. For example, if both EI cookie lookups return null and
     * the b-cookie is non-empty, the map holds the b-cookie; if all three lookups are empty, the
     * map is empty.
     */
    static Map<String, String> buildHeaders(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String equipmentId = getEquipmentId(context);
        if (TextUtils.isEmpty(equipmentId)) {
            equipmentId = readBcookie(context);
        }
        // TextUtils.isEmpty treats null and "" alike, so an empty id never produces a header.
        if (!TextUtils.isEmpty(equipmentId)) {
            map.put("x-z-equipmentid", equipmentId);
        }
        return map;
    }

    public static String getEquipmentId(Context context) {
        String eiCookie = readCustomLogEICookie(context);
        if (TextUtils.isEmpty(eiCookie)) {
            eiCookie = readCustomLogPvEICookie(context);
        }
        return eiCookie;
    }

    public static String readBcookie(Context context) {
        String bcookie = null;
        try {
            // Loading the class by name lets this code run when that class is absent; the
            // ClassNotFoundException is caught below and null is returned.
            Class ypvClass = Class.forName("jp.co.weltalin.android.yssens.YSSensPvRequest");
            Object object = ypvClass.getConstructor(new Class[] { Context.class }).newInstance(
                    new Object[] { context });
            bcookie = (String)ypvClass.getDeclaredMethod("getBcookie", new Class[] {}).invoke(
                    object, new Object[] {});
        } catch(Throwable e) {
            CoreLog.warn("YSSensPvRequestクラスが見つかりません。");
        }
        return bcookie;
    }

    public static String readCustomLogEICookie(Context context) {
        String eiCookie = null;
        try {
            Object object = CustomLogEICookieManager.class.getConstructor(
                    new Class[] { Context.class }).newInstance(new Object[] { context });
            eiCookie = (String)CustomLogEICookieManager.class.getDeclaredMethod("getEICookie",
                    new Class[] {}).invoke(object, new Object[] {});
        } catch(Throwable e) {
            CoreLog.warn("CustomLogEICookieManagerクラスが見つかりません。");
        }
        return eiCookie;
    }

    /**
     * Second source for the EI cookie, tried only when CustomLogEICookieManager returned null or
     * an empty string.
     */
    public static String readCustomLogPvEICookie(Context context) {
        String eiCookie = null;
        try {
            Object object = CustomLogPvRequest.class.getConstructor(
                    new Class[] { Context.class }).newInstance(new Object[] { context });
            eiCookie = (String)CustomLogPvRequest.class.getDeclaredMethod("getEICookie",
                    new Class[] {}).invoke(object, new Object[] {});
        } catch(Throwable e) {
            CoreLog.warn("CustomLogPvRequestクラスが見つかりません。");
        }
        return eiCookie;
    }
}
