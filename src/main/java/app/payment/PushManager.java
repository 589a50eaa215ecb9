/*
 * Registers the device with the Umeng push service and keeps the application's token servers told
 * of its push id. init must run before register, because register uses the PushAgent that init
 * creates. register keeps the first id in PREF_PUSH_ID and any later different id in
 * PREF_PUSH_ID_FCM. syncPushIds sends upload_push_id (old PREF_PUSH_ID, new PREF_PUSH_ID_FCM) to
 * each distinct token server URL. Per-host entries in the PG_UPDATE_RECORD preference, a JSON
 * object keyed by host, stop repeat uploads after a success. All state lives in the default
 * SharedPreferences.
 */
package app.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miterio.controller.service.PushIntentService;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushIdUploadTask;
import registration.Token;

public class PushManager {

    /**
     * onSuccess fires only when registration yields an id that differs from the stored one.
     * onFailure passes on Umeng's code and message.
     */
    public interface PushRegisterCallback {
        void onFailure(String code, String msg);
        void onSuccess();
    }

    private PushAgent pushAgent;
    private final String appKey = "YOUR_UMENG_APP_KEY";
    private final String appSecret = "YOUR_UMENG_MESSAGE_SECRET";
    private Context context;
    private SharedPreferences prefs;
    private final String recordKey = "PG_UPDATE_RECORD";

