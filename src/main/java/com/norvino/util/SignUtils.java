/*
 * Builds a query-string-ready parameter: AES with the key read from string resources, then Base64,
 * then UTF-8 URL encoding.
 */
package com.norvino.util;

import com.norvino.MainApplication;
import com.norvino.R;

import java.net.URLEncoder;

/**
 * 请求参数加密：AES加密后再Base64，与AppUtils.decryptString互逆
 */
public class SignUtils {

    public static String encrypt(String plain) {
        String key = MainApplication.appContext.getResources().getString(R.string.aeskey);
        try {
            return URLEncoder.encode(Base64Utils.encodeStringToBase64(AesCrypto.encrypt(plain, key)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures in encryption or encoding are only printed, and the caller gets an empty
        // string.
        return "";
    }
}
