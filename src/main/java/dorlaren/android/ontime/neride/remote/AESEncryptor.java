package dorlaren.android.ontime.neride.remote;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the access key that goes with every server call: the user encrypted with AES under a key
 * made from the date key the server handed out.
 */
public class AESEncryptor {

	/**
	 * The 128 bit AES key is the start of the SHA-256 digest of the date key. The text is the random
	 * IV followed by the cipher text, in URL safe Base64, so it rides in a URL as it is.
	 */
	public static String getEncryptedKey(String tdsUser, String dateKey) throws GeneralSecurityException, IOException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(dateKey.getBytes("UTF-8"));
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(tdsUser.getBytes("UTF-8"));
		byte[] key = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, key, iv.length, encrypted.length);
		return Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