    public PushManager(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True only when the stored record has an entry for the URL's host whose already-updated flag
     * is set. A missing preference, a malformed URL, or no entry for the host all give false; the
     * last case fails because getJSONObject throws.
     */
    private boolean isRecordedFor(String serverUrl) {
        try {
            URL url = new URL(serverUrl);
            String record = this.prefs.getString("PG_UPDATE_RECORD", null);
            if (record == null) {
                return false;
            } else {
                JSONObject j = new JSONObject(record);
                PushIdUpdateRecord pushRecord = new PushIdUpdateRecord(j.getJSONObject(url.getHost()));
                return pushRecord.isAlreadyUpdated();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when either id is missing or the two differ. For example, "a" and "b" give true, while
     * "a" and "a" give false.
     */
    private boolean isPushIdChanged() {
        String fcmPushId = this.prefs.getString("PREF_PUSH_ID_FCM", null);
        String pushId = this.prefs.getString("PREF_PUSH_ID", null);
        if (pushId != null && fcmPushId != null) {
            return !pushId.equals(fcmPushId);
        } else {
            return true;
        }
    }

    /**
     * Clears the already-updated flag on each host whose handled id differs from pushId, so the
     * next sync uploads to that host again. Hosts that already handled pushId keep their flag.
     */
    private void resetRecords(String pushId) {
        String record = this.prefs.getString("PG_UPDATE_RECORD", null);
        if (record != null) {
            try {
                JSONObject json = new JSONObject(record);
                Iterator keys = json.keys();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    PushIdUpdateRecord pushRecord = new PushIdUpdateRecord(json.getJSONObject(key));
                    if (!pushRecord.getHandlePushId().equals(pushId)) {
                        pushRecord.setAlreadyUpdated(false);
                        json.put(key, pushRecord.toJson());
                    }
                }

                this.prefs.edit().putString("PG_UPDATE_RECORD", json.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Entries whose host is not in hosts are removed through the key iterator, and the remaining
     * object is written back.
     */
    private void removeRecordsExcept(Set hosts) {
        String record = this.prefs.getString("PG_UPDATE_RECORD", null);
        if (record != null) {
            try {
                JSONObject json = new JSONObject(record);
                Iterator keys = json.keys();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    if (!hosts.contains(key)) {
                        keys.remove();
                    }
                }

                this.prefs.edit().putString("PG_UPDATE_RECORD", json.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates or overwrites this host's entry with pushId, marked as updated, and keeps the other
     * hosts' entries. It starts a new object if nothing is stored yet.
     */
    private void saveRecord(String serverUrl, String pushId) {
        try {
            URL url = new URL(serverUrl);
            PushIdUpdateRecord pushRecord = new PushIdUpdateRecord(url.getHost());
            pushRecord.setHandlePushId(pushId);
            pushRecord.setAlreadyUpdated(true);
            String record = this.prefs.getString("PG_UPDATE_RECORD", null);
            JSONObject json;
            if (record == null) {
                json = new JSONObject();
            } else {
                json = new JSONObject(record);
            }

            json.put(url.getHost(), pushRecord.toJson());
            this.prefs.edit().putString("PG_UPDATE_RECORD", json.toString()).apply();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds params as an unencoded query string; oldId "a" and newId "b" give
     * "operation=upload_push_id&oldID=a&newID=b". With force set, the upload always runs and saves
     * no record. Otherwise it runs only when the ids differ and the host is not recorded.
     */
    private void uploadPushId(String url, String oldId, String newId, Boolean force) {
        if (url != null) {
            String params = "operation=upload_push_id&oldID=" + oldId + "&newID=" + newId;
            boolean recorded = this.isRecordedFor(url);
            if (force) {
                PushIdUploadTask task = new PushIdUploadTask(url, params);
                task.execute(new String[0]);
            } else if (this.isPushIdChanged() && !recorded) {
                PushIdUploadTask task = new PushIdUploadTask(url, params);
                // Recording the host only after a successful upload lets a failed upload be
                // retried on the next sync.
                task.setCallback(new PushIdUploadTask.SuccessCallback() {
                    public void onSuccess() {
                        PushManager.this.saveRecord(url, newId);
                    }
                });
                task.execute(new String[0]);
            }
        }

    }

    /**
     * With nothing stored, the token is saved as PREF_PUSH_ID and no success callback runs. A
     * later, different token goes to PREF_PUSH_ID_FCM, optionally resets records, and then calls
     * onSuccess. The same token writes nothing. PREF_PUSH_ID is never overwritten here, so it
     * keeps the first id, which becomes oldID in uploads.
     */
    public void register(boolean clearRecords, final PushRegisterCallback callback) {
        this.pushAgent.register(new IUmengRegisterCallback() {
            public void onSuccess(String token) {
                String prevPushId = prefs.getString("PREF_PUSH_ID", null);
                if (prevPushId != null) {
                    if (!prevPushId.equals(token)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("PREF_PUSH_ID_FCM", token);
                        editor.apply();
                        if (clearRecords) {
                            // Resetting with the new token marks hosts that handled an older id
                            // for re-upload.
                            resetRecords(token);
                        }

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_PUSH_ID", token);
                    editor.apply();
                }

            }

            public void onFailure(String code, String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }

            }
        });
    }

    /**
     * Configures the Umeng SDK with the key and secret fields. It then obtains the PushAgent that
     * register depends on and sets PushIntentService as the push service class.
     */
    public void init() {
        UMConfigure.init(this.context, this.appKey, "Umeng", 1, this.appSecret);
        this.pushAgent = PushAgent.getInstance(this.context);
        this.pushAgent.setPushIntentServiceClass(PushIntentService.class);
    }

    /**
     * Does nothing until PREF_PUSH_ID_FCM holds a non-empty id. Tokens with a null url are
     * skipped. A URL that fails to parse is still uploaded to but adds no host, so it keeps no
     * record.
     */
    public void syncPushIds(Vector tokens) {
        String fcmPushId = this.prefs.getString("PREF_PUSH_ID_FCM", null);
        String pushId = this.prefs.getString("PREF_PUSH_ID", null);
        if (fcmPushId != null && fcmPushId.length() != 0) {
            Set urls = new HashSet();
            Set hosts = new HashSet();
            Iterator iterator = tokens.iterator();

            while(iterator.hasNext()) {
                Token token = (Token)iterator.next();
                if (token.url != null) {
                    urls.add(token.url);

                    try {
                        URL url = new URL(token.url);
                        hosts.add(url.getHost());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Pruning first drops records for servers no longer in tokens. Two tokens on the same
            // host share one record.
            this.removeRecordsExcept(hosts);
            iterator = urls.iterator();

            while(iterator.hasNext()) {
                String url = (String)iterator.next();
                // force is false, so hosts already recorded for the current id are skipped.
                this.uploadPushId(url, pushId, fcmPushId, false);
            }
        }

    }

}
