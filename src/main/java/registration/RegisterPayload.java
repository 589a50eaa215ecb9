package registration;

import android.net.Uri;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registration data a token server hands out: a JSON object (a scanned QR code) or a link
 * motpreg://register?activation=..&amp;serverUrl=..&amp;... with the same keys as query parameters.
 * Absent values read as null.
 */
public class RegisterPayload {
    public static final String[] KEYS = {"activation", "label", "typeCode", "encryptedKey", "pushInfo",
            "transactionId", "account", "serverUrl", "downloadUrl", "registerId"};

    public String activation;     // activation code, checked by MotpGenerator.activate
    public String label;          // token name
    public String typeCode;       // token flags, a byte
    public String encryptedKey;   // push key issued by the server, hex; present for push tokens
    public String pushInfo;       // push data kept with the token
    public String transactionId;  // account id at the push server (ps_account_id)
    public String account;
    public String serverUrl;
    public String downloadUrl;    // the token's logo
    public String registerId;     // present when the server takes a UserRegister request
    public String serial;         // set once the token is registered

    public RegisterPayload(JSONObject json) {
        String[] v = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++)
            v[i] = json.isNull(KEYS[i]) ? null : json.optString(KEYS[i]);
        set(v);
    }

    private RegisterPayload(String[] v) {
        set(v);
    }

    private void set(String[] v) {
        activation = v[0];
        label = v[1];
        typeCode = v[2] == null ? "0" : v[2];
        encryptedKey = v[3];
        pushInfo = v[4];
        transactionId = v[5];
        account = v[6];
        serverUrl = v[7];
        downloadUrl = v[8];
        registerId = v[9];
    }

    /** Reads a registration link, or the same data as JSON; null when neither can be read. */
    public static RegisterPayload parse(String text) {
        try {
            if (text.trim().startsWith("{"))
                return new RegisterPayload(new JSONObject(text));
            Uri uri = Uri.parse(text);
            if (!"motpreg".equals(uri.getScheme()) || uri.getQueryParameter("activation") == null
                    || uri.getQueryParameter("serverUrl") == null)
                return null;
            String[] v = new String[KEYS.length];
            for (int i = 0; i < KEYS.length; i++)
                v[i] = uri.getQueryParameter(KEYS[i]);
            return new RegisterPayload(v);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** The server's host, for messages. */
    public String getDisplayName() {
        try {
            return new URL(serverUrl).getHost();
        } catch (Exception e) {
            return serverUrl;
        }
    }
}
