/*
 * Turns text into its MD5 digest as hex; SdkUtils.downloadFile names cached files with it.
 */
package com.jalnotra.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {
	/** The MD5 digest of the text, in lower-case hex. */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask makes the byte unsigned, so -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Also reached for null text, through the NullPointerException from getBytes.
			return "";
		}
	}
}
