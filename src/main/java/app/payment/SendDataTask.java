/*
 * Posts a string body over HTTPS on a background thread and hands the outcome to callbacks on the
 * main thread. performRequest returns either the response text or text containing "Http Error :".
 * handleResponse then routes error text, empty or unparseable replies to errorCallback with -1,
 * JSON with code 0 to jsonCallback, and other codes to errorCallback with the JSON "message".
 * Without setErrorCallback before execute, failures are not reported.
 */
package app.payment;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDataTask extends AsyncTask {
    private final String TAG = "SendDataTask";
    /**
     * Only HTTP 200 counts as success; other 2xx codes take the error branch.
     */
    private final int okCode = 200;
    private final int flags = 0;
    private String url;
    private String body;
    private JsonCallback jsonCallback;
    private ErrorCallback errorCallback;

    public interface ErrorCallback {
        void onError(int code, String msg);
    }

    public interface JsonCallback {
        void onSuccess(JSONObject response);
    }

    public interface StatusCallback {
        void onStatus(int code, String msg);
    }

    public SendDataTask(String url, String postBody, JsonCallback jsonCallback) {
        this.url = url;
        this.body = postBody;
        this.jsonCallback = jsonCallback;
    }

    /**
     * Logs close failures instead of throwing, so cleanup in the finally block cannot mask the
     * result.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String performRequest() throws NoSuchAlgorithmException {
        KeyStoreTrustManager trustManager = null;

        try {
            trustManager = new KeyStoreTrustManager(null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        InputStreamReader inputStreamReader = null;
        OutputStreamWriter outputStreamWriter = null;

        StringBuilder stringBuilder = new StringBuilder(200);

        try {
            URL url = new URL(this.url);
            connection = (HttpsURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A chunk length of 0 asks for the default chunk size, so the body length need not be
            // known up front.
            connection.setChunkedStreamingMode(0);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            // The SSL socket factory must be set before getOutputStream, which opens the
            // connection.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.getServerSessionContext().setSessionTimeout(0);
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
            writer = new BufferedWriter(outputStreamWriter);
            writer.write(this.body);
            // Closing the writer ends the chunked body, which must happen before getResponseCode
            // waits for the reply.
            writer.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == okCode) {
                inputStreamReader = new InputStreamReader(connection.getInputStream());
                reader = new BufferedReader(inputStreamReader);

                String line;
                // readLine drops line breaks, so "{\n\"code\":0}" is joined into "{\"code\":0}",
                // which still parses as JSON.
                while((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                connection.getInputStream().close();
            } else {
                // A non-200 reply yields text such as "Http Error :500".
                stringBuilder.append("Http Error :");
                stringBuilder.append(responseCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            stringBuilder.append("Http Error :");
            stringBuilder.append(e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            stringBuilder.append("Http Error :");
            stringBuilder.append(e.getLocalizedMessage());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            stringBuilder.append("Http Error :");
            stringBuilder.append(e.getLocalizedMessage());
        } finally {
            // The writer is already closed on the normal path; closing it again here covers
            // failures that happen before that point.
            this.closeQuietly(reader);
            this.closeQuietly(writer);
            this.closeQuietly(inputStreamReader);
            this.closeQuietly(outputStreamWriter);
            if (connection != null) {
                connection.disconnect();
            }

        }

        return stringBuilder.toString();
    }

    /**
     * A null result reaches handleResponse's null-or-empty branch.
     */
    protected String runRequest(String... args) {
        String result = null;

        try {
            result = this.performRequest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * "Http Error :404" gives onError(-1, text), and {"code":0} gives onSuccess.
     * {"code":3,"message":"x"} gives onError(3,"x"). {"code":3} with no message makes getString
     * throw, giving onError(-1, whole reply). A non-JSON reply also gives -1.
     */
    protected void handleResponse(String response) {
        if (response != null && !response.equals("")) {
            // The match is anywhere in the text, so any reply containing "Http Error" takes the
            // error path.
            if (response.contains("Http Error")) {
                if (this.errorCallback != null) {
                    this.errorCallback.onError(-1, response);
                }
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {
                        this.jsonCallback.onSuccess(json);
                    } else if (this.errorCallback != null) {
                        String message = json.getString("message");
                        this.errorCallback.onError(code, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (this.errorCallback != null) {
                        this.errorCallback.onError(-1, response);
                    }
                }
            }

        } else if (this.errorCallback != null) {
            this.errorCallback.onError(-1, response);
        }
    }

    protected Object doInBackground(Object[] args) {
        return this.runRequest();
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * onPostExecute runs on the main thread, so the callbacks run there too.
     */
    protected void onPostExecute(Object result) {
        this.handleResponse((String)result);
    }
}
