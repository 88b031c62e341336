/*
 * Produces the PKCE pair for an authorization request. generateCodeVerifier makes a random
 * verifier, and createCodeChallenge hashes that verifier with SHA-256 and encodes it the same
 * URL-safe way. The caller keeps the verifier and sends the challenge, so the two calls must use
 * the same verifier string.
 */
package jp.co.weltalin.yconnect.data.util

import android.util.Base64
import app.helpers.Logger
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

class PKCEUtil {
    companion object {

        private val TAG: String by lazy {
            PKCEUtil::class.java.simpleName
        }

        // PKCE用のCode Verifierをランダムな文字列で生成する
        fun generateCodeVerifier(): String {
            val sr = SecureRandom()
            // 32 bytes are 256 bits, and unpadded Base64 at 6 bits per character gives a
            // 43-character verifier.
            val code = ByteArray(32) //32 byteのcode verifier
            sr.nextBytes(code)
            // urlセーフな文字列に変換する
            return Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        // PKCE用のCode ChallengeをCode verifierからencodeして生成する
        fun createCodeChallenge(codeVerifier: String): String {
            var codeChallenge = ""
            try {
                val messageDigest = MessageDigest.getInstance("SHA-256")
                // A verifier from generateCodeVerifier is ASCII only, so ISO-8859-1 turns each
                // character into exactly one byte.
                val bytes = codeVerifier.toByteArray(Charset.forName("ISO_8859_1"))
                messageDigest.update(bytes)
                val digest = messageDigest.digest()
                // The digest is 32 bytes, so the challenge is also 43 characters long.
                codeChallenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            } catch (e: NoSuchAlgorithmException) {
                Logger.error(TAG, "SHA-256 is not supported on this device!")
            } catch (e: UnsupportedEncodingException) {
                Logger.error(TAG, "ISO-8859-1 encoding not supported on this device!")
            }
            // If SHA-256 is unavailable, the error is logged and the empty starting value is
            // returned.
            return codeChallenge
        }
    }
}
