package jp.co.weltalin.yconnect.data.cipher;

import java.security.GeneralSecurityException;

/**
 * Unchecked wrapper for the security exceptions AesCipher cannot recover from.
 */
public class CipherException extends RuntimeException {

    public CipherException(GeneralSecurityException cause) {
        super(cause);
    }
}
