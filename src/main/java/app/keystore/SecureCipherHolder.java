/*
 * Lazily builds one shared cipher under a lock, so the first context passed decides setup. If init
 * fails, one fresh instance is tried and kept whatever its result; the holder never rebuilds it.
 */
package app.keystore;

import android.content.Context;

public final class SecureCipherHolder {
    private static final Object lock = new Object();
    private static SecureCipher instance;

    private static SecureCipher createCipher(Context context) {
        SecureCipher secureCipher;
        secureCipher = new RsaKeyPairGenerator();
        boolean init = secureCipher.init(context);
        if (!init) {
            // 新しいインスタンスで再トライ
            secureCipher = new RsaKeyPairGenerator();
            secureCipher.init(context);
        }
        return secureCipher;
    }

    public static SecureCipher getCipher(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = createCipher(context);
            }
            return instance;
        }
    }
}
