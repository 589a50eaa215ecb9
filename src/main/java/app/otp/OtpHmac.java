/*
 * Produces a truncated decimal one-time code. truncatedOtp makes a MAC key from key followed by
 * serial, takes an HMAC of the counter with it through hmacSha1 or hmacSha512, and reduces four
 * MAC bytes to the requested digit count.
 */
package app.otp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class OtpHmac {

	private static final int[] DIGITS_POWER = {
		1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
	
	public static String truncatedOtp(byte[] key, byte[] serial, byte[] counter, int offset, int length, int otpType) {

		if (key == null || serial == null || counter == null) {
			throw new NullPointerException("parameter missing");
		}

		byte[] macKey = new byte[key.length + serial.length];

		System.arraycopy(key, 0, macKey, 0, key.length);
		System.arraycopy(serial, 0, macKey, key.length, serial.length);

		// type 8 uses HMAC-SHA1, any other type HMAC-SHA512
		byte[] hashed;
		if (otpType == 8) {

			hashed = hmacSha1(macKey, counter);

		} else {
			hashed = hmacSha512(macKey, counter);
		}

		// put selected bytes into result int

		// if authdata has specified offset byte, use it and override setting
		int authOffset = hashed[hashed.length - 1] & 0xf;
		// A caller offset of 0 to 15 replaces the one the MAC picks, while a negative or larger
		// value keeps the low 4 bits of the last byte. Reading up to offset + 3 stays inside even
		// a 20-byte SHA-1 MAC, since 15 + 3 = 18.
		if (offset >= 0 && offset < 16) {
			authOffset = offset;
		}

		int binCode = ((hashed[authOffset] & 0x7f) << 24) | ((hashed[authOffset + 1] & 0xff) << 16)
				| ((hashed[authOffset + 2] & 0xff) << 8) | (hashed[authOffset + 3] & 0xff);

		// length must be 0 to 8 so that it can index DIGITS_POWER.
		int otp = binCode % DIGITS_POWER[length];

		String result = Integer.toString(otp);
		while (result.length() < length) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * If the algorithm is unavailable or the key is rejected, the error is printed and null is
	 * returned.
	 */
	public static byte[] hmacSha1(byte[] keyBytes, byte[] text) {
		try {
			Mac hmacSha1 = Mac.getInstance("HmacSHA1");
			SecretKeySpec macKey = new SecretKeySpec(keyBytes, "HmacSHA1");
			hmacSha1.init(macKey);
			return hmacSha1.doFinal(text);
		} catch (NoSuchAlgorithmException | InvalidKeyException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static byte[] hmacSha512(byte[] keyBytes, byte[] text) {
		try {
			Mac hmacSha512 = Mac.getInstance("HmacSHA512");
			SecretKeySpec macKey = new SecretKeySpec(keyBytes, "HmacSHA512");
			hmacSha512.init(macKey);
			return hmacSha512.doFinal(text);
		} catch (NoSuchAlgorithmException | InvalidKeyException ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
