package com.norvino.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

	public Base64Utils() {
	}

	/**
	 * Decoder
	 *
	 * @param base64 src data
	 *
	 * @return decoded data
	 */
	public static byte[] decodeBase64(String base64) {

		try {
			// A null argument throws NullPointerException here, because only
			// UnsupportedEncodingException is caught.
			return Base64.decodeBase64(base64.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Decoder
	 *
	 * @param base64 src data
	 *
	 * @return decoded data
	 */
	public static String decodeBase64ToString(String base64) {
		try {
			// Bytes are turned into text with the default charset, and any failure, including null
			// input, returns null.
			return new String(decodeBase64(base64));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Encoder
	 *
	 * @param bytes src data
	 *
	 * @return base64 data
	 */
	public static String encodeBase64ToString(byte[] bytes) {
		try {
			return new String(Base64.encodeBase64(bytes), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;

		}
	}

	/**
	 * Encoder
	 *
	 * @param str src data
	 *
	 * @return base64
	 */
	public static String encodeStringToBase64(String str) {
		try {
			// Encoding also uses the default charset, so a round trip matches the decoder on the
			// same device.
			return encodeBase64ToString(str.getBytes());
		} catch (Exception e) {
			return null;

		}
	}

	public static void selfTest(String[] args) throws Exception {
		Base64Utils base64 = new Base64Utils();
		String demo = "xxx";
		demo = base64.encodeStringToBase64(demo);
		demo = base64.decodeBase64ToString(demo);
	}

}
