package util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import jp.co.weltalin.android.ybackup.R;
import jp.co.weltalin.yconnect.sso.CustomizeViewInfo;
import resources.RawIds;

/**
 * The login promotion page. Its login button answers with alert("login"), its skip link with
 * alert("skip").
 */
public final class PromotionHtmlLoader {

    private PromotionHtmlLoader() {
    }

    /**
     * bundle may carry a CustomizeViewInfo under "customViewInfo"; its title, subtitle and button
     * label replace the defaults.
     */
    public static String load(Context context, Bundle bundle) throws IOException {
        CustomizeViewInfo info = (CustomizeViewInfo) bundle.getSerializable("customViewInfo");
        String title = info != null && !TextUtils.isEmpty(info.getTitle())
                ? info.getTitle() : context.getString(R.string.yconnect_promotion_title);
        String subtitle = info != null && info.getSubtitle() != null ? info.getSubtitle() : "";
        String label = info != null && !TextUtils.isEmpty(info.getButtonLabel())
                ? info.getButtonLabel() : context.getString(R.string.yconnect_promotion_button);
        return RawHtml.read(context, RawIds.PROMOTION_HTML)
                .replace("%title", TextUtils.htmlEncode(title))
                .replace("%subtitle", TextUtils.htmlEncode(subtitle))
                .replace("%button_label", TextUtils.htmlEncode(label));
    }
}
