/*
 * Connects an AsyncTaskLoader to LoaderManager for the code-for-token exchange. onCreateLoader
 * reads the bundle into an ExchangeLoader, which does its work off the main thread and keeps what
 * it delivered. onLoadFinished then passes that value on to the callback unchanged. When the
 * loader is started again, it delivers the kept result again rather than repeating the exchange.
 */
package tokenloader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.helpers.Logger;
import app.helpers.SessionManager;
import app.idtoken.IdTokenVerifier;
import auth.yconnect.AccessToken;
import auth.yconnect.AuthCodeTokenRequest;
import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oauth2.RefreshTokenException;

/**
 * Loader callbacks for the second half of a login: the ID token of the authorization redirect is
 * checked against the nonce of the request ("nonce", "code", "id_token" in the bundle), then the
 * code is exchanged at the token endpoint with the PKCE code verifier. The result goes to the
 * callback: the tokens with an absolute expiry, or null on any failure.
 */
public class TokenLoader implements LoaderManager.LoaderCallbacks<AccessToken> {

    private static final String TAG = "TokenLoader";
    private static final String TOKEN_ENDPOINT = "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/token";

    private final Context context;
    private final TokenLoadCallback callback;

    public TokenLoader(Context context, TokenLoadCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @NonNull
    @Override
    public Loader<AccessToken> onCreateLoader(int id, @Nullable Bundle args) {
        // A missing bundle or a missing key leaves the value null here. ExchangeLoader does not
        // check these values itself; it hands them straight to the verifier and the token request.
        final String nonce = args == null ? null : args.getString("nonce");
        final String code = args == null ? null : args.getString("code");
        final String idToken = args == null ? null : args.getString("id_token");
        return new ExchangeLoader(context, nonce, code, idToken);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<AccessToken> loader, AccessToken data) {
        callback.onTokenLoaded(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<AccessToken> loader) {
    }

    private static final class ExchangeLoader extends AsyncTaskLoader<AccessToken> {
        private final String nonce;
        private final String code;
        private final String idToken;
        /**
         * loaded tells a delivered null, meaning a failed exchange, apart from no delivery yet, so
         * a failure is delivered again rather than retried.
         */
        private AccessToken result;
        private boolean loaded;

        ExchangeLoader(Context context, String nonce, String code, String idToken) {
            super(context);
            this.nonce = nonce;
            this.code = code;
            this.idToken = idToken;
        }

        @Override
        protected void onStartLoading() {
            if (loaded) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }

        @Override
        public AccessToken loadInBackground() {
            YJLoginManager loginManager = YJLoginManager.getInstance();
            String clientId = loginManager.getClientId();
            // When verification fails, the method returns before the try block, so no request is
            // sent and the code verifier is not cleared.
            if (!IdTokenVerifier.verify(idToken, clientId, nonce, code, null, null)) {
                Logger.error(TAG, "Verification of ID token failed.");
                return null;
            }
            try {
                AuthCodeTokenRequest request = new AuthCodeTokenRequest(getContext(), TOKEN_ENDPOINT,
                        code, loginManager.getCustomUriScheme(), clientId,
                        loginManager.getCodeVerifier(), YJLoginManager.getVersion());
                request.exchangeCode();
                AccessToken token = request.getToken();
                // The rebuilt AccessToken keeps the access and refresh tokens from the response
                // but replaces the expiration with the absolute expiry from computeExpiry. That
                // rebuilt token is what the callback receives.
                long expiry = new SessionManager().computeExpiry(token.getExpiration());
                return new AccessToken(token.getAccessToken(), expiry, token.getRefreshToken());
            } catch (RefreshTokenException e) {
                Logger.error(TAG, "error=" + e.getError() + " error_description=" + e.getErrorDescription());
                return null;
            } catch (NumberFormatException e) {
                Logger.error(TAG, "expires_in is missing.");
                return null;
            } finally {
                // This runs on success, on both caught failures and when any other exception
                // escapes the request. Once the try block has begun, the verifier is therefore
                // always cleared.
                loginManager.setCodeVerifier("");
            }
        }

        @Override
        public void deliverResult(AccessToken data) {
            // The result is stored before super so that onStartLoading can deliver it again on a
            // later start.
            result = data;
            loaded = true;
            super.deliverResult(data);
        }
    }
}
