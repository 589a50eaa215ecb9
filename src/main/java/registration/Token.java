package registration;

import app.payment.ByteCodec;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registered token. TokenStore keeps it as a JSON object; the key each field is stored under
 * is named beside it.
 */
public class Token implements Serializable, Cloneable {
    public String serial;           // "sn": the token serial computed at activation
    public String key;              // "ik": the activation code the OTP key is derived from
    public String label;            // "ikName"
    public byte kind;               // "mode"
    public byte flags;              // "flag"
    public String url;              // "regUrl": the token server
    public byte[] encKey;           // "encKey": the push key, hex or "none"
    public String pushUrl;          // "pushUrl": the push gateway
    private String pgUrl;           // "pgUrl": the Url of the last push
    private String logoUrl;         // "logoUrl"
    private HashMap pushIdHistory;  // "pushIdHistory": push id -> time it was last used
    private boolean change;         // "isChange"
    private String oldDeviceId;     // "oldDeviceId"
    private String rand;            // "rand"

    /** Not stored: the push data given at registration, and the state the OTP timer sets. */
    public String deviceInfo;
    public int status;
    private String seed;
    private String deviceKey;
    private boolean keyReady;

    public Token() {
    }

    /** Unversioned and version:1 records. */
    public Token(String key, String label, String serial, byte kind) {
        this.key = key;
        this.label = label;
        this.serial = serial;
        this.kind = kind;
    }

    /** version:2 records. */
    public Token(String key, String label, String serial, byte kind, byte[] encKey, String pushUrl, byte flags) {
        this(key, label, serial, kind);
        this.encKey = encKey;
        this.pushUrl = pushUrl;
        this.flags = flags;
    }

    public Token(JSONObject json) throws JSONException {
        key = json.optString("ik", null);
        label = json.optString("ikName", null);
        serial = json.optString("sn", null);
        kind = (byte) json.optInt("mode");
        flags = (byte) json.optInt("flag");
        url = json.optString("regUrl", null);
        String hex = json.optString("encKey", "none");
        encKey = hex.equals("none") ? null : ByteCodec.parseHexBytes(hex);
        pushUrl = json.optString("pushUrl", null);
        pgUrl = json.optString("pgUrl", null);
        logoUrl = json.optString("logoUrl", null);
        change = json.optBoolean("isChange");
        oldDeviceId = json.optString("oldDeviceId", null);
        rand = json.optString("rand", null);
        if (json.has("pushIdHistory")) {
            JSONObject history = new JSONObject(json.getString("pushIdHistory"));
            pushIdHistory = new HashMap();
            for (Iterator it = history.keys(); it.hasNext(); ) {
                String id = (String) it.next();
                pushIdHistory.put(id, history.getLong(id));
            }
        }
    }

    @Override
    public Token clone() {
        try {
            Token copy = (Token) super.clone();
            if (encKey != null)
                copy.encKey = encKey.clone();
            if (pushIdHistory != null)
                copy.pushIdHistory = new HashMap(pushIdHistory);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public HashMap getPushIdHistory() {
        return pushIdHistory;
    }

    public void setPushIdHistory(HashMap history) {
        pushIdHistory = history;
    }

    /** Records pushId as used now. */
    public void addPushId(String pushId) {
        if (pushIdHistory == null)
            pushIdHistory = new HashMap();
        pushIdHistory.put(pushId, System.currentTimeMillis());
    }

    public String getPgUrl() {
        return pgUrl;
    }

    public void setPgUrl(String pgUrl) {
        this.pgUrl = pgUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isChange() {
        return change;
    }

    public String getOldDeviceId() {
        return oldDeviceId;
    }

    public String getRand() {
        return rand;
    }

    /** Key and serial, in hex, of a token that brings its own; none is registered that way yet. */
    public String getSeed() {
        return seed;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public boolean isKeyReady() {
        return keyReady;
    }

    /** When the code shown now changes: the next whole minute. */
    public String getTimeText() {
        long next = (System.currentTimeMillis() / 60000 + 1) * 60000;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(next));
    }
}
