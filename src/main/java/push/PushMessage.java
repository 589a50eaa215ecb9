/*
 * Parses one push notification's JSON and links it to the stored token whose serial matches SN.
 * The constructor first reads the header fields. It then loads the token records, points the
 * matched token at this message's Url and saves them, and may mix the message's push id into the
 * token key. The CONT content is read plain or decrypted with that key, depending on flag bit
 * 0x01. The content is then parsed as JSON to find the message type and its payload. If the
 * records cannot be loaded or no token matches, the constructor returns with only the header
 * fields set.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import app.otp.PinKeyStore;
import app.otp.StreamCipher;
import app.motp.TokenStore;
import registration.Token;

public class PushMessage implements Serializable
{
	public String		title;

	public String		serialNumber;
	public String		url;
	public String		previousPgUrl;
	public String		type;
	public String		pgId;
	public String		account;
	public Double		validMinutes;
	public int 			flag;
	public String 		content;
	public String 		payload;
	public String 		transactionNo;
	/**
	 * Seconds between construction and expireTime, negative once expired; stays 0 when PST is
	 * absent.
	 */
	public long 		timeLeft;
	public long 		expireTime;
	public String 		json;
	/**
	 * Stays -1 when the decrypted content has no enableChangeDevice entry.
	 */
	public int 			changeDeviceEnabled;

	/**
	 * Each holds its masked bit, not 0 or 1. For example, flag 6 gives encrypted 0, signed 2 and
	 * compressed 4.
	 */
	public int			encrypted;
	public int			compressed;
	public int			signed;

	//~ registrations
	private Vector registrations;
	/**
	 * Null when the records could not be loaded or no serial matched.
	 */
	public Token registration;

	//~ manual
	private boolean		manual;

	//~ constructors
	public PushMessage(Context context, String title, String data) throws JSONException
	{
		this.serialNumber = null;
		this.url = null;
		this.previousPgUrl = null;
		this.pgId = null;
		this.account = null;
		this.validMinutes = 0.0;
		this.flag = 0;
		this.content = null;
		this.payload = null;
		this.transactionNo = null;
		this.timeLeft = 0;
		this.expireTime = 0;
		this.changeDeviceEnabled = -1;

		this.manual = false;

		this.title = title;
    	this.json = data;

		JSONObject jsonObject = new JSONObject(data);

		if (jsonObject.has("SN")) serialNumber = jsonObject.getString("SN");
		if (jsonObject.has("Url")) url = jsonObject.getString("Url");
		if (jsonObject.has("PG_ID")) pgId = jsonObject.getString("PG_ID");
		if (jsonObject.has("ACCT")) account = jsonObject.getString("ACCT");
		if (jsonObject.has("VT")) validMinutes = jsonObject.getDouble("VT");
		if (jsonObject.has("FG")) flag = jsonObject.getInt("FG");
		// PST is an absolute time on the same millisecond clock as currentTimeMillis. For example,
		// a PST 90000 ms ahead of now gives timeLeft 90.
		if (jsonObject.has("PST")) {
        	long now = System.currentTimeMillis();

        	expireTime = jsonObject.getLong("PST");

        	timeLeft = (expireTime - now) / 1000;
        }

		try {
			// If loading fails, the message keeps only its header fields and registration stays
			// null.
			registrations = TokenStore.loadRecords(context);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// -1 means no stored token has this serial, so everything below is skipped.
		int pos = findRecordIndex(context, registrations, serialNumber);
		if (pos == -1) return;

		registration = (Token) registrations.get(pos);

		PinKeyStore.saveCounter(context, pos);

		// The token's previous URL is kept before it is replaced by this message's Url and saved.
		previousPgUrl = registration.getPgUrl();
		registration.setPgUrl(url);

		TokenStore.saveRecords(context, registrations);

        //get pushid
        if (jsonObject.has("pushid")) {

        	String pushId = jsonObject.getString("pushid");

        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        	String fetchedToken = settings.getString("PREF_PUSH_ID", null);
        	String refreshToken = settings.getString("PREF_PUSH_ID_FCM", null);

        	// The key is rederived only when both stored push ids exist and the message's pushid
        	// equals the FCM one. PREF_PUSH_ID is first brought in line with that value.
        	if (fetchedToken != null && refreshToken != null) {
        		if (pushId.equals(refreshToken)) {
        			if (!refreshToken.equals(fetchedToken)) {
            			SharedPreferences.Editor editor = settings.edit();
            			editor.putString("PREF_PUSH_ID", refreshToken);
            			editor.apply();
        			}

        			// The push id is mixed into the token key, the result replaces the key, and
        			// the id is recorded on the token before saving.
        			registration.encKey = PinKeyStore.deriveKeyOrdered(registration.encKey, refreshToken);

        			registration.addPushId(refreshToken);
        			TokenStore.saveRecords(context, registrations);
        		}
        	}
        }

        encrypted = (flag & 0x01);
        signed = (flag & 0x02);
        compressed = (flag & 0x04);


        // Both branches read CONT; bit 0x01 only decides whether it is decrypted with the token
        // key.
        if (encrypted == 0) {
        	content = jsonObject.getString("CONT");
        }
        else {
        	content = jsonObject.getString("CONT");
            content = decrypt(registration.encKey, content);
        }

        // content is null when decryption failed, in which case type and payload stay unset.
        if (content != null) {

        	JSONObject obj = null;
        	// If the decrypted text is not JSON, CONT is decrypted again with a key derived from
        	// the token key and the message's pushid. A second parse failure propagates as
        	// JSONException.
        	try {
            	obj = new JSONObject(content);
        	} catch (JSONException e) {
        		// Retry with a key derived from the push id.
        		String pushId = jsonObject.getString("pushid");
        		byte[] retryKey = PinKeyStore.deriveKeyOrdered(registration.encKey, pushId);

        		content = jsonObject.getString("CONT");
        		content = decrypt(retryKey, content);

                obj = new JSONObject(content);

        	}
            // The type names the key whose string value becomes the payload.
            type = messageType(obj);

            payload = obj.getString(type);
            if (obj.has("TRNO")) transactionNo = obj.getString("TRNO");
            //----------------------------------------------------------------------------
            //檢查 Push 訊息裡面是否有 enableChangeDevice
            if (obj.has("enableChangeDevice"))changeDeviceEnabled = obj.getInt("enableChangeDevice");

        	// For SI messages on a token whose key is ready, the key is derived again from the
        	// stored PREF_PUSH_ID and saved.
        	if (type.equals("SI") && registration.isKeyReady()) {

        		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        		String pushId = settings.getString("PREF_PUSH_ID", null);
        		byte[] newKey = PinKeyStore.deriveKeyOrdered(registration.encKey, pushId);



        		if (registration.encKey != newKey) {

        			registration.encKey = newKey;
        			TokenStore.saveRecords(context, registrations);
        		}
        	}

        }

	} //end constructor

	//~ decrypt
	public static String decrypt(byte[] key, String base64CipherText) {

		// Base64-decodes the text, runs CTR decryption with the key and builds a string with the
		// platform charset. Any failure is printed and yields null.
		try {

			StreamCipher decryptor = new StreamCipher(key);

			ByteArrayOutputStream plaintext = new ByteArrayOutputStream();
			byte[] cipherText = Base64.decode(base64CipherText, Base64.DEFAULT);
			byte[] plainText = decryptor.ctrCrypt(Cipher.DECRYPT_MODE, cipherText, plaintext);

			return new String(plainText);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	//~ find record
	public static int findRecordIndex(Context context, Vector records, String serialNumber)
	{
		if (records == null) return 0;

		// Linear search by serial where the first match wins, so a null serialNumber never
		// matches.
		for (int i = 0; i < records.size(); i++)
		{
			Token registration = (Token) records.get(i);

			String sn = registration.serial;

	      	if (sn.equals(serialNumber))
	      	{
	      		return i;
	      	}
		}

		return -1;
	}

	//~ message type
	public static String messageType(JSONObject jsonObject) {

		// Array order sets priority: with both CR and SI present, CR is returned. Each code is
		// also tried in lower case, and the name is returned in the case that was found, or null
		// if none is present.
		String[] modes = {"OD","CR","SI","TB"};

		for (int i = 0; i < modes.length; i++) {

			if (jsonObject.has(modes[i])) {
				return modes[i];
			}
			if (jsonObject.has(modes[i].toLowerCase())) {
				return modes[i].toLowerCase();
			}
		}

		return null;
	}

	//~ isManual
	public boolean isManual()
   	{
   		// False after construction and changed only through setManual; it is not read from the
   		// JSON.
   		return manual;
   	}

	//~ setManual
	public void setManual(boolean manual)
   	{
		this.manual = manual;
   	}

} //end class PushMessage
