// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption of the stand-in: a reversible form of its own, "STANDIN1:" followed by Base64 of a random
 * IV and the AES/GCM cipher text. It reads only what it wrote itself; passwords encrypted by other tools stay as
 * they are.
 */
public class Utils {

	static final String PREFIX = "STANDIN1:";
	private static final int IV_LENGTH = 12;

	public static boolean isEncrypted1(String s) {
		return s != null && s.startsWith(PREFIX);
	}

	public static String encryptPassword1(String pwd) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(pwd.getBytes(StandardCharsets.UTF_8));
		ByteBuffer buf = ByteBuffer.allocate(iv.length + enc.length);
		buf.put(iv).put(enc);
		return PREFIX + Base64.getEncoder().encodeToString(buf.array());
	}

	public static String decryptPassword1(String s) throws Exception {
		if (!isEncrypted1(s))
			throw new IllegalArgumentException("Not an encrypted password");
		byte[] all = Base64.getDecoder().decode(s.substring(PREFIX.length()));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
		byte[] dec = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
		return new String(dec, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key() throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest("repository stand-in password key".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(k, 0, 16, "AES");
	}
}
