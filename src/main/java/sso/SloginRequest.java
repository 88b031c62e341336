/*
 * Performs the two HTTP steps of the login. requestLocation posts the token, nonce and client data
 * to a versioned endpoint and returns the Location response header. isErrorUrl and extractCode
 * recognise an error location and read its code. requestRedirect then fetches a normal location
 * with a cookie header and returns the response cookies. The constructor sets the fields once, and
 * requestLocation and buildUrl read them.
 */
package sso;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import jp.co.weltalin.yconnect.core.http.HttpClient;
import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

import app.helpers.Logger;

public class SloginRequest {
    private static final String TAG = "e";

    private String token;
    private String snonce;
    private String loginType;
    private String redirectUri;
    private String clientId;
    private String sdk;
    private SSOLoginTypeDetail detail;
    private int version;

    public SloginRequest(final String token, final String snonce, final String loginType, final String redirectUri, final String clientId, final String sdk, final SSOLoginTypeDetail loginTypeDetail, final int version) {
        this.token = token;
        this.snonce = snonce;
        this.loginType = loginType;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.sdk = sdk;
        this.detail = loginTypeDetail;
        this.version = version;
    }

    public List<String> requestRedirect(final String locationUrl, final String userAgent) throws IOException {
        final HttpClient client = new HttpClient();

        final HttpHeaders headers = new HttpHeaders();
        // The second argument is sent as the Cookie header; SloginLoader passes the service cookie
        // here.
        headers.setCookie(userAgent);

        client.requestGet(locationUrl, null, headers);

        return client.getResponseCookies();
    }

    public String extractCode(final String errorUrl) {
        if (TextUtils.isEmpty(errorUrl)) {
            Logger.error(TAG, "error=server_error error_description=server_error.");

            return null;
        }

        // For a location ending in "?code=12345" this returns "12345"; without a code parameter it
        // returns null.
        final String code = Uri.parse(errorUrl).getQueryParameter("code");
        Logger.error(TAG, "error_code=" + code);

        return code;
    }

    public boolean isErrorUrl(final String url) {
        // A missing or empty location counts as an error, as do the absolute v1 error URL and the
        // relative v2 error path.
        return TextUtils.isEmpty(url) || url.startsWith("https://sso.example/yconnect/v1/slogin_error") || url.startsWith("/yconnect/v2/slogin/error");
    }

    public String requestLocation() throws IOException {
        final HttpClient client = new HttpClient();

        final HttpParameters params = new HttpParameters();
        params.put("token", token);
        params.put("snonce", snonce);
        params.put("login_type", loginType);
        params.put("client_id", clientId);
        params.put("sdk", sdk + "a");
        params.put("login_type_detail", detail.getValue());

        // redirect_uri is left out entirely when the value is null or empty, rather than sent
        // blank.
        if (!TextUtils.isEmpty(redirectUri)) {
            params.put("redirect_uri", redirectUri);
        }

        final String url = buildUrl();
        client.requestPost(url, params, null);

        // The next target is read from the Location header, so a response without one yields null.
        return client.getResponseHeaders().get("Location");
    }

    /**
     * Only version 1 uses the v1 endpoint; any other value uses v2.
     */
    private String buildUrl() {
        if (version == 1) {
            return "https://sso.example/yconnect/v1/slogin";
        }

        return "https://sso.example/yconnect/v2/slogin";
    }
}
