package com.selbenia.qq.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RSAUtilsTest {

    // As the server does: chunks of at most 117 bytes, PKCS#1 under (n, 65537), hex of the blocks.
    private static String encrypt(String text, BigInteger n) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(65537))));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i += 117) {
            hex.append(ArrayUtils.byteToHex(cipher.doFinal(data, i, Math.min(117, data.length - i))));
        }
        return hex.toString();
    }

    @Test
    public void decryptsTheKeyExchangeReply() throws Exception {
        Map<String, BigInteger> key = RSAUtils.generateKey();
        String n = key.get("publicModulus").toString(16);
        String d = key.get("privateExponent").toString(16);
        assertEquals(1024, key.get("publicModulus").bitLength());

        String reply = "{\"xid\":\"5f1a2b3c4d5e6f7a8b9c0d1e\",\"key\":\"00112233445566778899aabbccddeeff\"}";
        assertEquals(reply, RSAUtils.decrypt(encrypt(reply, new BigInteger(n, 16)), n, d));

        StringBuilder longer = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            longer.append("密钥").append(i);
        }
        assertEquals(longer.toString(), RSAUtils.decrypt(encrypt(longer.toString(), new BigInteger(n, 16)), n, d));
    }
}
