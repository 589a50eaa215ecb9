/*
 * Keeps the received push records as one encrypted, Base64-encoded JSON array in default shared
 * preferences under recordStore. Each read decrypts and parses the whole array and sorts it newest
 * first. It then caches the full list in records and returns either all entries or those for one
 * serial. Each write serializes the whole list, encrypts it with a key hashed from a fixed seed
 * and commits it. The delete methods act on the cached list, so a read must come first; the add,
 * update and status methods reload before changing anything.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.gcm.PushRecord;

import app.otp.StreamCipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushRecordStore
{
	/**
	 * Null if key setup fails, in which case every load and save fails inside its own try block
	 * and is only printed.
	 */
	private StreamCipher	cipher;
	/**
	 * Full, unfiltered list from the last load; cleared to null by clear.
	 */
	private List 			records;
	private Context 		context;

	//~ constructor
	public PushRecordStore(Context context) {

		this.context = context;

   		try {

	        // The key is the SHA-256 of the first 19 bytes of a fixed seed, so every run gets the
	        // same key.
	        MessageDigest digest = MessageDigest.getInstance("SHA-256");
	        digest.update("RECORD_KEY_SEED_XXX".getBytes(),0, 19);
			byte [] key = digest.digest();

			cipher = new StreamCipher(key);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

   	}

	/************************************************************************/

	//~ load records
   	private List loadRecords(String sn) {

   		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String message = settings.getString("recordStore", null);

		// Null here means nothing is stored yet; the same null is returned further down on any
		// decrypt or parse failure.
		if (message == null) {
			return null;
		}

		try {

   	        byte[] encryptedData = Base64.decode(message, Base64.DEFAULT);
   	        byte[] plain = cipher.cbcCrypt(Cipher.DECRYPT_MODE, null, encryptedData);

	        JSONArray array = new JSONArray(new String(plain));

	        PushRecord[] tempList = new PushRecord[array.length()];

	        int i;
	        for (i = 0; i < array.length(); i++) {

				JSONObject jsonObject = array.getJSONObject(i);

				PushRecord record = new PushRecord();

				// These fields are required: a missing one throws and the whole load returns null,
				// while trno is read leniently with optString.
				record.setCreatedAt(jsonObject.getLong("recvTime"));
				record.setType(jsonObject.getInt("mode"));
				record.setTitle(jsonObject.getString("title"));
				record.setMessage(jsonObject.getString("plainText"));
				record.setOtp(jsonObject.getString("otp"));
				record.setState(jsonObject.getInt("status"));
				record.setSerial(jsonObject.getString("sn"));
				record.setFlag(jsonObject.getInt("flag"));
				record.setTransactionNo(jsonObject.optString("trno"));
				record.setExpireTime(jsonObject.getLong("pst"));

				// pgUrl, isManual and pgId are optional and keep PushRecord's defaults when
				// absent.
				if (jsonObject.has("pgUrl")) {
					record.setPgUrl(jsonObject.getString("pgUrl"));
				}
				if (jsonObject.has("isManual")) {
					record.setManual(jsonObject.getBoolean("isManual"));
				}

				if (jsonObject.has("pgId")) {
					record.setPgId(jsonObject.getString("pgId"));
				}

				tempList[i] = record;
	        }

	        // Sorted newest first by recvTime, so both the cache and the result are in that order.
	        Arrays.sort(tempList, new RecvTimeComparator());

			// The cache always receives the full list, even when the result is filtered by serial.
			records = new ArrayList();
			List selected = new ArrayList();

			for (i = 0; i < tempList.length; i++) {

				PushRecord record = tempList[i];
				records.add(record);

				// A null sn selects every record. Otherwise, records for serials A, B, A with sn A
				// return the two A records, newest first.
				if (sn == null) {
					selected.add(record);
				} else {

					if (!sn.equals(record.getSerial())) {
						continue;
					}

					selected.add(record);
				}

			}

			return selected;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

   	} //end loadRecords

	/************************************************************************/

   	//~ save records
   	private void saveRecords(List records) {

   		try {

   			// The list is written in its current order; the next load sorts it again.
   			JSONArray array = new JSONArray();

   			for (Object object : records) {

   				PushRecord record = (PushRecord) object;
   				JSONObject jsonObject = new JSONObject();

   				jsonObject.put("recvTime", record.getCreatedAt());
   				jsonObject.put("mode", record.getType());
   				jsonObject.put("title", record.getTitle());
   				jsonObject.put("plainText", record.getMessage());
   				jsonObject.put("otp", record.getOtp());
   				jsonObject.put("status", record.getState());
   				jsonObject.put("sn", record.getSerial());
   				jsonObject.put("flag", record.getFlag());
   				jsonObject.put("trno", record.getTransactionNo());
   				jsonObject.put("pst", record.getExpireTime());

   				jsonObject.put("pgUrl", record.getPgUrl());
   				jsonObject.put("isManual", record.isManual());

   				jsonObject.put("pgId", record.getPgId());

   				array.put(jsonObject);
   			}

   			String jsonText = array.toString();

   			// Uses the same cipher and null second argument as the load side, so both must change
   			// together.
   			byte[] encryptedData = cipher.cbcCrypt(Cipher.ENCRYPT_MODE, null, jsonText.getBytes());
   			String message = Base64.encodeToString(encryptedData, Base64.DEFAULT);

   			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

			editor.putString("recordStore", message);
			// commit writes synchronously, so the data is stored by the time this returns.
			editor.commit();

   		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


   	} //end saveRecords

   	/***********************************************************************/

   	//~ clear
   	public int clear(Context context) {
   		// Clears both the cache and the stored array, using the given context rather than the
   		// stored one; always returns 0.
   		records = null;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		editor.remove("recordStore");
		editor.commit();

   		return 0;
   	}

   	//~ delete record
   	public int deleteRecord(PushRecord record) {

   		// Depends on records cached by an earlier load; returns -1 if there is none.
   		if (records == null)
   		{
   			System.out.println("deleteRecord, no record");
   			return -1;
   		}

   		// Removal goes by PushRecord equality, then the whole list is rewritten.
   		records.remove(record);

   		saveRecords(records);
 		return 0;
   	}

   	//~ delete records
   	public int deleteRecords(List toDelete) {

   		if (records == null)
   		{
   			System.out.println("deleteRecord, no record");
   			return -1;
   		}

   		// Every element equal to one in toDelete is removed before the list is saved.
   		records.removeAll(toDelete);

   		saveRecords(records);
   		return 0;
   	}

   	//~ getAllRecords
   	public List getAllRecords() {
		return loadRecords(null);
  	} //end getAllRecords

   	//~ getRecords
   	public List getRecords(String sn) {
   		return loadRecords(sn);
   	}


   	//~ hasRecord
   	public boolean hasRecord(PushRecord record) {

	    // Reloads to refresh the cache; a failed or empty load becomes an empty list, which then
	    // reports false.
	    records = getAllRecords();
		if (records == null) {
			System.out.println("no record");
			records = new ArrayList();
		}

		for (int i = 0; i < records.size(); i++) {
			String pgId = ((PushRecord) records.get(i)).getPgId();
			// Records without a pgId never match, so a record is found only by an equal, non-empty
			// pgId.
			if (pgId == null || pgId.length() <= 0) continue;

			if (pgId.equals(record.getPgId())) return true;
		}

   		return false;
   	}

   	//~ add record
   	public int addRecord(PushRecord record) {

   		records = getAllRecords();
        if (records == null) {
        	System.out.println("no record");
        	// If stored data exists but could not be read, -1 is returned instead of overwriting
        	// it with a one-record list.
        	if (PreferenceManager.getDefaultSharedPreferences(context).contains("recordStore")) return -1;
        	records = new ArrayList();
        }

        // Appended at the end; the next load sorts it into place by time.
        records.add(record);

  		saveRecords(records);

   		return 0;
   	} //end addRecord

   	//~ update
   	public int updateRecord(PushRecord record) {

   		records = getAllRecords();
        if (records == null) {
        	System.out.println("no record");
        	if (PreferenceManager.getDefaultSharedPreferences(context).contains("recordStore")) return -1;
        	records = new ArrayList();
        }

		// Every record with the same non-empty pgId is replaced in place. If none matches, the
		// list is saved unchanged and 0 is still returned.
		for (int i = 0; i < records.size(); i++) {

			String pgId = ((PushRecord) records.get(i)).getPgId();
			if (pgId == null || pgId.length() <= 0) continue;

			if (pgId.equals(record.getPgId())) {
				records.remove(i);
				records.add(i, record);
			}
		}

		saveRecords(records);

   		return 0;
   	}

   	//~ update status
   	public boolean updateStatus(PushRecord record, int status) {

   		// A null load returns false at once, without the stored-data check that addRecord makes.
   		List records = getAllRecords();

   		this.records = records;
   		if (records == null) {
   			return false;
   		}

   		Iterator it = records.iterator();
   		boolean updated = false;

   		while(it.hasNext()) {

   			PushRecord ob = (PushRecord) it.next();

   			String pgId = ob.getPgId();
   			long recvTime = ob.getCreatedAt();
   			String otp = ob.getOtp();

      		// && binds tighter than ||, so a record matches by equal non-empty pgId, or by equal
      		// receive time together with equal otp. Only the first match changes.
      		if (pgId != null && pgId.length() > 0 && pgId.equals(record.getPgId()) || (recvTime == record.getCreatedAt() && otp.equals(record.getOtp()))) {
      			ob.setState(status);
      			updated = true;
      			break;
      		}
   		}


   		// The list is saved even when no record matched.
   		saveRecords(this.records);
   		return updated;
   	} //end update status


} //end class PushRecordStore
