/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. It uses a fixed IV and a
 * caller-supplied key string whose bytes form the AES key. Ciphertext travels as an uppercase hex
 * string: encrypt turns UTF-8 plaintext into cipher bytes and then into hex through bytesToHex,
 * and decrypt reverses this through hexToBytes. Both methods print the stack trace and return null
 * on any failure.
 */
package com.norvino.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES CBC 加解密工具类
 */
public class AesCrypto {

    //加解密统一使用的编码方式
    public static final String CHARSET_NAME = "utf-8";

    /**
     * 加解密使用的iv字符串
     */
    public static final String IV_STRING = "1979081541142009";

    /**
     * 将byte[]转为大写16进制字符串
     * @param bytes byte[]
     * @return 转换后的字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder();
        //把数组每一字节换成16进制连成字符串
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff". A single digit such as 0x0A is padded and upper-cased to "0A".
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                md5str.append("0");
            }
            md5str.append(hex.toUpperCase());
        }
        return md5str.toString();
    }

    /**
     * 16进制字符串转byte[]
     * @param hexString 16进制字符串
     * @return 转换后的byte[]
     */
    private static byte[] hexToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i=0; i<bytes.length; i++) {
            // Each pair of characters becomes one byte. An odd trailing character is dropped, and
            // non-hex input throws, which decrypt catches and turns into null.
            bytes[i] = (byte) Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).intValue();
        }
        return bytes;
    }


    /**
     * 解密数据
     * @param encString 加密后的16进制格式字符串
     * @param key key
     * @return 解密后的字符串，失败时为null
     */
    public static String decrypt(String encString, String key) {

        try {
        	
            byte[] encByte = hexToBytes(encString);
            IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());
            // The key's bytes must total 16, 24 or 32 for AES; otherwise init throws and the
            // method returns null.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] resultByte = cipher.doFinal(encByte);


            return new String(resultByte, CHARSET_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * 加密数据
     * @param plainString 待加密数据
     * @param key key
     * @return 加密后的16进制格式字符串，失败时为null
     */
    public static String encrypt(String plainString, String key) {

        try {
            IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] resultByte = cipher.doFinal(plainString.getBytes(CHARSET_NAME));

            return bytesToHex(resultByte);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

}
