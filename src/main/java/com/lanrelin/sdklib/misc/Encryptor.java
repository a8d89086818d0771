/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. The public encrypt turns the key string's bytes into the AES key, encrypts the
 * cleartext bytes and Base64-encodes the result; decrypt Base64-decodes and runs the inverse. Both
 * directions use the platform default charset for getBytes and new String, so text round-trips
 * only where that charset matches.
 */
package com.lanrelin.sdklib.misc;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
	
	public static String encrypt(String key, String cleartext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] rawKey = getRawKey(key.getBytes());
		byte[] result = encrypt(rawKey, cleartext.getBytes());
		return toBase64(result);
	}

	public static String decrypt(String key, String encrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] raw = getRawKey(key.getBytes());
		// fromBase64 declares IOException, which decrypt passes on to its caller.
		byte[] enc = fromBase64(encrypted);
		byte[] result = decrypt(raw, enc);
		return new String(result);
	}

	private static byte[] getRawKey(byte[] keyBytes) {
		// The key string's bytes are used unchanged, with no hashing or stretching. The string
		// must therefore encode to 16, 24 or 32 bytes, or cipher init throws InvalidKeyException.
		// An empty key makes SecretKeySpec throw IllegalArgumentException.
		return new SecretKeySpec(keyBytes, "AES").getEncoded();
	}

	private static byte[] encrypt(byte[] raw, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Instantiate the Cipher by passing the transformation.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Initialize the Cipher with ENCRYPT_MODE, key and the algorithm specification.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(raw));
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
	}

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Use the same algorithm as used to encrypt the data.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Initialize the Cipher with DECRYPT_MODE, key and the algorithm specification.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(raw));
        // doFinal strips the PKCS5 padding, so a wrong key or altered ciphertext usually surfaces
        // here as BadPaddingException.
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
	}

	public static String toBase64(byte[] buf) {
		return Base64.encodeBytes(buf);
	}

	public static byte[] fromBase64(String buf) throws IOException {
		return Base64.decode(buf);
	}
}
