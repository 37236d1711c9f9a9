/*
 * Creates a 1024-bit RSA key pair and later decrypts hex ciphertext with its private half.
 * generateKey returns the public modulus and the private exponent as BigIntegers under fixed map
 * keys. decrypt takes the same two numbers as hex strings, so callers convert them with
 * toString(16) in between. Both methods wrap checked crypto failures in RuntimeException.
 */
package com.selbenia.qq.utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The key exchange of the sign-in: the server encrypts with the public modulus and the exponent
 * 65537, in RSA/ECB/PKCS1Padding blocks as long as the modulus, sent as lower-case hex.
 */
public class RSAUtils {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    public static Map<String, BigInteger> generateKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
            KeyPair keyPair = generator.generateKeyPair();
            Map<String, BigInteger> map = new HashMap<>();
            map.put("publicModulus", ((RSAPublicKey) keyPair.getPublic()).getModulus());
            // Only the private exponent is kept; decrypt rebuilds the private key from it and the
            // modulus, so the KeyPair object itself is not returned.
            map.put("privateExponent", ((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent());
            return map;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String text, String modulus, String privateExponent) {
        try {
            BigInteger n = new BigInteger(modulus, 16);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateKeySpec(n, new BigInteger(privateExponent, 16)));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Block length in bytes from the modulus size: a 1024-bit modulus gives (1024 + 7) / 8
            // = 128, so 256 bytes of ciphertext are two blocks.
            int blockSize = (n.bitLength() + 7) / 8;
            byte[] data = ArrayUtils.hexToByte(text);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each block is decrypted on its own with the same cipher, and the plaintexts are
            // appended in order.
            for (int i = 0; i < data.length; i += blockSize) {
                byte[] block = cipher.doFinal(data, i, Math.min(blockSize, data.length - i));
                out.write(block, 0, block.length);
            }
            // Decoding happens once, after all blocks, so a UTF-8 character split across two
            // blocks is still read whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
