// Stand-in for the sign-in service the login SDK talks to: the authorization and grant endpoints,
// the token endpoint (authorization code with PKCE, refresh token), the user info ("attribute")
// endpoint, remote configuration, slogin with its cookie page, the browser-sync token API and the
// login/logout page. Not the real service: a plain local server whose answers follow what the SDK's
// own code sends and parses (auth/yconnect, sso, app/login*, app/token, token.TokenInfo, ...), so that
// code can run against 127.0.0.1. It also tells the storage stand-in which user an access token
// belongs to.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class SignInServer {

    // ------------------------------------------------------------------ paths the SDK writes
    public static final String AUTHORIZATION = "/yconnect/v2/authorization";
    public static final String GRANT = "/yconnect/v2/grant";
    public static final String TOKEN = "/yconnect/v2/token";
    public static final String ATTRIBUTE = "/yconnect/v2/attribute";
    public static final String REMOTE_CONFIGURATION = "/yconnect/v2/remote-configuration";
    public static final String SLOGIN_V2 = "/yconnect/v2/slogin";
    public static final String SLOGIN_V1 = "/yconnect/v1/slogin";
    /** sso.SloginRequest.isErrorUrl: v2 errors are this relative path, v1 errors the absolute URL below. */
    public static final String SLOGIN_V2_ERROR = "/yconnect/v2/slogin/error";
    public static final String SLOGIN_V1_ERROR_URL = "https://sso.example/yconnect/v1/slogin_error";
    /** The page slogin sends the client on to; its response carries the Set-Cookie headers. */
    public static final String SLOGIN_COOKIE = "/yconnect/v2/slogin/cookie";
    public static final String BROWSERSYNC_TOKEN = "/browsersync/v1/token";
    /** Login page; with logout=1 it ends the browser session (app.login3.WebLoginHelper). */
    public static final String LOGIN_PAGE = "/config/login";
    /** app.login3.WebLoginHelper waits for a page starting with this URL after logout. */
    public static final String DEFAULT_DONE_URL = "https://portal.example/done";

    // ------------------------------------------------------------------ the default test user
    public static final String DEFAULT_YID = "standin_user";
    public static final String DEFAULT_NICKNAME = "Stand-in User";
    public static final String DEFAULT_PASSWORD = "password";

    /** Cookie names the app reads and clears (app.security.CookieHelper); "_n" marks a login. */
    private static final String[] COOKIE_NAMES = {"Y", "T", "SSL", "YLF", "_n"};
    private static final String COOKIE_DOMAIN = ".portal.example";

    public static final class User {
        public final String yid;
        public final String sguid;
        private volatile String nickname;
        private volatile String password;
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        User(String yid, String nickname, String password) {
            this.yid = yid;
            this.nickname = nickname;
            this.password = password;
            this.sguid = SignInJwt.randomToken(18).replace('-', 'X').replace('_', 'Z');
        }

        public String nickname() {
            return nickname;
        }
    }

    private static final class Code {
        String code, clientId, redirectUri, yid, nonce, snonce, challenge, method, scope;
        long expiresAt, authTime;
        boolean used;
    }

    private static final class Token {
        String value, yid, clientId, scope, nonce, snonce;
        long expiresAt, authTime;
        boolean revoked;
    }

    private static final class Session {
        String id, yid;
        long authTime;
    }

    /** An issued ID token (or deep-link token) and the snonce it was issued with. */
    private static final class IssuedToken {
        String yid, clientId, snonce;
        long exp;
    }

    /** One-use ticket: a pending grant, an slogin cookie page or a browser-sync token. */
    private static final class Ticket {
        String yid, nonce, clientId;
        Map<String, String> params;
        long authTime, expiresAt;
    }

    private final SignInJwt jwt = new SignInJwt();
    private final String baseUrl;
    private PassportServer passport;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, IssuedToken> idTokens = new HashMap<>();
    private final Map<String, IssuedToken> deepLinkTokens = new HashMap<>();
    private final Map<String, Ticket> grants = new HashMap<>();
    private final Map<String, Ticket> cookieTickets = new HashMap<>();
    private final Map<String, Ticket> bsTokens = new HashMap<>();
    /** Authorization requests parked under a "session" id (response_mode=json, or a login in between). */
    private final Map<String, Map<String, String>> parkedRequests = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    /** Key in a parked request: the user a FIDO key proved (authenticateParked). */
    private static final String FIDO_USER = "fido_user";

    private String issuer = "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2";
    private long accessTokenLifetime = 3600;
    private long refreshTokenLifetime = 28L * 24 * 3600;
    private long idTokenLifetime = 28L * 24 * 3600;
    private long codeLifetime = 600;
    private long clockOffset;
    private String autoSignInYid;
    private String doneUrl = DEFAULT_DONE_URL;
    // Placeholder field names: nothing in the tree parses this body yet (RemoteConfigData is
    // missing); BaseTokenRequest.requestToken wants a retry count, interval and maximum interval and
    // a setting for the HTTP client. setRemoteConfiguration replaces it.
    private String remoteConfiguration =
            "{\"retry\":{\"max_retry_count\":3,\"retry_interval\":1000,\"max_retry_interval\":10000},"
                    + "\"timeout\":{\"connect_timeout\":10000,\"read_timeout\":10000}}";
    private Integer remoteConfigurationMaxAge = 900;

    /** Mounts the handlers on s and plugs the access-token lookup into the storage stand-in. */
    public static SignInServer mountOn(StandIns s) {
        SignInServer server = new SignInServer(s.baseUrl());
        s.mount("/yconnect/", server::handle);
        s.mount("/browsersync/", server::handle);
        s.mount(LOGIN_PAGE, server::handle);
        s.mount("/done", server::handle);
        s.storage().setTokenValidator(server::userIdForAccessToken);
        server.passport = new PassportServer(server, s.baseUrl());
        s.mount("/passport/", server.passport::handle);
        return server;
    }

    /** baseUrl is where absolute Locations (the slogin cookie page) point. */
    public SignInServer(String baseUrl) {
        this.baseUrl = baseUrl;
        addUser(DEFAULT_YID, DEFAULT_NICKNAME);
    }

    // ================================================================== switches (for tests)

    public synchronized User addUser(String yid, String nickname) {
        return addUser(yid, nickname, DEFAULT_PASSWORD, null);
    }

    /** attributes are extra user info fields (e.g. "email"); they may override "name". */
    public synchronized User addUser(String yid, String nickname, String password, Map<String, ?> attributes) {
        User u = new User(yid, nickname, password);
        if (attributes != null) {
            u.attributes.putAll(attributes);
        }
        users.put(yid, u);
        return u;
    }

    public synchronized User user(String yid) {
        return users.get(yid);
    }

    /** Removes the user; its tokens and browser sessions stop working. */
    public synchronized void removeUser(String yid) {
        users.remove(yid);
        revokeTokensOf(yid);
        sessions.values().removeIf(s -> s.yid.equals(yid));
    }

    public synchronized void revokeTokensOf(String yid) {
        for (Token t : accessTokens.values()) if (t.yid.equals(yid)) t.revoked = true;
        for (Token t : refreshTokens.values()) if (t.yid.equals(yid)) t.revoked = true;
    }

    /** Every access token issued so far counts as expired from now on (refresh still works). */
    public synchronized void expireAccessTokens() {
        long past = now() - 1;
        for (Token t : accessTokens.values()) t.expiresAt = Math.min(t.expiresAt, past);
    }

    /** Every refresh token issued so far counts as expired from now on. */
    public synchronized void expireRefreshTokens() {
        long past = now() - 1;
        for (Token t : refreshTokens.values()) t.expiresAt = Math.min(t.expiresAt, past);
    }

    public synchronized void setAccessTokenLifetime(long seconds) {
        accessTokenLifetime = seconds;
    }

    public synchronized void setRefreshTokenLifetime(long seconds) {
        refreshTokenLifetime = seconds;
    }

    /** The ID token's exp is the app's login lifetime (TokenExpiration.isIdTokenExpired). */
    public synchronized void setIdTokenLifetime(long seconds) {
        idTokenLifetime = seconds;
    }

    public synchronized void setCodeLifetime(long seconds) {
        codeLifetime = seconds;
    }

    /**
     * Moves the server's clock (token and code expiry, iat/exp/auth_time) forward by seconds. The
     * Date header is not moved: the JDK's HttpServer writes it from the real clock.
     */
    public synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    /** Server time in epoch seconds. */
    public synchronized long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /**
     * With a yid set, an authorization request without a browser session (and prompt other than
     * "none") signs that user in at once instead of showing the login form. null: show the form.
     */
    public synchronized void setAutoSignIn(String yidOrNull) {
        autoSignInYid = yidOrNull;
    }

    public synchronized void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public synchronized String issuer() {
        return issuer;
    }

    /** Where the logout page sends the browser afterwards. */
    public synchronized void setDoneUrl(String url) {
        doneUrl = url;
    }

    /** Body of the remote-configuration answer and its Cache-Control max-age (null: none sent). */
    public synchronized void setRemoteConfiguration(String json, Integer maxAgeSeconds) {
        remoteConfiguration = json;
        remoteConfigurationMaxAge = maxAgeSeconds;
    }

    /** The next count requests to path answer status (e.g. 503, to drive the token request retry). */
    public synchronized void failNext(String path, int status, int count) {
        failures.put(path, new int[]{status, count});
    }

    /** "METHOD path" of every request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    public SignInJwt keys() {
        return jwt;
    }

    /** The FIDO (passport) stand-in, mounted on /passport/ by mountOn. */
    public PassportServer passport() {
        return passport;
    }

    /** The signed-in user of the request's Cookie header, or null (PassportServer). */
    synchronized String browserUser(HttpExchange ex) {
        Session s = sessionOf(ex);
        return s == null ? null : s.yid;
    }

    /** True while an authorization request is parked under session (PassportServer). */
    synchronized boolean isParked(String session) {
        return parkedRequests.containsKey(session);
    }

    /** A FIDO key proved yid: the request parked under session goes on as yid, without a login form. */
    synchronized void authenticateParked(String session, String yid) {
        Map<String, String> p = parkedRequests.get(session);
        if (p != null) {
            p.put(FIDO_USER, yid);
        }
    }

    /** A browser session for yid, as the Cookie header value a signed-in browser sends. */
    public synchronized String signIn(String yid) {
        if (!users.containsKey(yid)) {
            throw new IllegalArgumentException("no user " + yid);
        }
        return cookieHeader(newSession(yid, now()));
    }

    /** Access token -> yid, or null when unknown, revoked, expired or the user is gone. */
    public synchronized String userIdForAccessToken(String token) {
        if (token == null) {
            return null;
        }
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = token.substring(7).trim();
        }
        Token t = accessTokens.get(token);
        if (t == null || t.revoked || t.expiresAt < now() || !users.containsKey(t.yid)) {
            return null;
        }
        return t.yid;
    }

    /**
     * Tokens for yid without the web flow, as the token endpoint returns them: access_token,
     * refresh_token, expires_in, id_token. snonce binds the ID token for slogin / browser sync.
     */
    public synchronized Map<String, String> issueTokens(String yid, String clientId, String snonce) {
        if (!users.containsKey(yid)) {
            throw new IllegalArgumentException("no user " + yid);
        }
        long t = now();
        Token at = newAccessToken(yid, clientId, "openid profile", t);
        Token rt = newRefreshToken(yid, clientId, "openid profile", t);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("access_token", at.value);
        m.put("refresh_token", rt.value);
        m.put("expires_in", String.valueOf(accessTokenLifetime));
        m.put("id_token", newIdToken(yid, clientId, null, snonce, t, Collections.singletonList("pwd"), null, at.value, issuer));
        return m;
    }

    /** An ID token under the v1 issuer (no "/yconnect/v2" in iss), as older app versions stored. */
    public synchronized String issueLegacyIdToken(String yid, String clientId, String snonce) {
        String v1 = issuer.replace("/yconnect/v2", "/yconnect/v1");
        return newIdToken(yid, clientId, null, snonce, now(), Collections.singletonList("pwd"), null, null, v1);
    }

    /**
     * A deep-link token for yid (claims read by app.auth.token.DlToken: iss, user_id, nonce, aud, azp,
     * alias, exp, iat, dl_flag), accepted by slogin with login_type=deeplink and this snonce.
     */
    public synchronized String issueDeepLinkToken(String yid, String clientId, String snonce) {
        User u = users.get(yid);
        if (u == null) {
            throw new IllegalArgumentException("no user " + yid);
        }
        long t = now();
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("iss", issuer);
        c.put("user_id", yid);
        c.put("nonce", SignInJwt.randomToken(16));
        c.put("aud", clientId);
        c.put("azp", clientId);
        c.put("alias", u.nickname);
        c.put("exp", t + 600);
        c.put("iat", t);
        c.put("dl_flag", 1);
        String token = jwt.sign(c);
        IssuedToken rec = new IssuedToken();
        rec.yid = yid;
        rec.clientId = clientId;
        rec.snonce = snonce;
        rec.exp = t + 600;
        deepLinkTokens.put(token, rec);
        return token;
    }

    // ================================================================== dispatch

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> p = params(ex);
        Reply r;
        synchronized (this) {
            requestLog.add(ex.getRequestMethod() + " " + path);
            int[] fail = failures.get(path);
            if (fail != null && fail[1] > 0) {
                fail[1]--;
                r = Reply.json(fail[0], error("server_error", "stand-in failure switch"));
            } else {
                r = route(ex, path, p);
            }
        }
        r.send(ex);
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> p) {
        switch (path) {
            case AUTHORIZATION:
                return authorization(ex, p);
            case GRANT:
                return grant(p);
            case TOKEN:
                return token(ex, p);
            case ATTRIBUTE:
                return attribute(ex, p);
            case REMOTE_CONFIGURATION:
                return remoteConfiguration(p);
            case SLOGIN_V2:
                return slogin(ex, p, 2);
            case SLOGIN_V1:
                return slogin(ex, p, 1);
            case SLOGIN_COOKIE:
                return cookiePage(p);
            case SLOGIN_V2_ERROR:
            case "/yconnect/v1/slogin_error":
                return Reply.html(200, page("Login failed", "<p>error code " + esc(p.get("code")) + "</p>"));
            case BROWSERSYNC_TOKEN:
                return browserSyncToken(ex, p);
            case LOGIN_PAGE:
                return loginPage(ex, p);
            case "/done":
                return Reply.html(200, page("Done", "<p>done</p>"));
            default:
                return Reply.html(404, page("Not found", esc(path)));
        }
    }

    // ================================================================== authorization / grant

    /**
     * Hybrid flow as app.login2.LoginUrlBuilder asks for it (response_type "code id_token", state,
     * nonce, snonce, PKCE S256). A signed-in browser goes on to the grant page with a relative
     * Location under /yconnect/v2/grant (TokenMigrator.fetchAuthorizationLocation and
     * FidoRepository.continueAuthorizationFromSession require that); response_mode=json parks the
     * request and answers a Location carrying "session" (FidoRepository.fetchSession).
     */
    private Reply authorization(HttpExchange ex, Map<String, String> in) {
        Map<String, String> p = in;
        boolean restored = false;
        if (!isEmpty(in.get("session"))) {
            Map<String, String> parked = parkedRequests.remove(in.get("session"));
            if (parked == null) {
                return Reply.html(400, page("Error", "<p>invalid_request: unknown session</p>"));
            }
            p = parked;
            restored = true;
        }
        String clientId = p.get("client_id");
        String redirectUri = p.get("redirect_uri");
        if (isEmpty(clientId) || isEmpty(redirectUri)) {
            return Reply.html(400, page("Error", "<p>invalid_request: client_id and redirect_uri are required</p>"));
        }
        Set<String> responseType = words(p.get("response_type"));
        boolean wantsIdToken = responseType.contains("id_token");
        if (!responseType.contains("code") || !Set.of("code", "id_token").containsAll(responseType)) {
            return errorRedirect(p, "unsupported_response_type", "response_type must be code or code id_token");
        }
        if (wantsIdToken && !words(p.get("scope")).contains("openid")) {
            return errorRedirect(p, "invalid_scope", "openid scope is required");
        }
        if (wantsIdToken && isEmpty(p.get("nonce"))) {
            return errorRedirect(p, "invalid_request", "nonce is required");
        }
        if (!isEmpty(p.get("code_challenge"))) {
            String method = p.getOrDefault("code_challenge_method", "plain");
            if (!method.equals("S256") && !method.equals("plain")) {
                return errorRedirect(p, "invalid_request", "unsupported code_challenge_method");
            }
        }
        if (!restored && "json".equals(p.get("response_mode"))) {
            String id = SignInJwt.randomToken(24);
            Map<String, String> copy = new LinkedHashMap<>(p);
            copy.remove("response_mode");
            parkedRequests.put(id, copy);
            return Reply.redirect(AUTHORIZATION + "?session=" + enc(id));
        }

        Set<String> prompt = words(p.get("prompt"));
        Session session = restored ? sessionOf(ex) : (prompt.contains("login") ? null : sessionOf(ex));
        User user = session == null ? null : users.get(session.yid);
        String hintSub = null;
        if (!isEmpty(p.get("id_token_hint"))) {
            JsonObject hint = jwt.verify(p.get("id_token_hint"));
            hintSub = hint == null ? null : str(hint, "sub");
        }
        if (user != null && hintSub != null && !hintSub.equals(user.yid)) {
            user = null;
        }
        Reply reply = new Reply();
        long authTime = session == null ? 0 : session.authTime;
        String fidoUser = restored ? p.remove(FIDO_USER) : null;
        if (fidoUser != null && users.containsKey(fidoUser) && (user == null || !user.yid.equals(fidoUser))) {
            user = users.get(fidoUser);
            authTime = now();
            reply.setCookies.addAll(sessionCookies(newSession(user.yid, authTime)));
        }
        if (user == null) {
            if (prompt.contains("none")) {
                return errorRedirect(p, "login_required", "the user is not signed in");
            }
            User auto = autoSignInYid == null ? null : users.get(autoSignInYid);
            if (auto == null || (hintSub != null && !hintSub.equals(auto.yid))) {
                String id = SignInJwt.randomToken(24);
                Map<String, String> copy = new LinkedHashMap<>(p);
                copy.remove("prompt");
                copy.remove("response_mode");
                parkedRequests.put(id, copy);
                return loginForm(AUTHORIZATION + "?session=" + enc(id), null);
            }
            user = auto;
            authTime = now();
            Session s = newSession(user.yid, authTime);
            reply.setCookies.addAll(sessionCookies(s));
        }
        String ticket = SignInJwt.randomToken(24);
        Ticket g = new Ticket();
        g.yid = user.yid;
        g.params = new LinkedHashMap<>(p);
        g.authTime = authTime;
        g.expiresAt = now() + codeLifetime;
        grants.put(ticket, g);
        reply.status = 302;
        reply.location = GRANT + "?ticket=" + enc(ticket);
        return reply;
    }

    /**
     * Sends the browser to redirect_uri with code, id_token, state (and service_url when asked),
     * which auth.yconnect.AuthResponse / CodeAuthResponse read from the query or the fragment; with
     * an ID token the fragment is used.
     */
    private Reply grant(Map<String, String> in) {
        Ticket g = grants.remove(in.get("ticket"));
        if (g == null || g.expiresAt < now()) {
            return Reply.html(400, page("Error", "<p>invalid_request: unknown or expired grant</p>"));
        }
        Map<String, String> p = g.params;
        User user = users.get(g.yid);
        if (user == null) {
            return errorRedirect(p, "access_denied", "the user no longer exists");
        }
        boolean wantsIdToken = words(p.get("response_type")).contains("id_token");
        long t = now();
        Code c = new Code();
        c.code = SignInJwt.randomToken(24);
        c.clientId = p.get("client_id");
        c.redirectUri = p.get("redirect_uri");
        c.yid = user.yid;
        c.nonce = p.get("nonce");
        c.snonce = p.get("snonce");
        c.challenge = emptyToNull(p.get("code_challenge"));
        c.method = p.getOrDefault("code_challenge_method", "plain");
        c.scope = p.getOrDefault("scope", "openid");
        c.expiresAt = t + codeLifetime;
        c.authTime = g.authTime;
        codes.put(c.code, c);

        Map<String, String> out = new LinkedHashMap<>();
        out.put("code", c.code);
        if (wantsIdToken) {
            out.put("id_token", newIdToken(user.yid, c.clientId, c.nonce, c.snonce, c.authTime,
                    Collections.singletonList("pwd"), c.code, null, issuer));
        }
        putIfPresent(out, "state", p.get("state"));
        putIfPresent(out, "service_url", p.get("service_url"));
        return Reply.redirect(withParams(c.redirectUri, out, wantsIdToken));
    }

    private Reply errorRedirect(Map<String, String> p, String error, String description) {
        String redirectUri = p.get("redirect_uri");
        if (isEmpty(redirectUri)) {
            return Reply.html(400, page("Error", "<p>" + esc(error) + ": " + esc(description) + "</p>"));
        }
        Map<String, String> out = new LinkedHashMap<>();
        out.put("error", error);
        out.put("error_description", description);
        putIfPresent(out, "state", p.get("state"));
        return Reply.redirect(withParams(redirectUri, out, words(p.get("response_type")).contains("id_token")));
    }

    // ================================================================== token endpoint

    /**
     * auth.yconnect.AuthCodeTokenRequest (grant_type=authorization_code, code, redirect_uri,
     * client_id, code_verifier) and RefreshTokenRequest (grant_type=refresh_token, refresh_token,
     * client_id). Answers JSON access_token / expires_in / refresh_token / id_token; errors are
     * 400/401 JSON with error, error_description, error_code (BaseTokenRequest.checkResponse).
     */
    private Reply token(HttpExchange ex, Map<String, String> p) {
        if (!"POST".equals(ex.getRequestMethod())) {
            return Reply.json(405, error("invalid_request", "POST is required"));
        }
        String clientId = p.get("client_id");
        if (isEmpty(clientId)) {
            clientId = ex.getRequestHeaders().getFirst("X-Yahoo-YConnect-Client-ID");
        }
        if (isEmpty(clientId)) {
            return Reply.json(401, error("invalid_client", "client_id is required"));
        }
        String grantType = p.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            return exchangeCode(p, clientId);
        }
        if ("refresh_token".equals(grantType)) {
            return refresh(p, clientId);
        }
        if (isEmpty(grantType)) {
            return Reply.json(400, error("invalid_request", "grant_type is required"));
        }
        return Reply.json(400, error("unsupported_grant_type", "unsupported grant_type " + grantType));
    }

    private Reply exchangeCode(Map<String, String> p, String clientId) {
        Code c = codes.get(p.get("code"));
        if (c == null) {
            return Reply.json(400, error("invalid_grant", "unknown authorization code"));
        }
        if (c.used) {
            return Reply.json(400, error("invalid_grant", "authorization code already used"));
        }
        c.used = true;
        long t = now();
        if (c.expiresAt < t) {
            return Reply.json(400, error("invalid_grant", "authorization code expired"));
        }
        if (!clientId.equals(c.clientId)) {
            return Reply.json(400, error("invalid_grant", "client_id does not match the authorization request"));
        }
        if (!c.redirectUri.equals(p.get("redirect_uri"))) {
            return Reply.json(400, error("invalid_grant", "redirect_uri does not match the authorization request"));
        }
        if (c.challenge != null) {
            String verifier = p.get("code_verifier");
            if (isEmpty(verifier)) {
                return Reply.json(400, error("invalid_grant", "code_verifier is required"));
            }
            String derived = "S256".equals(c.method) ? SignInJwt.s256(verifier) : verifier;
            if (!derived.equals(c.challenge)) {
                return Reply.json(400, error("invalid_grant", "code_verifier does not match code_challenge"));
            }
        }
        if (!users.containsKey(c.yid)) {
            return Reply.json(400, error("invalid_grant", "the user no longer exists"));
        }
        Token at = newAccessToken(c.yid, clientId, c.scope, t);
        Token rt = newRefreshToken(c.yid, clientId, c.scope, t);
        rt.nonce = c.nonce;
        rt.snonce = c.snonce;
        rt.authTime = c.authTime;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", at.value);
        body.put("token_type", "Bearer");
        body.put("expires_in", accessTokenLifetime);
        body.put("refresh_token", rt.value);
        if (words(c.scope).contains("openid")) {
            body.put("id_token", newIdToken(c.yid, clientId, c.nonce, c.snonce, c.authTime,
                    Collections.singletonList("pwd"), null, at.value, issuer));
        }
        return Reply.json(200, body).noStore();
    }

    private Reply refresh(Map<String, String> p, String clientId) {
        Token rt = refreshTokens.get(p.get("refresh_token"));
        if (rt == null || rt.revoked) {
            return Reply.json(400, error("invalid_grant", "unknown or revoked refresh token"));
        }
        long t = now();
        if (rt.expiresAt < t) {
            return Reply.json(400, error("invalid_grant", "refresh token expired"));
        }
        if (!clientId.equals(rt.clientId)) {
            return Reply.json(400, error("invalid_grant", "client_id does not match the refresh token"));
        }
        if (!users.containsKey(rt.yid)) {
            return Reply.json(400, error("invalid_grant", "the user no longer exists"));
        }
        Token at = newAccessToken(rt.yid, clientId, rt.scope, t);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", at.value);
        body.put("token_type", "Bearer");
        body.put("expires_in", accessTokenLifetime);
        return Reply.json(200, body).noStore();
    }

    // ================================================================== user info

    /**
     * userinfo.UserInfoRequest: GET with "Authorization: Bearer". Answers the fields
     * core.oidc.UserInfoObject reads ("sub", "name") plus "nickname" and any extra attributes.
     */
    private Reply attribute(HttpExchange ex, Map<String, String> p) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
                ? header.substring(7).trim() : p.get("access_token");
        if (isEmpty(token)) {
            Reply r = Reply.json(401, error("invalid_request", "no access token"));
            r.headers.put("WWW-Authenticate", "Bearer realm=\"yconnect\"");
            return r;
        }
        Token t = accessTokens.get(token);
        if (userIdForAccessToken(token) == null) {
            Reply r = Reply.json(401, error("invalid_token", t == null || t.revoked ? "unknown access token" : "access token expired"));
            r.headers.put("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            return r;
        }
        User u = users.get(t.yid);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("sub", u.yid);
        if (words(t.scope).contains("profile")) {
            body.put("name", u.nickname);
            body.put("nickname", u.nickname);
            body.putAll(u.attributes);
        }
        return Reply.json(200, body);
    }

    // ================================================================== remote configuration

    /** RemoteConfigurationClient: client_id, sdk_version, os; 200 JSON, Cache-Control max-age read as the cache time. */
    private Reply remoteConfiguration(Map<String, String> p) {
        if (isEmpty(p.get("client_id"))) {
            return Reply.json(400, error("invalid_request", "client_id is required"));
        }
        Reply r = new Reply();
        r.status = 200;
        r.contentType = "application/json; charset=UTF-8";
        r.body = remoteConfiguration;
        if (remoteConfigurationMaxAge != null) {
            r.headers.put("Cache-Control", "max-age=" + remoteConfigurationMaxAge);
        }
        return r;
    }

    // ================================================================== slogin, cookie page, browser sync

    /**
     * sso.SloginRequest posts token (an ID token, or a deep-link token for login_type=deeplink),
     * snonce, login_type, client_id, sdk, login_type_detail, redirect_uri and reads Location: an
     * absolute URL of the cookie page on success, "/yconnect/v2/slogin/error?code=N" (v1: the absolute
     * slogin_error URL) on failure. Codes below 11000 mean "log in again" (LoginHelper,
     * SwitchAccountViewModel, SloginHelper), 11000 and up a request/server error.
     * BrowserSyncActivity opens it in a browser with login_type=browsersync and a browser-sync token.
     */
    private Reply slogin(HttpExchange ex, Map<String, String> p, int version) {
        if ("browsersync".equals(p.get("login_type"))) {
            return browserSyncLogin(ex, p);
        }
        String token = p.get("token");
        String snonce = p.get("snonce");
        if (isEmpty(token) || isEmpty(snonce) || isEmpty(p.get("client_id"))) {
            return sloginError(version, 11001);
        }
        boolean deepLink = "deeplink".equals(p.get("login_type"));
        IssuedToken rec = (deepLink ? deepLinkTokens : idTokens).get(token);
        if (rec == null || jwt.verify(token) == null) {
            return sloginError(version, 10001);
        }
        if (rec.exp < now()) {
            return sloginError(version, 10002);
        }
        if (rec.snonce != null && !rec.snonce.equals(snonce)) {
            return sloginError(version, 10003);
        }
        if (!users.containsKey(rec.yid)) {
            return sloginError(version, 10004);
        }
        String ticket = SignInJwt.randomToken(24);
        Ticket tk = new Ticket();
        tk.yid = rec.yid;
        tk.authTime = now();
        tk.expiresAt = now() + 300;
        cookieTickets.put(ticket, tk);
        return Reply.redirect(baseUrl + SLOGIN_COOKIE + "?ticket=" + enc(ticket));
    }

    private Reply sloginError(int version, int code) {
        return Reply.redirect((version == 1 ? SLOGIN_V1_ERROR_URL : SLOGIN_V2_ERROR) + "?code=" + code);
    }

    /** Sets the browser-session cookies (SloginRequest.requestRedirect returns the Set-Cookie values). */
    private Reply cookiePage(Map<String, String> p) {
        Ticket tk = cookieTickets.remove(p.get("ticket"));
        if (tk == null || tk.expiresAt < now() || !users.containsKey(tk.yid)) {
            return Reply.html(400, page("Error", "<p>invalid or expired ticket</p>"));
        }
        Reply r = Reply.html(200, page("Signed in", "<p>signed in</p>"));
        r.setCookies.addAll(sessionCookies(newSession(tk.yid, tk.authTime)));
        return r;
    }

    /**
     * BsTokenClient posts id_token, nonce, snonce and reads {"token": ...}; 4xx errors carry
     * {"error": {"code": ...}}.
     */
    private Reply browserSyncToken(HttpExchange ex, Map<String, String> p) {
        if (!"POST".equals(ex.getRequestMethod())) {
            return Reply.json(405, bsError("invalid_request", "POST is required"));
        }
        String idToken = p.get("id_token");
        String nonce = p.get("nonce");
        String snonce = p.get("snonce");
        if (isEmpty(idToken) || isEmpty(nonce) || isEmpty(snonce)) {
            return Reply.json(400, bsError("invalid_request", "id_token, nonce and snonce are required"));
        }
        IssuedToken rec = idTokens.get(idToken);
        if (rec == null || jwt.verify(idToken) == null) {
            return Reply.json(400, bsError("invalid_id_token", "unknown id_token"));
        }
        if (rec.exp < now()) {
            return Reply.json(400, bsError("expired_id_token", "id_token expired"));
        }
        if (rec.snonce != null && !rec.snonce.equals(snonce)) {
            return Reply.json(400, bsError("invalid_snonce", "snonce does not match"));
        }
        if (!users.containsKey(rec.yid)) {
            return Reply.json(400, bsError("invalid_user", "the user no longer exists"));
        }
        String value = SignInJwt.randomToken(32);
        Ticket tk = new Ticket();
        tk.yid = rec.yid;
        tk.nonce = nonce;
        tk.clientId = rec.clientId;
        tk.expiresAt = now() + 300;
        bsTokens.put(value, tk);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("token", value);
        return Reply.json(200, body).noStore();
    }

    /**
     * The browser leg: redirect_uri?nonce=..&code=N. BrowserSyncActivity counts 12000 (new browser
     * login) and 12001 (already signed in) as success, 13000-13999 client and 14000-14999 system
     * errors.
     */
    private Reply browserSyncLogin(HttpExchange ex, Map<String, String> p) {
        String redirectUri = p.get("redirect_uri");
        if (isEmpty(redirectUri)) {
            return Reply.html(400, page("Error", "<p>redirect_uri is required</p>"));
        }
        Ticket tk = isEmpty(p.get("token")) ? null : bsTokens.remove(p.get("token"));
        Map<String, String> out = new LinkedHashMap<>();
        if (tk == null || tk.expiresAt < now()) {
            out.put("code", isEmpty(p.get("token")) ? "13002" : "13001");
            return Reply.redirect(withParams(redirectUri, out, false));
        }
        out.put("nonce", tk.nonce);
        if (!users.containsKey(tk.yid)) {
            out.put("code", "13003");
            return Reply.redirect(withParams(redirectUri, out, false));
        }
        Session current = sessionOf(ex);
        if (current != null && current.yid.equals(tk.yid)) {
            out.put("code", "12001");
            return Reply.redirect(withParams(redirectUri, out, false));
        }
        out.put("code", "12000");
        Reply r = Reply.redirect(withParams(redirectUri, out, false));
        r.setCookies.addAll(sessionCookies(newSession(tk.yid, now())));
        return r;
    }

    // ================================================================== login / logout page

    /**
     * GET with logout=1 (app.login3.WebLoginHelper: .src, ckey, logout=1, .direct) ends the browser
     * session, expires the cookies and redirects to the done URL. Otherwise GET shows the login form
     * and POST (login, passwd, .done) signs in and goes on to .done.
     */
    private Reply loginPage(HttpExchange ex, Map<String, String> p) {
        if ("1".equals(p.get("logout"))) {
            Session s = sessionOf(ex);
            if (s != null) {
                sessions.remove(s.id);
            }
            Reply r = Reply.redirect(doneUrl);
            for (String name : COOKIE_NAMES) {
                r.setCookies.add(name + "=; domain=" + COOKIE_DOMAIN + "; path=/; expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
            return r;
        }
        String done = p.get(".done");
        if (!"POST".equals(ex.getRequestMethod())) {
            return loginForm(done, null);
        }
        User u = users.get(p.getOrDefault("login", ""));
        if (u == null || u.password == null || !u.password.equals(p.get("passwd"))) {
            return loginForm(done, "The ID or password is wrong.");
        }
        boolean local = done != null && done.startsWith("/") && !done.startsWith("//");
        Reply r = Reply.redirect(local ? done : doneUrl);
        r.setCookies.addAll(sessionCookies(newSession(u.yid, now())));
        return r;
    }

    private Reply loginForm(String done, String message) {
        StringBuilder b = new StringBuilder();
        if (message != null) {
            b.append("<p class=\"error\">").append(esc(message)).append("</p>");
        }
        b.append("<form method=\"post\" action=\"").append(LOGIN_PAGE).append("\">")
                .append("<input type=\"text\" name=\"login\" autocomplete=\"username\">")
                .append("<input type=\"password\" name=\"passwd\" autocomplete=\"current-password\">");
        if (done != null) {
            b.append("<input type=\"hidden\" name=\".done\" value=\"").append(esc(done)).append("\">");
        }
        b.append("<button type=\"submit\">Log in</button></form>");
        return Reply.html(200, page("Log in", b.toString()));
    }

    // ================================================================== issuing

    private Token newAccessToken(String yid, String clientId, String scope, long t) {
        Token at = new Token();
        at.value = SignInJwt.randomToken(32);
        at.yid = yid;
        at.clientId = clientId;
        at.scope = scope;
        at.expiresAt = t + accessTokenLifetime;
        accessTokens.put(at.value, at);
        return at;
    }

    private Token newRefreshToken(String yid, String clientId, String scope, long t) {
        Token rt = new Token();
        rt.value = SignInJwt.randomToken(32);
        rt.yid = yid;
        rt.clientId = clientId;
        rt.scope = scope;
        rt.expiresAt = t + refreshTokenLifetime;
        refreshTokens.put(rt.value, rt);
        return rt;
    }

    /**
     * iss, sub (the yid, read as TokenInfo.getYid), aud, exp, iat, auth_time, nonce, amr, sguid
     * (TokenInfo.getSguid), alias (the nickname, as TokenInfo reads it), c_hash when issued with a code, at_hash
     * when issued with an access token.
     */
    private String newIdToken(String yid, String clientId, String nonce, String snonce, long authTime,
                              List<String> amr, String code, String accessToken, String iss) {
        User u = users.get(yid);
        long t = now();
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("iss", iss);
        c.put("sub", yid);
        c.put("aud", clientId);
        c.put("exp", t + idTokenLifetime);
        c.put("iat", t);
        c.put("auth_time", authTime == 0 ? t : authTime);
        if (!isEmpty(nonce)) {
            c.put("nonce", nonce);
        }
        c.put("amr", amr);
        c.put("sguid", u.sguid);
        c.put("alias", u.nickname);
        if (code != null) {
            c.put("c_hash", SignInJwt.halfHash(code));
        }
        if (accessToken != null) {
            c.put("at_hash", SignInJwt.halfHash(accessToken));
        }
        String token = jwt.sign(c);
        IssuedToken rec = new IssuedToken();
        rec.yid = yid;
        rec.clientId = clientId;
        rec.snonce = emptyToNull(snonce);
        rec.exp = t + idTokenLifetime;
        idTokens.put(token, rec);
        return token;
    }

    private Session newSession(String yid, long authTime) {
        Session s = new Session();
        s.id = SignInJwt.randomToken(24);
        s.yid = yid;
        s.authTime = authTime;
        sessions.put(s.id, s);
        return s;
    }

    /** Y carries the session id; "_n" is the login marker CookieHelper.hasLoginCookie looks for. */
    private List<String> sessionCookies(Session s) {
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochSecond(now() + idTokenLifetime).atOffset(ZoneOffset.UTC));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : cookieValues(s).entrySet()) {
            out.add(e.getKey() + "=" + e.getValue() + "; domain=" + COOKIE_DOMAIN + "; path=/; expires=" + expires);
        }
        return out;
    }

    private Map<String, String> cookieValues(Session s) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Y", s.id);
        m.put("T", SignInJwt.halfHash("T" + s.id));
        m.put("SSL", SignInJwt.halfHash("SSL" + s.id));
        m.put("_n", SignInJwt.halfHash("_n" + s.id));
        return m;
    }

    private String cookieHeader(Session s) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : cookieValues(s).entrySet()) {
            if (b.length() > 0) b.append("; ");
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    private Session sessionOf(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String h : headers) {
            if (h == null) continue;
            for (String pair : h.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals("Y")) {
                    Session s = sessions.get(pair.substring(eq + 1).trim());
                    if (s != null && users.containsKey(s.yid)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    // ================================================================== plumbing

    /** One answer, sent after the lock is released. */
    private static final class Reply {
        int status = 200;
        String contentType;
        String body;
        String location;
        final Map<String, String> headers = new LinkedHashMap<>();
        final List<String> setCookies = new ArrayList<>();

        static Reply json(int status, Map<String, Object> body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "application/json; charset=UTF-8";
            r.body = SignInJwt.GSON.toJson(body);
            return r;
        }

        static Reply html(int status, String body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "text/html; charset=UTF-8";
            r.body = body;
            return r;
        }

        static Reply redirect(String location) {
            Reply r = new Reply();
            r.status = 302;
            r.location = location;
            return r;
        }

        Reply noStore() {
            headers.put("Cache-Control", "no-store");
            headers.put("Pragma", "no-cache");
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
            for (String c : setCookies) {
                ex.getResponseHeaders().add("Set-Cookie", c);
            }
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            StandIns.send(ex, status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> error(String error, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        m.put("error_code", error);
        return m;
    }

    private static Map<String, Object> bsError(String code, String message) {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("code", code);
        inner.put("message", message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", inner);
        return m;
    }

    /** Query parameters plus a form body (first value of a name wins, as Uri.getQueryParameter). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            parseForm(new String(StandIns.readBody(ex), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            into.putIfAbsent(k, v);
        }
    }

    /** uri + ('#' or '?'/'&') + encoded params; every value is non-empty, as AuthResponse.parseParams needs. */
    private static String withParams(String uri, Map<String, String> params, boolean fragment) {
        StringBuilder b = new StringBuilder(uri);
        char sep = fragment ? '#' : (uri.contains("?") ? '&' : '?');
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            sep = '&';
        }
        return b.toString();
    }

    private static void putIfPresent(Map<String, String> m, String k, String v) {
        if (!isEmpty(v)) {
            m.put(k, v);
        }
    }

    private static Set<String> words(String s) {
        Set<String> out = new LinkedHashSet<>();
        if (s != null) {
            out.addAll(Arrays.asList(s.trim().split("[\\s+]+")));
            out.remove("");
        }
        return out;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    /** For the storage stand-in and tests. */
    public Function<String, String> tokenValidator() {
        return this::userIdForAccessToken;
    }
}
