/*
 * Wraps AES for bulk data. cbcCrypt does a one-shot padded CBC operation under a fixed IV, with
 * either a given key or the constructor's key. ctrCrypt runs CTR over the input in 4096-byte
 * chunks and appends each result to the caller's stream. The CTR cipher, key and IV are built once
 * in the constructor and reused by every call.
 */
package app.otp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StreamCipher {

	SecretKeySpec aesKey;
	IvParameterSpec ctrIv;
	Cipher ctrCipher;
	byte zeroIv[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	byte keybytes[];
	int ctrBlockSize = 4096;

	/**
	 * Copy buffer for full chunks, shared across calls, so one instance runs one ctrCrypt at a
	 * time.
	 */
	byte nextSrc[] = new byte[ctrBlockSize];

	public StreamCipher(byte[] initKey) throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		aesKey = new SecretKeySpec(initKey, "AES");
		ctrIv = toIvSpec(zeroIv);
		ctrCipher = Cipher.getInstance("AES/CTR/NoPadding");
		keybytes = initKey;
	}

	private IvParameterSpec toIvSpec(byte[] zeroIv) {
		return new IvParameterSpec(zeroIv);
	}

	public byte[] cbcCrypt(int cipherMode, byte[] byteKey, byte[] msgBytes)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (byteKey == null) {
			byteKey = keybytes;
		}
		SecretKeySpec key = new SecretKeySpec(byteKey, "AES");
		byte[] defIvBytes = new byte[16];
		Arrays.fill(defIvBytes, (byte) 0x00);
		IvParameterSpec defaultIv = new IvParameterSpec(defIvBytes);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(cipherMode, key, defaultIv);
		return cipher.doFinal(msgBytes);
	}

	// Each block of ctrBlockSize bytes is processed with a freshly initialised cipher.
	public byte[] ctrCrypt(int cipherMode, byte[] msgBytes,
			ByteArrayOutputStream baos) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			BadPaddingException, IllegalBlockSizeException {

		int totalLen = msgBytes.length;
		// Every chunk restarts the cipher with the same key and IV, so each chunk is processed as
		// a message of its own and must be decrypted with the same 4096-byte split. For example,
		// 10000 bytes give two full chunks and a 1808-byte tail.
		int srcIter = totalLen / ctrBlockSize;
		int lastBitSize = totalLen % ctrBlockSize;
		for (int i = 0; i < srcIter; i++) {
			ctrCipher.init(cipherMode, aesKey, ctrIv);
			System.arraycopy(msgBytes, ctrBlockSize * i, nextSrc, 0,
					ctrBlockSize);
			baos.write(ctrCipher.doFinal(nextSrc));
		}

		if (lastBitSize > 0) {
			byte[] lastSrc = new byte[lastBitSize];
			// The tail uses DECRYPT_MODE whatever mode was passed; CTR XORs the same keystream
			// either way, so the output matches.
			ctrCipher.init(Cipher.DECRYPT_MODE, aesKey, ctrIv);
			System.arraycopy(msgBytes, ctrBlockSize * srcIter, lastSrc, 0,
					lastBitSize);
			baos.write(ctrCipher.doFinal(lastSrc));
		}
		// Returns everything in baos, including any bytes written before this call.
		return baos.toByteArray();
	}
}
