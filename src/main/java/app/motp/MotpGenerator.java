/*
 * Produces time-based and challenge one-time codes from a key kept in a 134-byte key file in app
 * storage, or in a bundled raw resource when that file cannot be opened. The constructor calls
 * readKeyFile, which splits the file into fields and calls loadSeed. loadSeed gets a 10-byte
 * device seed, either decrypted from the data file or derived from the saved check id, and checks
 * it against ids of the device; bytes 5 to 9 of that seed become the serial number that goes into
 * every code. activate and resetKey replace the key with an HMAC-SHA1 of the file's seed and a
 * user string, then write the file back. Every generator overwrites the shared counter and outputs
 * arrays, and getCurrentOtp, getTimestamp and getTimeoutText read what the last call left.
 */
package app.motp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.otp.OcraGenerator;
import app.otp.OtpHmac;
import app.otp.PinKeyStore;
import app.otp.timer.TokenTimer;
import app.payment.ByteCodec;
import app.payment.Hashes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MotpGenerator {
    /**
     * Encrypted file holding the device seed, read by loadSeed; the field is public and not final,
     * so assigning it changes which file later loads read.
     */
    public static String dataFileName = "UFNAME";
    /**
     * App-private key file read by readKeyFile and rewritten by writeKeyFile; activate and
     * resetKey delete it first so that the bundled default is read instead.
     */
    public static String keyFileName = "motp_new";
    /**
     * Seconds, plus the caller's offset, set by the last At generator; it stays 0 until one runs.
     */
    private long timestamp;
    private byte[] appId = null;
    private byte[] checksum = null;
    private byte[] secret = null;
    private byte[] seedKey = null;
    private byte[] versionBytes = null;
    private byte[] deviceInfo = null;
    private byte[] seed = null;
    /**
     * Code key; readKeyFile sets it to a copy of seed, and activate or resetKey replace it with an
     * HMAC.
     */
    private byte[] key = null;
    /**
     * Twenty zero bytes, written into the slot that readKeyFile skips so the file stays 134 bytes
     * long.
     */
    private byte[] keyBackup = null;
    /**
     * Eight-byte big-endian step value, rebuilt by every generator call; writeKeyFile stores
     * whatever value the last call left.
     */
    private byte[] counter = null;
    private byte[] deviceKey = null;
    private byte[] serialNumber = null;
    /**
     * Codes for step, step + 1 and step - 5000000 from the most recent generator call.
     */
    private String[] outputs = new String[3];
    private String lastSerial = "";
    private PinKeyStore pinKeyStore = null;
    /**
     * 0 when loadSeed's comparisons pass, 1 when one fails, 2 when neither a saved check id nor an
     * Android id exists.
     */
    private int status = 0;
    private Context context;

    /**
     * Throws IOException when neither the key file nor the fallback resource gives exactly 134
     * bytes.
     */
    public MotpGenerator(Context context) throws IOException {
        this.context = context;
        this.pinKeyStore = new PinKeyStore(context);
        readKeyFile();
    }

    /**
     * Keeps the first 10 bytes of the SHA-1 of the string's default-charset bytes, then sums the
     * first nine of their last ten hex digits (bytes 5 to 9), doubling the digits at even
     * positions.
     */
    private byte[] makeSeed(String str) {
        byte[] seedBytes = new byte[10];
        System.arraycopy(Hashes.sha1(str.getBytes()), 0, seedBytes, 0, 10);
        char[] charArray = toHex(seedBytes).substring(10).toCharArray();
        long sum = 0;
        for (int i = 0; i < charArray.length - 1; i++) {
            long digitValue = i % 2 == 0 ? hexDigitValue(charArray[i]) * 2 : hexDigitValue(charArray[i]);
            // A doubled digit above 15 is folded back into 1 to 15; for example E doubled is 28,
            // which becomes 13. For a sum of 37 the check nibble is 16 - 5 = 11 (B); a sum
            // divisible by 16 gives 0.
            if (digitValue > 15) {
                digitValue -= 15;
            }
            sum += digitValue;
        }
        // the low nibble of the last byte holds a check digit over the hex digits
        seedBytes[9] = (byte) (((16 - sum % 16) % 16 & 15) | (seedBytes[9] & 240));
        return seedBytes;
    }

    /**
     * Upper-case hex with the high nibble first, two characters per byte; an empty array gives an
     * empty string.
     */
    private String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append("0123456789ABCDEF".charAt((b & 240) >> 4));
            sb.append("0123456789ABCDEF".charAt(b & 15));
        }
        return sb.toString();
    }

    /**
     * Decrypts the stored seed and compares seeds derived from ids. Status records the result, and
     * the stored seed is returned even when a comparison fails.
     */
    private byte[] loadSeed() {
        byte[] stored;
        this.status = 0;
        // createSeedFromId also saves the Android id as checkId when none is saved yet.
        byte[] idSeed = createSeedFromId();
        if (idSeed == null) {
            this.status = 2;
            // Without any id the result is ten zero bytes, so the serial number becomes all zeros.
            return new byte[10];
        }
        try {
            InputStream input = this.context.openFileInput(dataFileName);
            // The buffer size comes from available() and the file is read with one read call. A
            // missing file, a read error or a decryption error leaves stored null.
            byte[] encrypted = new byte[input.available()];
            input.read(encrypted);
            input.close();
            stored = this.pinKeyStore.decryptBytes(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            stored = null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        String deviceId = null;
        // The device id is read only with READ_PHONE_STATE granted; a SecurityException counts as
        // no id.
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                deviceId = null;
            }
        }
        String checkId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("checkId", null);
        // With no stored seed, the seed is derived from checkId and is returned even when it
        // differs from idSeed, which sets status 1.
        if (stored == null || stored.length == 0) {
            stored = makeSeed(checkId);
            if (!Arrays.equals(stored, idSeed)) {
                this.status = 1;
            }
            return stored;
        } else if (deviceId != null) {
            if (!Arrays.equals(stored, makeSeed(deviceId))) {
                this.status = 1;
            }
            return stored;
        } else if (Arrays.equals(makeSeed(checkId), idSeed)) {
            return stored;
        } else {
            this.status = 1;
            return stored;
        }
    }

    /**
     * Returns null only when there is neither a saved checkId nor an Android id.
     */
    private byte[] createSeedFromId() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String checkId = defaultSharedPreferences.getString("checkId", null);
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        if (checkId == null) {
            defaultSharedPreferences.edit().putString("checkId", androidId).apply();
            checkId = androidId;
        }
        return checkId == null ? null : makeSeed(checkId);
    }

    /**
     * The layout is 4 appId, 4 checksum, 16 secret, 24 seedKey, 2 version, 36 deviceInfo, 20 seed,
     * 20 skipped and 8 counter bytes, 134 in all. The size is checked before any field is
     * assigned, so on IOException the fields keep their earlier values.
     */
    private void readKeyFile() throws IOException {
        InputStream input;
        try {
            input = this.context.openFileInput(keyFileName);
        } catch (Exception e) {
            // fall back to the bundled default key file
            input = this.context.getResources().openRawResource(2131558400);
        }
        // Depends on available() reporting the full length; any other size closes the stream and
        // throws.
        if (input.available() == 134) {
            byte[] data = new byte[134];
            if (input.read(data) == 134) {
                this.appId = new byte[4];
                System.arraycopy(data, 0, this.appId, 0, this.appId.length);
                int offset = this.appId.length;
                this.checksum = new byte[4];
                System.arraycopy(data, offset, this.checksum, 0, this.checksum.length);
                offset += this.checksum.length;
                this.secret = new byte[16];
                System.arraycopy(data, offset, this.secret, 0, this.secret.length);
                offset += this.secret.length;
                this.seedKey = new byte[24];
                System.arraycopy(data, offset, this.seedKey, 0, this.seedKey.length);
                offset += this.seedKey.length;
                this.versionBytes = new byte[2];
                System.arraycopy(data, offset, this.versionBytes, 0, this.versionBytes.length);
                offset += this.versionBytes.length;
                this.deviceInfo = new byte[36];
                System.arraycopy(data, offset, this.deviceInfo, 0, this.deviceInfo.length);
                offset += this.deviceInfo.length;
                this.seed = new byte[20];
                this.key = new byte[20];
                System.arraycopy(data, offset, this.seed, 0, this.seed.length);
                // writeKeyFile puts key into this seed slot, so after an activation the next read
                // gives seed and key both equal to the derived key.
                System.arraycopy(this.seed, 0, this.key, 0, this.key.length);
                offset += this.seed.length;
                this.keyBackup = new byte[20];
                this.counter = new byte[8];
                // the 20 bytes after the seed are skipped
                System.arraycopy(data, offset + 20, this.counter, 0, this.counter.length);
                // loadSeed runs on every read, so status and serialNumber are recomputed on each
                // reload.
                this.deviceKey = loadSeed();
                this.serialNumber = new byte[5];
                System.arraycopy(this.deviceKey, 5, this.serialNumber, 0, this.serialNumber.length);
                input.close();
                return;
            }
            input.close();
            throw new IOException();
        }
        input.close();
        throw new IOException();
    }

    /**
     * Writes the fields in the order readKeyFile reads them, with key in the seed slot and
     * keyBackup in the skipped slot. IOException is only printed.
     */
    private void writeKeyFile() {
        try (OutputStream output = this.context.openFileOutput(keyFileName, Context.MODE_PRIVATE)) {
            output.write(this.appId);
            output.write(this.checksum);
            output.write(this.secret);
            output.write(this.seedKey);
            output.write(this.versionBytes);
            output.write(this.deviceInfo);
            output.write(this.key);
            output.write(this.keyBackup);
            output.write(this.counter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each hex digit value is added, doubled at even positions, with 9 subtracted from values
     * above 9. A code is accepted only when the sum is divisible by 10. For "12345678" the sum is
     * 2+2+6+4+1+6+5+8 = 34, so the code is rejected and 34 is returned. Null or a length other
     * than 8 or 10 returns -1. A non-hex character adds -1, or -2 at an even position.
     */
    public long activate(String code) {
        if (code != null && (code.length() == 8 || code.length() == 10)) {
            char[] chars = code.toCharArray();
            long sum = 0;
            for (int i = 0; i < chars.length; i++) {
                long digitValue = i % 2 == 0 ? hexDigitValue(chars[i]) * 2 : hexDigitValue(chars[i]);
                if (digitValue > 9) {
                    digitValue -= 9;
                }
                sum += digitValue;
            }
            if (sum % 10 == 0) {
                // Deleting first makes readKeyFile load the bundled default, so the key is derived
                // from the default seed and not from a key written by an earlier activation.
                this.context.deleteFile(keyFileName);
                try {
                    readKeyFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.key = OtpHmac.hmacSha1(this.seed, code.getBytes());
                writeKeyFile();
            }
            return sum;
        }
        return -1;
    }

    /**
     * Ten upper-case hex characters, or with the dash split 5 and 5, as in "0A1B2-C3D4E".
     */
    public String getFormattedSerial(boolean withDash) {
        String hex = toHex(this.serialNumber);
        if (!withDash) {
            return hex;
        }
        return hex.substring(0, 5) + "-" + hex.substring(5, 10);
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Uses time, truncated to int, directly as the step. outputs[0] is returned and passed to the
     * callback, and outputs[1] stays for getCurrentOtp.
     */
    public String generateOtp(long time, int mode, TokenTimer.OtpCallback callback) {
        int[] offsets = {0, 1, -5000000};
        int step = (int) time;
        for (int i = 0; i < 3; i++) {
            String hexString = Integer.toHexString(offsets[i] + step);
            // Left-pads to 16 hex digits; step 0x1A2B gives 0000000000001a2b and counter bytes 00
            // 00 00 00 00 00 1A 2B. A negative sum hexes to 8 two's-complement digits, so the four
            // high bytes stay zero.
            String padded = "0000000000000000".substring(hexString.length()) + hexString;
            for (int j = 0; j < this.counter.length; j++) {
                int pos = j * 2;
                this.counter[j] = (byte) Integer.parseInt(padded.substring(pos, pos + 2), 16);
            }
            this.outputs[i] = OtpHmac.truncatedOtp(this.key, this.serialNumber, this.counter, -1, 6, mode);
        }
        if (callback != null) {
            callback.onOtp(this.outputs[0]);
        }
        return this.outputs[0];
    }

    public String generateOtpAt(Date date, int offsetSeconds, int mode) {
        int[] offsets = {0, 1, -5000000};
        this.timestamp = date.getTime() / 1000 + offsetSeconds;
        // The cast applies before the division. Rounding the window down to even makes the step
        // change every 60 s: timestamp 95 gives window 3 and step 2, and 125 gives window 4 and
        // step 4.
        int window = (int) this.timestamp / 30;
        int step = window - window % 2;
        for (int i = 0; i < 3; i++) {
            String hexString = Integer.toHexString(offsets[i] + step);
            String padded = "0000000000000000".substring(hexString.length()) + hexString;
            for (int j = 0; j < this.counter.length; j++) {
                int pos = j * 2;
                this.counter[j] = (byte) Integer.parseInt(padded.substring(pos, pos + 2), 16);
            }
            this.outputs[i] = OtpHmac.truncatedOtp(this.key, this.serialNumber, this.counter, -1, 6, mode);
        }
        return this.outputs[0];
    }

    /**
     * Works like generateOtp, but the key and serial come from the hex arguments. It still
     * overwrites the shared counter and outputs.
     */
    public String generateChallengeOtp(String keyHex, String serialHex, long time, int mode, TokenTimer.OtpCallback callback) {
        byte[] keyBytes = ByteCodec.parseHexBytes(keyHex);
        byte[] serialBytes = ByteCodec.parseHexBytes(serialHex);
        int[] offsets = {0, 1, -5000000};
        int step = (int) time;
        for (int i = 0; i < 3; i++) {
            String hexString = Integer.toHexString(offsets[i] + step);
            String padded = "0000000000000000".substring(hexString.length()) + hexString;
            for (int j = 0; j < this.counter.length; j++) {
                int pos = j * 2;
                this.counter[j] = (byte) Integer.parseInt(padded.substring(pos, pos + 2), 16);
            }
            this.outputs[i] = OtpHmac.truncatedOtp(keyBytes, serialBytes, this.counter, -1, 6, mode);
        }
        if (callback != null) {
            callback.onOtp(this.outputs[0]);
        }
        return this.outputs[0];
    }

    /**
     * Works like generateOtpAt, with the key and serial taken from the hex arguments.
     */
    public String generateChallengeOtpAt(String keyHex, String serialHex, Date date, int offsetSeconds, int mode) {
        byte[] keyBytes = ByteCodec.parseHexBytes(keyHex);
        byte[] serialBytes = ByteCodec.parseHexBytes(serialHex);
        int[] offsets = {0, 1, -5000000};
        this.timestamp = date.getTime() / 1000 + offsetSeconds;
        int window = (int) this.timestamp / 30;
        int step = window - window % 2;
        for (int i = 0; i < 3; i++) {
            String hexString = Integer.toHexString(offsets[i] + step);
            String padded = "0000000000000000".substring(hexString.length()) + hexString;
            for (int j = 0; j < this.counter.length; j++) {
                int pos = j * 2;
                this.counter[j] = (byte) Integer.parseInt(padded.substring(pos, pos + 2), 16);
            }
            this.outputs[i] = OtpHmac.truncatedOtp(keyBytes, serialBytes, this.counter, -1, 6, mode);
        }
        return this.outputs[0];
    }

    /**
     * Returns the code for step + 1 from the last generator call; null before any call.
     */
    public String getCurrentOtp() {
        return this.outputs[1];
    }

    /**
     * The OCRA key is the key bytes followed by the serial bytes, 25 bytes or 50 hex characters
     * after readKeyFile, used with the current time from OcraGenerator.
     */
    public String computeOcra(String suite, String challenge) {
        OcraGenerator ocraGenerator = new OcraGenerator();
        String currentTimeHex = ocraGenerator.currentTimeHex();
        byte[] keyBytes = this.key;
        byte[] serialBytes = this.serialNumber;
        byte[] combined = new byte[keyBytes.length + serialBytes.length];
        System.arraycopy(keyBytes, 0, combined, 0, keyBytes.length);
        System.arraycopy(serialBytes, 0, combined, keyBytes.length, serialBytes.length);
        return ocraGenerator.computeOcra(suite, ByteCodec.toHexString(combined), challenge, currentTimeHex);
    }

    public String computeOcraWithKeys(String keyHex, String serialHex, String suite, String challenge) {
        OcraGenerator ocraGenerator = new OcraGenerator();
        String currentTimeHex = ocraGenerator.currentTimeHex();
        byte[] keyBytes = ByteCodec.parseHexBytes(keyHex);
        byte[] serialBytes = ByteCodec.parseHexBytes(serialHex);
        byte[] combined = new byte[keyBytes.length + serialBytes.length];
        System.arraycopy(keyBytes, 0, combined, 0, keyBytes.length);
        System.arraycopy(serialBytes, 0, combined, keyBytes.length, serialBytes.length);
        return ocraGenerator.computeOcra(suite, ByteCodec.toHexString(combined), challenge, currentTimeHex);
    }

    public byte[] getKey() {
        return this.key;
    }

    public String computeSerial() {
        byte[] digest = Hashes.sha1(this.key);
        byte[] tail = new byte[5];
        // The last four digest bytes go into positions 1 to 4, and the leading zero byte keeps the
        // BigInteger non-negative. The tail 00 00 0A BC 12 gives "ABC12", padded and cut to
        // "000ABC12", so the result always has 8 hex digits.
        System.arraycopy(digest, digest.length - 4, tail, 1, 4);
        String padded = "0000000000" + new BigInteger(tail).toString(16).toUpperCase();
        this.lastSerial = padded.substring(padded.length() - 8);
        return this.lastSerial;
    }

    public int getTimestamp() {
        return (int) this.timestamp;
    }

    /**
     * The seconds of now, on the clock the callers give the At generators.
     */
    public int getCurrentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Returns bytes 5 to 9 of the SHA-1 as 10 hex characters. These equal bytes 5 to 9 of
     * makeSeed(str), except possibly the last digit, which makeSeed replaces with its check
     * nibble.
     */
    public String extractSerialFrom(String str) {
        byte[] digest = Hashes.sha1(str.getBytes());
        byte[] serial = null;
        try {
            serial = new byte[5];
            System.arraycopy(digest, 5, serial, 0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(serial);
    }

    /**
     * The time when the code of now changes (the next whole minute) when next is set, else now.
     */
    public String getTimeText(boolean next) {
        long now = System.currentTimeMillis();
        Date date = new Date(next ? (now / 60000 + 1) * 60000 : now);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Seconds the code from the last At generator stays valid.
     */
    public String getTimeoutText() {
        // A timestamp that is an exact multiple of PERIOD gives the full PERIOD, never "0 s".
        return (TokenTimer.PERIOD - this.timestamp % TokenTimer.PERIOD) + " s";
    }

    /**
     * Accepts both letter cases; any other character gives -1.
     */
    long hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return (c - 'A') + 10;
        }
        if (c < 'a' || c > 'f') {
            return -1;
        }
        return (c - 'a') + 10;
    }

    /**
     * Rereads the key file and reruns loadSeed; on failure the error is printed and the current
     * fields are kept.
     */
    public void reloadKeys() {
        try {
            readKeyFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as an accepted activate, with no check on the PIN: the default seed is reloaded, the
     * key becomes HMAC-SHA1(seed, pin bytes) and the file is rewritten.
     */
    public void resetKey(String pin) {
        this.context.deleteFile(keyFileName);
        try {
            readKeyFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.key = OtpHmac.hmacSha1(this.seed, pin.getBytes());
        writeKeyFile();
    }
}
