package jp.co.weltalin.android.ybackup.sso;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's platform authenticator as Play services' FIDO2 client answers (a test
 * names it in {@code @Config(shadows = ...)}): whether a user-verifying authenticator exists
 * ({@link #available}), and the PendingIntents of its register and sign screens. What those screens
 * hand back through onActivityResult is built by {@link #registered}, {@link #signed} and
 * {@link #error}: the authenticator's response (Fido.FIDO2_KEY_RESPONSE_EXTRA), whose clientDataJSON
 * carries the challenge of the last request, or its error (Fido.FIDO2_KEY_ERROR_EXTRA).
 * Nothing is really signed.
 */
@Implements(Fido2ApiClient.class)
public class ShadowFido2ApiClient {

    public static boolean available = true;
    private static PublicKeyCredentialCreationOptions lastRegister;
    private static PublicKeyCredentialRequestOptions lastSign;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void __constructor__(Activity activity) {
    }

    @Implementation
    protected Task<Boolean> isUserVerifyingPlatformAuthenticatorAvailable() {
        return Tasks.forResult(available);
    }

    @Implementation
    protected Task<PendingIntent> getRegisterPendingIntent(PublicKeyCredentialCreationOptions options) {
        lastRegister = options;
        return Tasks.forResult(screen("register"));
    }

    @Implementation
    protected Task<PendingIntent> getSignPendingIntent(PublicKeyCredentialRequestOptions options) {
        lastSign = options;
        return Tasks.forResult(screen("sign"));
    }

    @Resetter
    public static void reset() {
        available = true;
        lastRegister = null;
        lastSign = null;
    }

    /** The register screen's answer: a new key keyId (Base64url) for the last register request. */
    public static Intent registered(String keyId) {
        byte[] rawId = Base64.decode(keyId, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        AuthenticatorAttestationResponse response = create(AuthenticatorAttestationResponse.class,
                new Class<?>[]{byte[].class, byte[].class, byte[].class, String[].class},
                rawId, clientData("webauthn.create", lastRegister.getChallenge()), new byte[]{(byte) 0xa0},
                new String[]{"internal"});
        return new Intent().putExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA, response.serializeToBytes());
    }

    /** The sign screen's answer: the first key the last sign request allows signs its challenge. */
    public static Intent signed() {
        byte[] rawId = lastSign.getAllowList().get(0).getId();
        AuthenticatorAssertionResponse response = create(AuthenticatorAssertionResponse.class,
                new Class<?>[]{byte[].class, byte[].class, byte[].class, byte[].class, byte[].class},
                rawId, clientData("webauthn.get", lastSign.getChallenge()), new byte[37], new byte[64], null);
        return new Intent().putExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA, response.serializeToBytes());
    }

    /** A screen's error answer (e.g. the user cancelled: NOT_ALLOWED_ERR). */
    public static Intent error(ErrorCode code, String message) {
        AuthenticatorErrorResponse response = create(AuthenticatorErrorResponse.class,
                new Class<?>[]{int.class, String.class, int.class}, code.getCode(), message, 0);
        return new Intent().putExtra(Fido.FIDO2_KEY_ERROR_EXTRA, response.serializeToBytes());
    }

    private static byte[] clientData(String type, byte[] challenge) {
        String json = "{\"type\":\"" + type + "\",\"challenge\":\""
                + Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                + "\",\"origin\":\"android:apk-key-hash:standin\"}";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static PendingIntent screen(String action) {
        Context app = RuntimeEnvironment.getApplication();
        return PendingIntent.getActivity(app, 0, new Intent("standin.fido." + action).setPackage("com.google.android.gms"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** The library's response classes have package-private constructors only. */
    private static <T> T create(Class<T> type, Class<?>[] parameters, Object... args) {
        try {
            Constructor<T> c = type.getDeclaredConstructor(parameters);
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
