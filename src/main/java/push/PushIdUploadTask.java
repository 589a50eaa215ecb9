package push;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a token's new push id (form fields, e.g. operation=upload_push_id&amp;oldID=..&amp;newID=..)
 * to its server. The server answers JSON whose "code" is 0 on success.
 */
public class PushIdUploadTask extends AsyncTask<String, Void, String> {

    public interface SuccessCallbackSettings {
        void onSuccess();
    }

    private final String url;
    private final String params;
    private SuccessCallbackSettings callback;

    public PushIdUploadTask(String url, String params) {
        this.url = url;
        this.params = params;
    }

    public void setCallback(SuccessCallbackSettings callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... unused) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != 200)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result != null && new JSONObject(result).getInt("code") == 0 && callback != null)
                callback.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
