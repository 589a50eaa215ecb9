/*
 * Posts form parameters to a url on a background thread through AppUtils.postForm. Back on the
 * main thread it parses the reply and calls the callback only when its "code" is 0.
 */
package push;

import android.os.AsyncTask;

import app.payment.AppUtils;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * Posts a token's new push id (form fields, e.g. operation=upload_push_id&amp;oldID=..&amp;newID=..)
 * to its server. The server answers JSON whose "code" is 0 on success.
 */
public class PushIdUploadTask extends AsyncTask<String, Void, String> {

    public interface SuccessCallback {
        void onSuccess();
    }

    private final String url;
    private final String params;
    private SuccessCallback callback;

    public PushIdUploadTask(String url, String params) {
        this.url = url;
        this.params = params;
    }

    /**
     * onPostExecute reads it when the task finishes, so it must be set before then.
     */
    public void setCallback(SuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... unused) {
        // params is split into name-value pairs decoded as UTF-8; the arguments given to execute
        // are ignored.
        return AppUtils.postForm(URLEncodedUtils.parse(params, StandardCharsets.UTF_8), url);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // A null reply, text that is not JSON or a missing "code" only prints a trace; with no
            // callback set, success goes unreported.
            if (result != null && new JSONObject(result).getInt("code") == 0 && callback != null)
                callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
