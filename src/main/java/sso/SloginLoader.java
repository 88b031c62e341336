/*
 * Runs the login exchange off the main thread and returns a result string. It sends the token
 * request through SloginRequest, follows the returned location with the stored service cookie, and
 * saves the cookies that come back. The result is "success", an error code taken from an error
 * URL, or null.
 */
package sso;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.helpers.Logger;
import app.helpers.StringUtils;
import app.security.CookieHelper;

import java.io.IOException;
import java.util.List;

import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

@SuppressLint("SetJavaScriptEnabled")
public class SloginLoader extends AsyncTaskLoader<String> {
    private static final String TAG = "c";

    private Context context;
    private String userAgent;
    private String token;
    private String snonce;
    private String loginType;
    private String redirectUri;
    private String clientId;
    private String sdk;
    private SSOLoginTypeDetail detail;
    private int version;

    public SloginLoader(final Context context, final String token, final String snonce, final String loginType, final String redirectUri, final String clientId, final String sdk, final SSOLoginTypeDetail loginTypeDetail, final int version) {
        super(context);

        this.context = context;
        this.token = token;
        this.snonce = snonce;
        this.loginType = loginType;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.sdk = sdk;
        this.detail = loginTypeDetail;
        this.version = version;
        // This value is sent later as the Cookie header of the redirect request, not as a
        // user-agent header.
        this.userAgent = CookieHelper.getServiceCookie(context);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start of loading runs a new request.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        Logger.verbose(TAG, "Request slogin and reLogin.");

        final SloginRequest request = new SloginRequest(token, snonce, loginType, redirectUri, clientId, sdk, detail, version);

        String url = null;

        try {
            // If this throws, url stays null; isErrorUrl treats null as an error, so extractCode
            // returns null and the load ends in failure.
            url = request.requestLocation();
        }
        catch (IOException ioe) {}

        // An error redirect carries the error code instead of a login location
        if (request.isErrorUrl(url)) {
            return request.extractCode(url);
        }

        List<String> cookies;

        try {
            cookies = request.requestRedirect(url, userAgent);
        }
        catch (IOException e) {
            return null;
        }

        // A redirect that returns no cookies also counts as failure, and nothing is stored.
        if (StringUtils.isEmpty(cookies)) {
            return null;
        }

        CookieHelper.setCookies(context, cookies);

        return "success";
    }
}
