package util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.yconnect.sso.CustomizeViewInfo;
import resources.RawIds;

/**
 * The account-selection page of a deep-link login: the deep-link user (alias_src) against the app's
 * user (alias_dst). Its buttons answer with alert("login_src") or alert("login_dst").
 */
public final class SelectHtmlBuilder {

    private SelectHtmlBuilder() {
    }

    /**
     * extras: alias_src, alias_dst and an optional CustomizeViewInfo under "customViewInfo", whose
     * title and subtitle replace the defaults.
     */
    public static String build(Context context, Bundle extras) throws IOException {
        CustomizeViewInfo info = (CustomizeViewInfo) extras.getSerializable("customViewInfo");
        String title = info != null && !TextUtils.isEmpty(info.getTitle())
                ? info.getTitle() : context.getString(R.string.yconnect_select_user_title);
        String subtitle = info != null && info.getSubtitle() != null ? info.getSubtitle() : "";
        return RawHtml.read(context, RawIds.SELECT_HTML)
                .replace("%title", TextUtils.htmlEncode(title))
                .replace("%subtitle", TextUtils.htmlEncode(subtitle))
                .replace("%alias_src", TextUtils.htmlEncode(extras.getString("alias_src", "")))
                .replace("%alias_dst", TextUtils.htmlEncode(extras.getString("alias_dst", "")));
    }
}
