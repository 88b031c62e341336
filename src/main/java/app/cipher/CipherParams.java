package app.cipher;

/**
 * The IV and the ciphertext of one AES encryption, kept together so that decryption gets back the
 * IV that encryption used.
 */
public class CipherParams {

    private final byte[] iv;
    private final byte[] encrypted;

    public CipherParams(byte[] iv, byte[] encrypted) {
        this.iv = iv;
        this.encrypted = encrypted;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getEncrypted() {
        return encrypted;
    }
}
