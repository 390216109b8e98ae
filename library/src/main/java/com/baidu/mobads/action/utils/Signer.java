package com.baidu.mobads.action.utils;

import com.baidu.mobads.action.device.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The report's keys, hashes and encryption. The key is AES-128, made from the app key, so the
 * server that knows the app key can read the data back.
 */
public class Signer {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static SecretKey createKey(String appKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * MD5 of the UTF-8 text, as upper-case hex.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * Base64 of a random 16-byte IV followed by the AES-CBC cipher text.
     */
    public static String encrypt(SecretKey key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return CommonUtils.encodeBase64(out);
    }

    public static String encode(String text) {
        return CommonUtils.encodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }
}
