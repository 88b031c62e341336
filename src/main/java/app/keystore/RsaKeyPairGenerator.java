/*
 * Generates the RSA key pair for the keystore cipher inside the Android Keystore under one fixed
 * alias. The base class calls createKeyPair when that alias has no certificate, and the new pair
 * is found later through the keystore entry rather than returned.
 */
package app.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

final class RsaKeyPairGenerator extends RsaKeyStoreCipher {
    @Override
    protected void createKeyPair(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Validity runs from one year before generation to ten years after, so a key made in year
        // N works from N-1 through N+10.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.add(Calendar.YEAR, -1);
        end.add(Calendar.YEAR, 10);
        String packageName = context.getPackageName();

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                "yahoojapanyconnect",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeyValidityStart(start.getTime())
                .setKeyValidityEnd(end.getTime())
                .setCertificateSubject(new X500Principal(String.format("CN=%s, O=%s", "Example Holdings", packageName)))
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false);
        KeyGenParameterSpec spec = builder.build();
        // The provider name stores the pair in the Android Keystore, where the spec above limits
        // it to the PKCS#1, ECB encrypt and decrypt that the base class performs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);

        // KeyStoreに鍵を作成
        generator.generateKeyPair();
    }
}
