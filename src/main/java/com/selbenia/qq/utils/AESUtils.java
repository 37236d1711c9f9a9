/*
 * AES helpers that make a 128-bit key and encrypt or decrypt UTF-8 text, carried as hex through
 * ArrayUtils or as URL-safe Base64. The String wrappers turn text into bytes, call the byte[]
 * methods that do the cipher work, then encode the result. Encryption failures are rethrown as
 * RuntimeException. Decryption failures print a stack trace and return null, and the text wrappers
 * pass that null on.
 */
package com.selbenia.qq.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

	private static String ALGORITHM = "AES";
	/**
	 * ECB mode needs no IV, so init takes only the key; PKCS7 pads to the 16-byte block, so 5
	 * bytes of text give 16 bytes of ciphertext and 16 bytes give 32.
	 */
	private static String CIPHER = "AES/ECB/PKCS7Padding";


	/**
	 * Returns the raw 16 bytes of a 128-bit key; if the "BC" provider is not registered a
	 * RuntimeException is thrown.
	 */
	public static byte[] generateKey() {
		try {
			KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM, "BC");
			kg.init(128);
			SecretKey key = kg.generateKey();
			return key.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the ciphertext as a hex string that decrypt(byte[], String) accepts, or null if
	 * UTF-8 is reported unsupported.
	 */
	public static String encrypt(byte[] key, String text) {
		String result = null;
		try {
			byte[] data = text.getBytes("UTF-8");
			result = ArrayUtils.byteToHex(encrypt(key, data));
		} catch (UnsupportedEncodingException e){

		}
		return result;
	}

	public static String encryptToBase64(byte[] key, String text) {
		String result = null;
		try {
			byte[] data = text.getBytes("UTF-8");
			// The result must be decoded with the same URL_SAFE flag, as decryptFromBase64 does.
			result = Base64.encodeToString(encrypt(key, data), Base64.URL_SAFE);
		}catch (UnsupportedEncodingException e) {

		}
		return result;
	}

	public static byte[] encrypt(byte[] key, byte[] data) {
		byte[] en;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The key must be 16, 24 or 32 bytes long; any other length fails here with
			// InvalidKeyException, which is rethrown as RuntimeException.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			en = cipher.doFinal(data);
			return en;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(byte[] key, String encrypted) {
		String result = null;
		byte[] data = ArrayUtils.hexToByte(encrypted);
		data = decrypt(key, data);
		if (data != null) {
			try {
				result = new String(data, "UTF-8");
			}catch (UnsupportedEncodingException e) {

			}
		}
		return result;
	}
	public static String decryptFromBase64(byte[] key, String encrypted) {
		String result = null;
		byte[] data = Base64.decode(encrypted, Base64.URL_SAFE);
		data = decrypt(key, data);
		if (data != null) {
			try {
				result = new String(data, "UTF-8");
			}catch (UnsupportedEncodingException e) {

			}
		}
		return result;
	}

	/**
	 * Any failure, such as a wrong key or truncated or corrupted ciphertext, is printed and gives
	 * null, which both text decrypt methods check before building a String.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) {
		byte[] decrypted = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}

}
