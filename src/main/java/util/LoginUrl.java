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

    /** The page to go on to after login: the ".done" parameter, or null. */
    public String getServiceUrl() {
        return uri == null ? null : uri.getQueryParameter(".done");
    }

    /** A URL of the login page (/config/login on the login host) that does not log out. */
    public boolean isLoginUrl() {
        return isLoginPage() && !isLogoutUrl();
    }

    /** A URL of the login page with logout=1. */
    public boolean isLogoutUrl() {
        return isLoginPage() && "1".equals(uri.getQueryParameter("logout"));
    }

    /** The OIDC prompt asks to pick an account ("select_account"). */
    public boolean isSelectAccount() {
        return hasPrompt("select_account");
    }

    /** The OIDC prompt asks for a fresh login ("login"). */
    public boolean requiresLogin() {
        return hasPrompt("login");
    }

    /**
     * Whether the URL asks the user to authenticate again (OIDC max_age 0); null when it carries
     * no max_age.
     */
    public Boolean requiresReauthentication() {
        String maxAge = uri == null ? null : uri.getQueryParameter("max_age");
        if (maxAge == null) {
            return null;
        }
        return "0".equals(maxAge.trim());
    }

    /** An https URL on the service's own domain (weltalin.co.jp or a subdomain): stays in the web view. */
    public boolean isAllowedDomain() {
        if (!isValid() || !"https".equals(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost().toLowerCase(java.util.Locale.ROOT);
        return host.equals(SERVICE_DOMAIN) || host.endsWith("." + SERVICE_DOMAIN);
    }

    /** A page of the passport (FIDO) API on the login host. */
    public boolean isPassportUrl() {
        return isValid() && LOGIN_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getPath() != null && uri.getPath().startsWith("/passport/");
    }

    private boolean isLoginPage() {
        return isValid() && LOGIN_HOST.equalsIgnoreCase(uri.getHost()) && "/config/login".equals(uri.getPath());
    }

    private boolean hasPrompt(String value) {
        String prompt = uri == null ? null : uri.getQueryParameter("prompt");
        if (prompt == null) {
            return false;
        }
        for (String p : prompt.trim().split("\\s+")) {
            if (p.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static final String SERVICE_DOMAIN = "weltalin.co.jp";
    private static final String LOGIN_HOST = "login.weltalin.co.jp";
}
