// Stand-in for the sign-in service's token signing: the RS256 JSON Web Tokens it hands out as ID
// tokens (and deep-link tokens). Not the real service; a key pair made at start signs them, and the
// public key is available to tests (the app code fetches no key: no JWKS/public-keys URL appears in
// it). Claims are read by token.TokenInfo / app.auth.token.DlToken from the middle part (Base64 URL,
// no padding), as a JWT writes it.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SignInJwt {

    private static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final KeyPair keys;
    private final String kid;

    public SignInJwt() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no RSA key pair", e);
        }
        kid = randomToken(8);
    }

    public RSAPublicKey publicKey() {
        return (RSAPublicKey) keys.getPublic();
    }

    public String keyId() {
        return kid;
    }

    /** The public key as a JWK set ({"keys":[{kty,kid,use,alg,n,e}]}), for tests that check signatures. */
    public String jwks() {
        RSAPublicKey k = publicKey();
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("kty", "RSA");
        jwk.put("kid", kid);
        jwk.put("use", "sig");
        jwk.put("alg", "RS256");
        jwk.put("n", b64u(unsigned(k.getModulus())));
        jwk.put("e", b64u(unsigned(k.getPublicExponent())));
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("keys", new Object[]{jwk});
        return GSON.toJson(set);
    }

    /** header.payload.signature, RS256 over the first two parts. */
    public String sign(Map<String, Object> claims) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", "JWT");
        header.put("alg", "RS256");
        header.put("kid", kid);
        String input = b64u(GSON.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + b64u(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(keys.getPrivate());
            s.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + b64u(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("signing failed", e);
        }
    }

    /**
     * The claims of a token this key signed, or null when it is not three parts, not RS256 with this
     * key id, or the signature does not match. Expiry is left to the caller.
     */
    public JsonObject verify(String jwt) {
        if (jwt == null) {
            return null;
        }
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            JsonObject header = JsonParser.parseString(new String(b64uDecode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!header.has("alg") || !"RS256".equals(header.get("alg").getAsString())
                    || !header.has("kid") || !kid.equals(header.get("kid").getAsString())) {
                return null;
            }
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(keys.getPublic());
            s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!s.verify(b64uDecode(parts[2]))) {
                return null;
            }
            return JsonParser.parseString(new String(b64uDecode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException | GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * OpenID Connect c_hash / at_hash: Base64 URL (no padding) of the left half of SHA-256 over the
     * ASCII value.
     */
    public static String halfHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
            return b64u(Arrays.copyOf(digest, digest.length / 2));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PKCE S256: Base64 URL (no padding) of SHA-256 over the ASCII verifier, as PKCEUtil.createCodeChallenge makes it. */
    public static String s256(String verifier) {
        try {
            return b64u(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** byteLength random bytes as Base64 URL without padding. */
    public static String randomToken(int byteLength) {
        byte[] b = new byte[byteLength];
        RANDOM.nextBytes(b);
        return b64u(b);
    }

    static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] b64uDecode(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    private static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
