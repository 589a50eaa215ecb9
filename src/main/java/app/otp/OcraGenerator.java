/*
 * Computes OCRA-style challenge-response codes. ocraCompute splits a colon-separated suite string
 * and pads each hex input that the data section asks for to a fixed width. It then packs the suite
 * bytes and those fields into one message, takes an HMAC of it under the hex key and truncates the
 * MAC to a decimal code. computeOcra converts a caller's nonce to hex and calls ocraCompute with
 * empty counter, password and session values, and currentTimeHex supplies a minute count in hex
 * for the timestamp field.
 */
package app.otp;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OcraGenerator {

	/**
	 * Indexed by digit count, so a code length must be 0 to 8; for example DIGITS_POWER[6] =
	 * 1000000 keeps the last six decimal digits.
	 */
	private static final int[] DIGITS_POWER = {
		1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

	/**
	 * Writes each byte as two lowercase hex digits; for example bytes {5, -1} give "05ff".
	 */
	public static String toHex(byte[] array) {
		StringBuffer result = new StringBuffer(array.length * 2);
		for (int i = 0; i < array.length; i++) {
			// Masking to 0..255 removes sign extension, and values below 16 would print as one
			// digit, so a zero is added first.
			if ((array[i] & 0x00FF) < 0x10) {
				result.append("0");
			}
			result.append(Long.toString(array[i] & 0xFF, 16));
		}
		return result.toString();
	}

	// Computes an OCRA response for the given suite and hex encoded inputs
	public static String ocraCompute(String ocraSuite, String keyStr, String counter, String question, String password, String sessionInformation, String timeStamp) {

		String hashMethod = "";

		int counterLen = 0;
		int questionLen = 0;
		int passwordLen = 0;
		int sessionInformationLen = 0;
		int timeStampLen = 0;

		byte[] inList;
		byte[] valList;

		int ocraSuiteLen = ocraSuite.getBytes().length;
		// initializations
		String cryptoFunction = ocraSuite.split(":")[1];
		// For "OCRA-1:HOTP-SHA1-6:QN06-T1M", field 1 is "HOTP-SHA1-6" and field 2 is "QN06-T1M". A
		// suite with fewer than three fields throws ArrayIndexOutOfBoundsException here.
		String dataSection = ocraSuite.split(":")[2];

		// Each test needs the match past index 1; "hotp-sha1-6" matches at 5. A later match
		// overwrites an earlier one, and a suite naming none of the three leaves hashMethod empty,
		// so hmacRaw returns null.
		if (cryptoFunction.toLowerCase().indexOf("sha1") > 1) {
			hashMethod = "HmacSHA1";
		}
		if (cryptoFunction.toLowerCase().indexOf("sha256") > 1) {
			hashMethod = "HmacSHA256";
		}
		if (cryptoFunction.toLowerCase().indexOf("sha512") > 1) {
			hashMethod = "HmacSHA512";
		}

		// number of digits in crypto function -- needed to pull proper amount from binstr
		int totalOcraLen = Integer.decode(cryptoFunction.substring(cryptoFunction.lastIndexOf("-") + 1));

		// Only a data section starting with C gets a counter, left-padded to 16 hex digits for its
		// 8 bytes; for example "1A" becomes "000000000000001A".
		if (dataSection.toLowerCase(Locale.ENGLISH).startsWith("c")) {
			while (counter.length() < 16) {
				counter = "0" + counter;
			}
			counterLen = 8;
		}

		// The question is padded on the right, not the left, to 256 hex digits (128 bytes), so
		// "BC614E" stays at the front followed by zeros.
		if (dataSection.toLowerCase(Locale.ENGLISH).startsWith("q")
				|| dataSection.toLowerCase(Locale.ENGLISH).contains("-q")) {
			while (question.length() < 256) {
				question = question + "0";
			}
			questionLen = 128;
		}

		// Password and session fields are left-padded to twice their byte size in hex digits; for
		// example PSHA1 gives 40 digits for 20 bytes and S064 gives 128 digits for 64 bytes.
		if (dataSection.toLowerCase().indexOf("psha1") > 1) {
			while (password.length() < 40) {
				password = "0" + password;
			}
			passwordLen = 20;
		}
		if (dataSection.toLowerCase().indexOf("psha256") > 1) {
			while (password.length() < 64) {
				password = "0" + password;
			}
			passwordLen = 32;
		}
		if (dataSection.toLowerCase().indexOf("psha512") > 1) {
			while (password.length() < 128) {
				password = "0" + password;
			}
			passwordLen = 64;
		}
		if (dataSection.toLowerCase().indexOf("s064") > 1) {
			while (sessionInformation.length() < 128) {
				sessionInformation = "0" + sessionInformation;
			}
			sessionInformationLen = 64;
		}
		if (dataSection.toLowerCase().indexOf("s128") > 1) {
			while (sessionInformation.length() < 256) {
				sessionInformation = "0" + sessionInformation;
			}
			sessionInformationLen = 128;
		}
		if (dataSection.toLowerCase().indexOf("s256") > 1) {
			while (sessionInformation.length() < 512) {
				sessionInformation = "0" + sessionInformation;
			}
			sessionInformationLen = 256;
		}
		if (dataSection.toLowerCase().indexOf("s512") > 1) {
			while (sessionInformation.length() < 1024) {
				sessionInformation = "0" + sessionInformation;
			}
			sessionInformationLen = 512;
		}
		if (dataSection.toLowerCase(Locale.ENGLISH).startsWith("t")
				|| dataSection.toLowerCase(Locale.ENGLISH).indexOf("-t") > 1) {
			while (timeStamp.length() < 16) {
				timeStamp = "0" + timeStamp;
			}
			timeStampLen = 8;
		}
		// suite bytes, a zero separator byte, then the data fields in order
		int bufLen = ocraSuiteLen + counterLen + questionLen + passwordLen + sessionInformationLen + timeStampLen + 1;
		// For the suite "OCRA-1:HOTP-SHA1-6:QN06-T1M" (27 bytes), the buffer is 27 + 1 + 128 + 8 =
		// 164 bytes. The question starts at offset 28 and the timestamp at 156, and fields the
		// suite omits take no space.
		inList = new byte[bufLen];
		byte[] ocraSuiteBytes = ocraSuite.getBytes();
		System.arraycopy(ocraSuiteBytes, 0, inList, 0, ocraSuiteBytes.length);
		inList[ocraSuiteBytes.length] = 0;
		if (counterLen > 0) {
			valList = hexToBytes(counter);
			System.arraycopy(valList, 0, inList, ocraSuiteLen + 1, valList.length);
		}
		if (questionLen > 0) {
			valList = hexToBytes(question);
			System.arraycopy(valList, 0, inList, ocraSuiteLen + 1 + counterLen, valList.length);
		}
		if (passwordLen > 0) {
			valList = hexToBytes(password);
			System.arraycopy(valList, 0, inList, ocraSuiteLen + 1 + counterLen + questionLen, valList.length);
		}
		if (sessionInformationLen > 0) {
			valList = hexToBytes(sessionInformation);
			System.arraycopy(valList, 0, inList, ocraSuiteLen + 1 + counterLen + questionLen + passwordLen,
					valList.length);
		}
		if (timeStampLen > 0) {
			valList = hexToBytes(timeStamp);
			System.arraycopy(valList, 0, inList,
					ocraSuiteLen + 1 + counterLen + questionLen + passwordLen + sessionInformationLen,
					valList.length);
		}
		byte[] key = hexToBytes(keyStr);
		byte[] result = hmacRaw(hashMethod, key, inList);

		// The low 4 bits of the last MAC byte pick an offset from 0 to 15. The four bytes there
		// form a big-endian int with the top bit cleared, so it is never negative.
		int offset = result[result.length - 1] & 0xf;
		String binStr = Integer.toString((result[offset] & 0x7f) << 24
				| (result[offset + 1] & 0xff) << 16
				| (result[offset + 2] & 0xff) << 8
				| (result[offset + 3] & 0xff));

		// With 6 digits, 437400662 becomes 400662, and a remainder of 5123 is padded to "005123".
		int otp = Integer.parseInt(binStr) % DIGITS_POWER[totalOcraLen];

		String otpText = Integer.toString(otp);
		while (otpText.length() < totalOcraLen) {
			otpText = "0" + otpText;
		}
		return otpText;
	}

	/**
	 * The "10" prefix keeps leading zero bytes: "00FF" becomes 0x1000FF, whose array {0x10, 0x00,
	 * 0xFF} drops its first byte to give {0x00, 0xFF}. 0x10 has its top bit clear, so no sign byte
	 * is added. An empty string yields an empty array, and "ABC" yields {0x0A, 0xBC}.
	 */
	private static byte[] hexToBytes(String fromHex) {
		BigInteger fromHexInt = new BigInteger("10" + fromHex, 16);
		byte[] rawOutFin = fromHexInt.toByteArray();
		byte[] retVal = new byte[rawOutFin.length - 1];
		System.arraycopy(rawOutFin, 1, retVal, 0, rawOutFin.length - 1);
		return retVal;
	}

	/**
	 * Any failure, such as an empty algorithm name or an empty key, is printed and null is
	 * returned.
	 */
	private static byte[] hmacRaw(String algoParam, byte[] seedBytes, byte[] inputBytes) {
		try {
			Mac hmac = Mac.getInstance(algoParam);
			SecretKeySpec secretKeySpecLocal = new SecretKeySpec(seedBytes, "RAW");
			hmac.init(secretKeySpecLocal);
			return hmac.doFinal(inputBytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public String computeOcra(String ocraSuite, String keyHex, String nonce, String timeStamp) {
		String nonceHex;

		// Only this exact suite reads the nonce as a decimal number and turns it into uppercase
		// hex; for example "12345678" becomes "BC614E". Any other suite hex-encodes the nonce's
		// bytes, so "ab" becomes "6162".
		if (ocraSuite.equals("OCRA-1:HOTP-SHA1-6:QN06-T1M")) {
			BigInteger sampleNonce = new BigInteger(nonce, 10);
			nonceHex = new String(sampleNonce.toString(16)).toUpperCase();
		} else {
			nonceHex = toHex(nonce.getBytes());
		}
		try {
			// The empty counter, password and session only become zero-filled fields if the suite
			// names them. Any exception is printed and null is returned.
			return OcraGenerator.ocraCompute(ocraSuite, keyHex, "", nonceHex, "", "", timeStamp);
		} catch (Exception e) {
			System.out.println("Error : " + e);
			e.printStackTrace();
			return null;
		}
	}

	public String currentTimeHex() {
		String timeStamp;
		Calendar currentCal = Calendar.getInstance();
		Date currentDate = currentCal.getTime();
		// Milliseconds since the epoch are divided by 60000 to give whole minutes; for example
		// 1200000 ms is 20 minutes, returned as "14". The printlns only log each step.
		BigInteger currentDateMilli = new BigInteger("0" + currentDate.getTime());
		BigInteger currentDateMin = currentDateMilli.divide(new BigInteger("60000"));
		System.out.println("milli sec: " + currentDate.getTime());
		System.out.println("minutes: " + currentDateMin.toString());
		timeStamp = currentDateMin.toString(16).toUpperCase();
		System.out.println("minutes (HEX encoded): " + timeStamp);
		Date date = new Date(currentDate.getTime());
		System.out.println("time, \"" + date + "\"");
		return timeStamp;
	}

}
