package util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A URL handed to the login SDK, read through android.net.Uri.
 */
public class LoginUrl {

    private final Uri uri;

    public LoginUrl(String url) {
        this.uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    /**
     * True for an absolute http or https URL with a host.
     */
    public boolean isValid() {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return ("https".equals(scheme) || "http".equals(scheme)) && !TextUtils.isEmpty(uri.getHost());
    }
}
