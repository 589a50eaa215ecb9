/*
 * Keeps a 128-bit AES key in the app-private file KEYOBJ and uses it to encrypt and decrypt app
 * data, optionally behind a PIN. The key is spread through a 64 to 128 byte buffer of random
 * filler by scatterKey, and compressKey recovers it before each ECB cipher call. setPin encrypts
 * that buffer with AES-CBC under SHA-256 of the PIN and stores a Base64 SHA-512 PIN hash in shared
 * preferences. After a restart the buffer stays encrypted in keyBytes until verifyPin matches the
 * hash and rekeyWithPin decrypts it. The static prefs field is set by the constructor, so the
 * static CBC helpers need an instance created first.
 */
package app.otp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.controller.MOTPActivity;
import com.miterio.controller.R;

import app.payment.ByteCodec;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinKeyStore {

	/**
	 * Holds the scattered buffer exactly as read from or written to KEYOBJ; while a PIN is set and
	 * not yet verified, this is CBC ciphertext.
	 */
	private byte[] keyBytes;
	private String pinFileName = "PWFILE";
	private Context context;
	/**
	 * Reassigned by every constructor. loadIv and createAndStoreIv read it, so they throw
	 * NullPointerException before any PinKeyStore exists.
	 */
	private static SharedPreferences prefs;

	private static byte[] defaultIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public PinKeyStore(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// An existing KEYOBJ is read whole, and only a missing file creates a new key. Any other
		// read error is printed and leaves keyBytes null.
		try {
			InputStream kIS = this.context.openFileInput("KEYOBJ");
			keyBytes = new byte[kIS.available()];
			kIS.read(keyBytes);
			kIS.close();
		} catch (FileNotFoundException e1) {
			try {
				KeyGenerator kgen = KeyGenerator.getInstance("AES");
				kgen.init(128);
				Key skey = kgen.generateKey();

				FileOutputStream outputStream = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
				SecureRandom rn = new SecureRandom();
				// Draws the buffer length from 64 to 128, and scatterKey spreads the 16 AES key
				// bytes through it.
				int arrLen = randomInRange(64, 128, rn);
				keyBytes = scatterKey(skey.getEncoded(), arrLen);

				outputStream.write(keyBytes);
				outputStream.flush();
				outputStream.close();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// A PIN waiting in MOTPActivity.pendingPin is checked at once; on a match, keyBytes is
		// decrypted during construction.
		if (hasPin()) {
			// If MOTPActivity holds a pending PIN, check it right away.
			String checkPin = MOTPActivity.pendingPin;
			if (checkPin != null) {
				verifyPin(checkPin);

			}
		}
	}

	/**
	 * Chooses the IV in this order: a stored hex IV under CIPHER_MANAGER_IV; else the given
	 * fallback when a PIN hash exists; else a new random IV, which is also saved. The fallback
	 * case saves nothing.
	 */
	private static IvParameterSpec loadIv(byte[] fallbackIv) {
		IvParameterSpec ivSpec = null;
		String ivStr = prefs.getString("CIPHER_MANAGER_IV", null);
		String pinStore = prefs.getString(PinPrefs.pinKeyName, null);
		if (ivStr != null && !ivStr.equals("")) {
			byte[] iv = ByteCodec.parseHexBytes(ivStr);
			ivSpec = new IvParameterSpec(iv);
		} else {
			if (pinStore != null) {
				ivSpec = new IvParameterSpec(fallbackIv);
			} else {
				ivSpec = createAndStoreIv();
			}
		}
		return ivSpec;
	}

	private static IvParameterSpec createAndStoreIv() {
		SecureRandom randomSecureRandom = new SecureRandom();
		// Reseeds the generator with 16 seed bytes before drawing the 16-byte IV. apply writes to
		// disk later, but reads of prefs see the value at once.
		byte[] seed = randomSecureRandom.generateSeed(16);
		randomSecureRandom.setSeed(seed);

		byte[] iv = new byte[16];
		randomSecureRandom.nextBytes(iv);
		String newIvStr = ByteCodec.toHexString(iv);

		prefs.edit().putString("CIPHER_MANAGER_IV", newIvStr).apply();

		return new IvParameterSpec(iv);
	}

	/**
	 * Unlike runCipher, takes the IV from the caller and reads nothing from preferences.
	 */
	private static byte[] aesCbcCrypt(byte[] keyBytes, byte[] iv, byte[] msg, int cipherMode, String cipherAlg)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		String AES_CBC_CIPHER_SPEC = "AES/CBC/PKCS5Padding";
		Cipher cipher = Cipher.getInstance(AES_CBC_CIPHER_SPEC);
		SecretKeySpec aesKey = new SecretKeySpec(keyBytes, cipherAlg);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(cipherMode, aesKey, ivSpec);
		return cipher.doFinal(msg);
	}

	/**
	 * The 32-byte result is the first 16 bytes of SHA-1(salt) followed by the first 16 of
	 * SHA-1(password). digest resets the MessageDigest, so the two hashes are independent.
	 */
	public static byte[] deriveKey(byte[] salt, String keyPass) {
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			byte[] saltDigest = sha1.digest(salt);
			byte[] passDigest = sha1.digest(keyPass.getBytes());
			byte[] keyArr = new byte[32];
			System.arraycopy(saltDigest, 0, keyArr, 0, 16);
			System.arraycopy(passDigest, 0, keyArr, 16, 16);
			return keyArr;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the first 16 salt bytes as they are, so salt needs at least 16 bytes or arraycopy
	 * throws.
	 */
	public static byte[] deriveKeyOrdered(byte[] salt, String keyPass) {
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			byte[] passDigest = sha1.digest(keyPass.getBytes());
			byte[] keyArr = new byte[32];
			System.arraycopy(salt, 0, keyArr, 0, 16);
			System.arraycopy(passDigest, 0, keyArr, 16, 16);
			return keyArr;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] encryptCbc(byte[] keyData, byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return runCipher(keyData, data, Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", "AES");
	}

	public static byte[] decryptCbc(byte[] keyData, byte[] data)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return runCipher(keyData, data, Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", "AES");
	}

	private static byte[] runCipher(byte[] keyData, byte[] data, int cipherMode, String cipherSpec, String cipherAlg)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = Cipher.getInstance(cipherSpec);
		SecretKeySpec aesKey = new SecretKeySpec(keyData, cipherAlg);
		// Only the CBC spec gets an IV, from loadIv; any other spec, such as ECB, is initialised
		// with the key alone.
		if (cipherSpec.equals("AES/CBC/PKCS5Padding")) {
			IvParameterSpec ivSpec = loadIv(defaultIv);
			cipher.init(cipherMode, aesKey, ivSpec);
		} else {
			cipher.init(cipherMode, aesKey);
		}
		return cipher.doFinal(data);
	}

	/**
	 * A null or empty PIN returns false. Each successful match runs rekeyWithPin on the current
	 * keyBytes and decrypts them again.
	 */
	public boolean verifyPin(String pin) {
		byte[] digest = null;
		System.out.println("checkPin");
		if (pin != null && !pin.isEmpty()) {
			try {
				MessageDigest sha = MessageDigest.getInstance("SHA-512");
				digest = sha.digest(pin.getBytes());
				String pinVal = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
				String checkPin = prefs.getString(PinPrefs.pinKeyName, null);

				if (checkPin != null) {
					if (pinVal.equals(checkPin)) {
						System.out.println("Check OK");
						rekeyWithPin(pin);
						return true;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Writes the in-memory keyBytes back without PIN encryption and removes the hash, so keyBytes
	 * must already have been decrypted by verifyPin.
	 */
	public void removePin() {
		System.out.println("removePin");
		try {
			FileOutputStream outputStream1 = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
			outputStream1.write(keyBytes);
			outputStream1.close();

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(PinPrefs.pinKeyName);
			editor.commit();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int setPin(String pin) {
		System.out.println("setPIN");
		try {
			String algo = "SHA-256";
			MessageDigest sh = MessageDigest.getInstance(algo);
			// SHA-256 gives 32 bytes, used as an AES-256 key for the stored buffer.
			byte[] digest = sh.digest(pin.getBytes());

			// Runs before the PIN hash is stored, so on a first setPin with no saved IV, loadIv
			// creates and saves one for later decryptions in rekeyWithPin to reuse.
			byte[] encryptedKey = encryptCbc(digest, keyBytes);
			FileOutputStream outputStream = context.openFileOutput("KEYOBJ", Context.MODE_PRIVATE);
			outputStream.write(encryptedKey);
			outputStream.close();

			algo = "SHA-512";
			MessageDigest sha = MessageDigest.getInstance(algo);
			byte[] pinDigest = sha.digest(pin.getBytes());
			String pinVal = Base64.encodeToString(pinDigest, Base64.URL_SAFE | Base64.NO_WRAP);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PinPrefs.pinKeyName, pinVal);
			// commit writes synchronously, so hasPin is true once setPin returns 0. Any exception,
			// including a null pin, returns -1.
			editor.commit();

			return 0;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public boolean hasPin() {
		String checkPin = prefs.getString(PinPrefs.pinKeyName, null);
		if (checkPin != null) {
			return true;
		} else {
			return false;
		}
	}

	public String decryptToString(byte[] encryptedBytes) throws UnsupportedEncodingException {
		byte[] decryptedBytes = decryptBytes(encryptedBytes);
		if (decryptedBytes == null) {
			return null;
		}
		return new String(decryptedBytes, "utf-8");
	}

	public byte[] decryptBytes(byte[] encryptedBytes) {
		try {
			byte[] thisKey = keyBytes;
			// A buffer longer than 16 bytes is treated as scattered and reduced to its 16 key
			// bytes first. Any failure returns null, which decryptToString passes on.
			if (keyBytes.length > 16) {
				thisKey = compressKey(keyBytes);
			}

			return runCipher(
					thisKey, encryptedBytes, Cipher.DECRYPT_MODE,
					"AES/ECB/PKCS5Padding", "AES");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public byte[] encryptString(String plainMessage)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return encryptBytes(plainMessage.getBytes("utf-8"));
	}

	public byte[] encryptBytes(byte[] plainBytes)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] thisKey = keyBytes;
		if (keyBytes.length > 16) {
			thisKey = compressKey(keyBytes);
		}
		return runCipher(thisKey, plainBytes, Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", "AES");
	}

	/**
	 * Builds 16 evenly spaced positions with step = length / 16; for length 100 the step is 6 and
	 * the positions run 0, 6, ..., 90. For the 64 to 128 lengths used here, the largest position
	 * is 15 × 8 = 120, which fits in a byte.
	 */
	private byte[] makeIndexTable(int size, int chunkedKeyLen) {
		byte[] fullTable = new byte[size / 8];
		byte step = (byte) (chunkedKeyLen / (size / 8));
		byte nextIntValue = 0;
		for (int indx = 0; indx < size / 8; indx++) {
			fullTable[indx] = nextIntValue;
			nextIntValue += step;
		}
		return fullTable;
	}

	// Places the key bytes at evenly spaced positions and fills the rest with random bytes.
	private byte[] scatterKey(byte[] keyData, int totalLen) {
		byte[] scatterKey = new byte[totalLen];
		byte[] fullTable = makeIndexTable(128, scatterKey.length);
		int indexTableInt = 0;
		Random rand = new SecureRandom();
		// A position equal to the next table entry takes the next key byte. The index stops at 15,
		// and no later position matches that entry again, so the tail is all random.
		for (int keyArrayInt = 0; keyArrayInt < scatterKey.length; keyArrayInt++) {
			if (keyArrayInt == fullTable[indexTableInt]) {
				scatterKey[keyArrayInt] = keyData[indexTableInt];
				if (indexTableInt < fullTable.length - 1) {
					indexTableInt++;
				}
			} else {
				scatterKey[keyArrayInt] = (byte) rand.nextInt();
			}
		}

		return scatterKey;
	}

	// Picks the 16 key bytes back out of a scattered key.
	private byte[] compressKey(byte[] keyData) {
		byte[] compressKey = new byte[16];
		byte[] fullTable = makeIndexTable(128, keyData.length);
		int compressKeyInt = 0;
		// Reads the same positions scatterKey wrote, so the buffer length must be unchanged; it
		// stops after the sixteenth byte.
		for (int keyArrayInt = 0; keyArrayInt < keyData.length; keyArrayInt++) {
			if (keyArrayInt == fullTable[compressKeyInt]) {
				compressKey[compressKeyInt] = keyData[keyArrayInt];
				if (compressKeyInt < fullTable.length - 1) {
					compressKeyInt++;
				} else {
					break;
				}
			}
		}
		return compressKey;
	}

	private int randomInRange(int min, int max, SecureRandom rand) {
		if (min > max) {
			throw new IllegalArgumentException("Start cannot exceed End.");
		}
		// get the range, casting to long to avoid overflow problems
		long range = (long) max - (long) min + 1;
		// compute a fraction of the range, 0 <= frac < range
		long fraction = (long) (range * rand.nextDouble());
		// With min 64 and max 128 the range is 65, so the result runs from 64 to 128; the check
		// below sets any value outside the bounds to max.
		int randomNumber = (int) (fraction + min);
		if (randomNumber < min || randomNumber > max) {
			randomNumber = max;
		}
		return randomNumber;
	}

	/**
	 * Returns "0" when PWFILE is missing or reading fails. Content that does not decrypt is
	 * returned as plain UTF-8 text.
	 */
	public String readStoredText() {
		String plainStr = "0";
		try {
			FileInputStream fis = context.openFileInput(pinFileName);
			byte[] otpfile = new byte[fis.available()];
			fis.read(otpfile);
			String tmp = decryptToString(otpfile);
			if (tmp != null) {
				plainStr = tmp;
			} else {
				plainStr = new String(otpfile, "utf-8");
			}
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainStr;
	}

	public void rekeyWithPin(String pin) {
		byte[] digest = null;
		// Does nothing without a loaded buffer or a stored PIN hash. A failed decryption is
		// printed and leaves keyBytes unchanged.
		if (keyBytes != null) {
			if (hasPin()) {
				try {
					String algo = "SHA-256";
					MessageDigest sh = MessageDigest.getInstance(algo);
					digest = sh.digest(pin.getBytes());
					keyBytes = decryptCbc(digest, keyBytes);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	public static String encryptToBase64(byte[] keyData, byte[] iv, byte[] msg)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] msgBytes = aesCbcCrypt(keyData, iv, msg, Cipher.ENCRYPT_MODE, "AES");
		return Base64.encodeToString(msgBytes, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * The counter defaults to 0. saveCounter and setCounter write the same preference key, and
	 * apply stores it asynchronously.
	 */
	public int getCounter() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(context.getString(R.string.count_key), 0);
	}

	public static void saveCounter(Context context, int count) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putInt(context.getString(R.string.count_key), count);
		prefsEd.apply();
	}

	public void setCounter(int count) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putInt(context.getString(R.string.count_key), count);
		prefsEd.apply();
	}
}
