// Stand-in for the passport API, the FIDO2 (WebAuthn) service that the login SDK's FIDO screens call
// (jp.co.weltalin.yconnect.sso.fido.FidoRepository): register a device key (attestation options, then
// result) and sign in with it (assertion options, then result). Not a WebAuthn server: it checks what
// the SDK sends (the browser-session cookie, the session of the parked authorization request, the
// challenge carried back inside clientDataJSON, a key id registered for the user) and answers with
// the status codes the SDK's view models read (FidoRegisterViewModel, FidoSignViewModel); signatures
// and attestation objects are not verified. On success it answers the authorization address with the
// parked request's session, which the browser then follows as the user the key proved.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PassportServer {

    public static final String ATTESTATION_OPTIONS = "/passport/v1/attestation/options";
    public static final String ATTESTATION_RESULT = "/passport/v1/attestation/result";
    public static final String ASSERTION_OPTIONS = "/passport/v1/assertion/options";
    public static final String ASSERTION_RESULT = "/passport/v1/assertion/result";

    /** Options issued (a challenge to answer). */
    public static final String CHALLENGE_CREATE_OK = "P9001";
    /** The key was registered. */
    public static final String REGKEY_OK = "P9022";
    /** The key proved the user. */
    public static final String AUTH_OK = "P9023";
    /** The user has as many keys as allowed ({@link #setKeyLimit}). */
    public static final String LIMIT_OVER_REGKEY = "P1000";
    /** No signed-in browser session in the Cookie header. */
    public static final String INVALID_COOKIE = "P1253";
    /** Too many attempts (only through {@link #answerNext}). */
    public static final String ANTISM_OVER_LIMIT = "P2000";
    /** Anything else the stand-in refuses: unknown session or challenge, unknown key. */
    public static final String BAD_REQUEST = "P1001";

    public static final String RP_ID = "login.weltalin.co.jp";

    private static final class Pending {
        String yid, session, type;
    }

    private final SignInServer signIn;
    private final String baseUrl;
    private final Map<String, Set<String>> keys = new HashMap<>();
    private final Map<String, Pending> challenges = new HashMap<>();
    private final Map<String, String> forced = new HashMap<>();
    private int keyLimit = 5;

    PassportServer(SignInServer signIn, String baseUrl) {
        this.signIn = signIn;
        this.baseUrl = baseUrl;
    }

    // ================================================================== switches (for tests)

    /** A key id (Base64url, as the SDK sends it) registered for yid without the attestation steps. */
    public synchronized void registerKey(String yid, String keyId) {
        keys.computeIfAbsent(yid, k -> new LinkedHashSet<>()).add(keyId);
    }

    public synchronized List<String> keysOf(String yid) {
        return new ArrayList<>(keys.getOrDefault(yid, Set.of()));
    }

    public synchronized void setKeyLimit(int limit) {
        keyLimit = limit;
    }

    /** The next request to path answers status (e.g. {@link #ANTISM_OVER_LIMIT}) instead of its own answer. */
    public synchronized void answerNext(String path, String status) {
        forced.put(path, status);
    }

    // ================================================================== handling

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String body = new String(StandIns.readBody(ex), StandardCharsets.UTF_8);
        JsonObject answer;
        synchronized (this) {
            answer = route(ex, path, body);
        }
        StandIns.send(ex, answer == null ? 404 : 200, "application/json; charset=UTF-8",
                answer == null ? "{}" : SignInJwt.GSON.toJson(answer));
    }

    private JsonObject route(HttpExchange ex, String path, String body) {
        if (!"POST".equals(ex.getRequestMethod())) {
            return status(BAD_REQUEST, "POST is required");
        }
        JsonObject in;
        try {
            in = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return status(BAD_REQUEST, "the body is not JSON");
        }
        String yid = signIn.browserUser(ex);
        if (yid == null) {
            return status(INVALID_COOKIE, "no signed-in session");
        }
        String f = forced.remove(path);
        if (f != null) {
            return status(f, "stand-in switch");
        }
        switch (path) {
            case ATTESTATION_OPTIONS:
                return attestationOptions(in, yid);
            case ATTESTATION_RESULT:
                return attestationResult(in, yid);
            case ASSERTION_OPTIONS:
                return assertionOptions(in, yid);
            case ASSERTION_RESULT:
                return assertionResult(in, yid);
            default:
                return null;
        }
    }

    /** AttestationOptionsRequest: type, session, ckey. */
    private JsonObject attestationOptions(JsonObject in, String yid) {
        String session = str(in, "session");
        if (session == null || !signIn.isParked(session)) {
            return status(BAD_REQUEST, "unknown session");
        }
        JsonObject out = status(CHALLENGE_CREATE_OK, "");
        out.addProperty("challenge", newChallenge(yid, session, "webauthn.create"));
        JsonObject rp = new JsonObject();
        rp.addProperty("id", RP_ID);
        rp.addProperty("name", "Stand-in login");
        out.add("rp", rp);
        SignInServer.User u = signIn.user(yid);
        JsonObject user = new JsonObject();
        user.addProperty("id", u.sguid);
        user.addProperty("name", yid);
        user.addProperty("displayName", u.nickname());
        out.add("user", user);
        JsonArray params = new JsonArray();
        JsonObject es256 = new JsonObject();
        es256.addProperty("type", "public-key");
        es256.addProperty("alg", -7);
        params.add(es256);
        out.add("pubKeyCredParams", params);
        out.addProperty("timeout", 60000.0);
        out.add("excludeCredentials", descriptors(yid));
        JsonObject selection = new JsonObject();
        selection.addProperty("authenticatorAttachment", "platform");
        out.add("authenticatorSelection", selection);
        out.addProperty("attestation", "none");
        return out;
    }

    /** AttestationResultRequest: credentialInfo {id, rawId, response {clientDataJSON, attestationObject}}, ckey, ... */
    private JsonObject attestationResult(JsonObject in, String yid) {
        JsonObject credential = in.has("credentialInfo") ? in.getAsJsonObject("credentialInfo") : new JsonObject();
        String id = str(credential, "id");
        JsonObject response = credential.has("response") ? credential.getAsJsonObject("response") : new JsonObject();
        Pending p = takeChallenge(str(response, "clientDataJSON"), yid, "webauthn.create");
        if (p == null || id == null) {
            return status(BAD_REQUEST, "unknown challenge");
        }
        Set<String> own = keys.computeIfAbsent(yid, k -> new LinkedHashSet<>());
        if (own.size() >= keyLimit) {
            return status(LIMIT_OVER_REGKEY, "too many keys");
        }
        own.add(id);
        return proved(p);
    }

    /** AssertionOptionsRequest: type, session, ckey, os. */
    private JsonObject assertionOptions(JsonObject in, String yid) {
        String session = str(in, "session");
        if (session == null || !signIn.isParked(session)) {
            return status(BAD_REQUEST, "unknown session");
        }
        JsonObject out = status(CHALLENGE_CREATE_OK, "");
        out.addProperty("challenge", newChallenge(yid, session, "webauthn.get"));
        out.addProperty("timeout", 60000.0);
        out.addProperty("rpId", RP_ID);
        out.add("allowCredentials", descriptors(yid));
        return out;
    }

    /** AssertionResultRequest: assertionInfo {id, response {clientDataJSON, authenticatorData, signature}}, ckey, ... */
    private JsonObject assertionResult(JsonObject in, String yid) {
        JsonObject info = in.has("assertionInfo") ? in.getAsJsonObject("assertionInfo") : new JsonObject();
        JsonObject response = info.has("response") ? info.getAsJsonObject("response") : new JsonObject();
        Pending p = takeChallenge(str(response, "clientDataJSON"), yid, "webauthn.get");
        if (p == null) {
            return status(BAD_REQUEST, "unknown challenge");
        }
        if (!keys.getOrDefault(yid, Set.of()).contains(str(info, "id"))) {
            return status(BAD_REQUEST, "unknown key");
        }
        return proved(p);
    }

    private JsonObject proved(Pending p) {
        signIn.authenticateParked(p.session, p.yid);
        JsonObject out = status(p.type.equals("webauthn.create") ? REGKEY_OK : AUTH_OK, "");
        out.addProperty("url", baseUrl + SignInServer.AUTHORIZATION + "?session="
                + URLEncoder.encode(p.session, StandardCharsets.UTF_8));
        return out;
    }

    private String newChallenge(String yid, String session, String type) {
        String challenge = SignInJwt.randomToken(24);
        Pending p = new Pending();
        p.yid = yid;
        p.session = session;
        p.type = type;
        challenges.put(challenge, p);
        return challenge;
    }

    /**
     * clientDataJSON is Base64url of {"type", "challenge", "origin"}, challenge being Base64url of the
     * challenge string's bytes (the SDK hands the authenticator those bytes).
     */
    private Pending takeChallenge(String clientDataJson, String yid, String type) {
        try {
            JsonObject clientData = JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(clientDataJson), StandardCharsets.UTF_8)).getAsJsonObject();
            String challenge = new String(Base64.getUrlDecoder().decode(str(clientData, "challenge")), StandardCharsets.UTF_8);
            Pending p = challenges.get(challenge);
            if (p == null || !p.yid.equals(yid) || !type.equals(str(clientData, "type"))) {
                return null;
            }
            challenges.remove(challenge);
            return p;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonArray descriptors(String yid) {
        JsonArray list = new JsonArray();
        for (String id : keys.getOrDefault(yid, Set.of())) {
            JsonObject d = new JsonObject();
            d.addProperty("type", "public-key");
            d.addProperty("id", id);
            JsonArray transports = new JsonArray();
            transports.add("internal");
            d.add("transports", transports);
            list.add(d);
        }
        return list;
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("errorMessage", message);
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
