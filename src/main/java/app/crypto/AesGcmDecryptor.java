/*
 * Turns a hex string into bytes laid out as nonce, then AES-GCM ciphertext with its tag, then a
 * two-byte nonce length, and decrypts them with a key taken from the SHA-1 hash of a password.
 * decrypt throws on malformed input or a failed tag check, while decryptSafely wraps it and turns
 * any exception into a logged empty result.
 */
package app.crypto;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

public class AesGcmDecryptor {
    public static String decrypt(String password, String hexString) throws NoSuchAlgorithmException {

        final byte[] passwordBytes = password == null ? null : password.getBytes(StandardCharsets.UTF_8);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        final byte[] passwordHash = sha1.digest(passwordBytes);
        // The 20-byte SHA-1 digest is cut to its first 16 bytes, so the cipher runs as AES-128
        // with a 128-bit MAC.
        final byte[] key = Arrays.copyOf(passwordHash, 16);

        // Two hex characters make one byte, and the integer division drops an odd trailing
        // character, so a length of 7 gives 3 bytes.
        final int hexStringLength = hexString.length()/2;
        final byte[] hexBytes = new byte[hexStringLength];
        for(int i=0; i<hexBytes.length; i++) {
            hexBytes[i] = Integer.valueOf(hexString.substring(i*2, i*2+2), 16).byteValue();
        }

        final byte[] expectedResultBytes;
        try {
            // The last two bytes hold the nonce length (big-endian)
            final int nonceLength = (hexBytes[hexBytes.length - 2]&0xff)<<8 | hexBytes[hexBytes.length - 1]&0xff;

            final byte[] nonce = new byte[nonceLength];
            System.arraycopy(hexBytes, 0, nonce, 0, nonceLength);

            // Everything between the nonce and the two length bytes is ciphertext plus tag; for
            // example, 50 bytes with a nonce length of 12 leave 36.
            final int dataBlockLength = hexBytes.length - nonceLength - 2;
            final byte[] dataBlock = new byte[dataBlockLength];
            System.arraycopy(hexBytes, nonceLength, dataBlock, 0, dataBlockLength);

            final KeyParameter keyParameter = new KeyParameter(key);
            final AEADParameters params = new AEADParameters(keyParameter, 8*key.length, nonce);
            final GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            cipher.init(false, params);

            // When decrypting, the output size leaves out the 16-byte tag, so 36 input bytes give
            // a 20-byte buffer; doFinal checks the tag and throws InvalidCipherTextException if it
            // does not match.
            expectedResultBytes = new byte[cipher.getOutputSize(dataBlockLength)];
            cipher.doFinal(expectedResultBytes, cipher.processBytes(dataBlock, 0, dataBlockLength, expectedResultBytes, 0));

        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return new String(expectedResultBytes);
    }

    public static String decryptSafely(String password, String hexString) {
        try {
            return decrypt(password, hexString);
        } catch (Exception e) {
            Log.e("AesGcmDecryptor", "decryptAsString error", e);
            return "";
        }
    }
}
