/*
 * Loads and saves the list of Token records. The current form is a JSON array, encrypted by
 * PinKeyStore, Base64 URL-safe encoded and kept in the default preferences under IKRECORD_MOTP.
 * loadRecords uses it first and reads the encrypted IKRECORD file only when the preference is
 * missing or empty. That file is line-based with an optional version header. Loading a version 2
 * or 3 file writes the preference, so later loads skip the file. saveRecords rebuilds the
 * preference from toJson.
 */
package app.motp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.otp.PinKeyStore;
import app.payment.ByteCodec;
import app.payment.ServerException;
import registration.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokenStore {
    /**
     * Throws FileNotFoundException when neither the preference nor the file holds records.
     * Decryption and JSON errors reach the caller.
     */
    public static Vector loadRecords(Context context) throws ServerException, IOException, JSONException {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PinKeyStore pinKeyStore = new PinKeyStore(context);
        Vector vector = new Vector();
        String stored = defaultSharedPreferences.getString("IKRECORD_MOTP", null);
        int i = 0;
        if (stored != null && stored.length() > 0) {
            JSONArray jsonArray = new JSONArray(pinKeyStore.decryptToString(Base64.decode(stored, Base64.URL_SAFE)));
            for (; i < jsonArray.length(); i++) {
                vector.add(new Token(jsonArray.getJSONObject(i)));
            }
        } else {
            // The file is read with one read call sized by available(), decrypted, then split into
            // lines with the header on the first line.
            File file = new File(context.getFilesDir(), "IKRECORD");
            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] data = new byte[fileInputStream.available()];
            fileInputStream.read(data);
            fileInputStream.close();
            String[] split = pinKeyStore.decryptToString(data).split("\n");
            // After the header come groups of four lines: three strings and a mode parsed as an
            // int and cut to a byte. A last group with too few lines throws
            // ArrayIndexOutOfBoundsException. This format is not copied to the preference, so
            // every load reads the file again.
            if (split[0].equals("version:1")) {
                vector.clear();
                int index = 1;
                while (index < split.length) {
                    vector.addElement(new Token(split[index], split[index + 1], split[index + 2], (byte) Integer.parseInt(split[index + 3])));
                    index += 4;
                }
            } else if (split[0].equals("version:2")) {
                vector.clear();
                int index = 1;
                while (index < split.length) {
                    byte flag = (byte) Integer.parseInt(split[index + 6]);
                    String pushUrl = split[index + 5];
                    String encKeyHex = split[index + 4];
                    byte mode = (byte) Integer.parseInt(split[index + 3]);
                    byte[] encKey = encKeyHex.equals("none") ? null : ByteCodec.parseHexBytes(encKeyHex);
                    vector.addElement(new Token(split[index], split[index + 1], split[index + 2], mode, encKey, pushUrl, flag));
                    index += 7;
                }
                // Moves the records to the preference, so later loads take the first branch.
                saveRecords(context, vector);
            } else {
                vector.clear();
                // The second line holds the whole JSON array; it is copied to the preference only
                // when none exists, and a failed copy is printed without stopping the load.
                if (split[0].equals("version:3")) {
                    String records = split[1];
                    if (defaultSharedPreferences.getString("IKRECORD_MOTP", null) == null) {
                        try {
                            storeEncryptedRecords(context, records);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    JSONArray jsonArray = new JSONArray(records);
                    while (i < jsonArray.length()) {
                        vector.add(new Token(jsonArray.getJSONObject(i)));
                        i++;
                    }
                } else {
                    // Without a header, groups of three lines start at the first line and get mode
                    // 0.
                    int index = 0;
                    while (index < split.length) {
                        vector.addElement(new Token(split[index], split[index + 1], split[index + 2], (byte) 0));
                        index += 3;
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Reverse of the preference decoding in loadRecords. apply updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    private static void storeEncryptedRecords(Context context, String records) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PinKeyStore pinKeyStore = new PinKeyStore(context);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultSharedPreferences.edit().putString("IKRECORD_MOTP", Base64.encodeToString(pinKeyStore.encryptString(records), Base64.URL_SAFE)).apply();
    }

    /**
     * Replaces the stored list with the whole vector. Any exception is printed and leaves the
     * previous preference unchanged.
     */
    public static void saveRecords(Context context, Vector vector) {
        try {
            storeEncryptedRecords(context, toJson(vector).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored form of the list. oldDeviceId and rand are left out when empty, and
     * pushIdHistory is stored as a JSON string inside the object.
     */
    public static JSONArray toJson(Vector vector) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = vector.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = new JSONObject();
            Token token = (Token) iterator.next();
            // "none" is the same marker that version 2 files use for a missing encKey.
            String encKey = "none";
            if (token.encKey != null) {
                encKey = ByteCodec.toHexString(token.encKey);
            }
            // JSON names differ from Token's fields: key is ik, label is ikName, serial is sn,
            // kind is mode, url is regUrl and flags is flag.
            jsonObject.put("ik", token.key);
            jsonObject.put("ikName", token.label);
            jsonObject.put("sn", token.serial);
            jsonObject.put("mode", token.kind);
            jsonObject.put("regUrl", token.url);
            jsonObject.put("encKey", encKey);
            jsonObject.put("pushUrl", token.pushUrl);
            jsonObject.put("flag", token.flags);
            jsonObject.put("isChange", token.isChange());
            jsonObject.put("logoUrl", token.getLogoUrl());
            jsonObject.put("pgUrl", token.getPgUrl());
            if (!(token.getOldDeviceId() == null || token.getOldDeviceId().length() == 0)) {
                jsonObject.put("oldDeviceId", token.getOldDeviceId());
            }
            if (!(token.getRand() == null || token.getRand().length() == 0)) {
                jsonObject.put("rand", token.getRand());
            }
            if (token.getPushIdHistory() != null) {
                jsonObject.put("pushIdHistory", new JSONObject(token.getPushIdHistory()).toString());
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }
}
