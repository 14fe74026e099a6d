/*
 * Fetches a URL's body as text on an AsyncTask and reports the result to a FetchCallback. fetch
 * stores the callback and starts a FetchTask, whose background step runs requestWithRetry and
 * whose post-execute step routes the result. requestWithRetry opens an HttpURLConnection with
 * 20-second timeouts and retries server errors, and readResponse gathers the body only for a 200
 * reply. A 200 reply goes to onSuccess with the body; any other status, an exception or a broken
 * read goes to onFailure.
 */
package com.evtator;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonFetcher {

    FetchCallback callback;

    /**
     * Status code plus body text; the body stays null when no stream is read, as for every non-200
     * status.
     */
    public class HttpResponse {
        int statusCode;
        String body;
    }

    /**
     * Joins the lines without their line breaks, so a multi-line body arrives as one line; with a
     * null stream only the status is set.
     */
    private HttpResponse readResponse(int statusCode, InputStream is) {
        HttpResponse response = new HttpResponse();
        response.statusCode = statusCode;
        if (is != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder sb = new StringBuilder();
                try {
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    response.body = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that breaks off is a failed request, so onFailure receives null.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    private void closeConnection(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * retries counts the attempts already made. A 5xx status with retries 0 or 1 closes, waits two
     * seconds and recurses, so at most three requests go out: 503, 503, 503 returns the third 503
     * with no body. Any exception returns null.
     */
    protected HttpResponse requestWithRetry(String url, int retries) {

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());

            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            if (conn.getResponseCode() >= 500 && retries < 2) {
                closeConnection(conn);
                try {
                    // An interrupted sleep is only logged, and the retry still happens.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return requestWithRetry(url, retries + 1);
            }

            // Statuses such as 204 or 404 skip the body and report only the code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return readResponse(conn.getResponseCode(), null);
            } else {
                return readResponse(conn.getResponseCode(), conn.getInputStream());
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after readResponse has finished reading, because the return value is computed
            // before finally.
            closeConnection(conn);
        }
    }

    private class FetchTask extends AsyncTask<String, Void, HttpResponse> {

        // The callback given with this task's fetch, so each caller gets its own result.
        FetchCallback callback = JsonFetcher.this.callback;

        /**
         * Only the first URL passed to execute is used.
         */
        protected HttpResponse doRequest(String... urls) {
            String url = urls[0];
            return requestWithRetry(url, 0);
        }

        protected void handleResult(HttpResponse response) {
            super.onPostExecute(response);
            if (callback != null) {
                // A null response means the request or the read threw.
                if (response != null) {
                    if (response.statusCode == HttpURLConnection.HTTP_OK) {
                        callback.onSuccess(response.body);
                    } else {
                        callback.onFailure(response.body);
                    }
                } else {
                    callback.onFailure(null);
                }
            }
        }

        @Override
        protected HttpResponse doInBackground(String[] urls) {
            return doRequest(urls);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleResult(response);
        }
    }

    public void fetch(String url, FetchCallback callback) {
        // Each task keeps the callback set here, so a new fetch does not take over the result of a
        // fetch still running.
        this.callback = callback;
        // TextUtils.isEmpty also catches null, and in that case the failure is reported at once on
        // the calling thread without starting a task.
        if (!TextUtils.isEmpty(url)) {
            new FetchTask().execute(url);
        } else {
            if (this.callback != null) {
                this.callback.onFailure(null);
            }
        }
    }

    /**
     * For each fetch with a non-null callback, exactly one method runs; onFailure is passed null
     * on each path through this class.
     */
    public interface FetchCallback {
        void onSuccess(String response);

        void onFailure(String response);
    }

}
