/*
 * Runs AppUtils.postForm on a background thread through AsyncTask and hands the reply, possibly
 * null, to a ResultCallback on the main thread. setUrl and setParams must be called before
 * callback, which stores the callback and starts execution.
 */
package app.payment;

import android.os.AsyncTask;

import java.util.List;

public class RequestTask extends AsyncTask {
    private String url;
    private List params;
    private ResultCallback callback;
    public interface ResultCallback {
        void onResult(String result);
    }
    public RequestTask() {
    }

    protected String sendRequest(String... args) {
        return AppUtils.postForm(this.params,this.url);
    }

    protected void deliverResult(String result) {
        this.callback.onResult(result);
    }

    /**
     * This starts the task, so one instance can only be used once, as AsyncTask allows a single
     * execute.
     */
    public void callback(ResultCallback callback) {
        this.callback = callback;
        this.execute(new String[0]);
    }
    public void setParams(List params) {
        this.params = params;
    }

    protected Object doInBackground(Object[] args) {
        return this.sendRequest((String[])args);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    protected void onPostExecute(Object result) {
        this.deliverResult((String)result);
    }
}
