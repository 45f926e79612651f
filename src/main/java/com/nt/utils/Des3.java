/*
 * Encrypts and decrypts text with Triple DES in CBC mode with PKCS5 padding, carrying the
 * ciphertext as Base64 text from the package's Base64 class. Every call uses the same fixed IV,
 * and the key comes either from the shared static secretKey or from an argument. decode reverses
 * the one-argument encode only when both see the same secretKey.
 */
package com.nt.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Des-3 加解密
 */
public class Des3 {

    private static final String encoding = "utf-8";

    /**
     * Its bytes must be 8 long, the DESede block size, and the encrypting and decrypting calls
     * must use the same value.
     */
    private static final String iv = "12345678";

    /**
     * Public and changeable. DESedeKeySpec uses only the first 24 key bytes and rejects fewer than
     * 24.
     */
    public static String secretKey = "REPLACE_WITH_24_CHAR_KEY";

    public static String encode(String message) throws Exception {

        // Key bytes come from the platform default charset, while message text uses UTF-8.
        DESedeKeySpec dks = new DESedeKeySpec(secretKey.getBytes()); //指定密钥DES
        SecretKeyFactory skf = SecretKeyFactory.getInstance("desede");
        SecretKey secrerKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(Des3.iv.getBytes());

        cipher.init(Cipher.ENCRYPT_MODE, secrerKey, iv);
        byte[] temp = cipher.doFinal(message.getBytes(encoding));
        return Base64.encode(temp);
    }

    public static String encode(String entKey, String message) throws Exception {

        // A key shorter than 24 bytes is not padded here and throws InvalidKeyException.
        DESedeKeySpec dks = new DESedeKeySpec(entKey.getBytes()); //指定密钥DES
        SecretKeyFactory skf = SecretKeyFactory.getInstance("desede");
        SecretKey secrerKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(Des3.iv.getBytes());

        cipher.init(Cipher.ENCRYPT_MODE, secrerKey, iv);
        byte[] temp = cipher.doFinal(message.getBytes(encoding));
        return Base64.encode(temp);
    }


    public static String decode(String message) throws Exception {
        // 密钥不足24位时补0
        int secretKeyLen = secretKey.length();
        // Pads with '0' characters, counting characters rather than bytes. The padding is written
        // back to the static field, so later encode calls use the padded key.
        if (secretKeyLen < 24) {
            for (int i = 0; i < (24 - secretKeyLen); i++)
                secretKey += "0";
        }
        DESedeKeySpec dks = new DESedeKeySpec(secretKey.getBytes()); //指定密钥DES
        SecretKeyFactory skf = SecretKeyFactory.getInstance("desede");
        SecretKey secrerKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(Des3.iv.getBytes());

        cipher.init(Cipher.DECRYPT_MODE, secrerKey, iv);
        // A wrong key or IV usually throws BadPaddingException here rather than returning garbled
        // text.
        byte[] temp = cipher.doFinal(Base64.decode(message));
        return new String(temp, encoding);
    }

    public static void main(String[] args) {
        // Sets the shared key before decode, since decode reads only secretKey.
        Des3.secretKey = "key-placeholder";
        try {
            String decodeStr = decode("Rcga2Iv+o+NVcM3FMfhf1RvoXqDexLZ+yC3mdjjgiV9WkGe4hREbDQ==");
            System.out.println(decodeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
