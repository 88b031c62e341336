/*
 * Contract for byte-array encryption that needs init with a context before encrypt or decrypt;
 * init reports success as a boolean.
 */
package app.keystore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.weltalin.yconnect.security.keystore.YConnectSecureException;

public interface SecureCipher {
    @NonNull
    byte[] encrypt(@Nullable byte[] plain) throws YConnectSecureException;

    @NonNull
    byte[] decrypt(@Nullable byte[] encrypted) throws YConnectSecureException;

    boolean init(Context context);
}
