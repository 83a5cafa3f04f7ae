/*
 * Sends JSON requests through a Volley queue and downloads raw bytes through an AsyncTask, adding
 * the logged-in registration's X-Auth-Token header and showing a shared modal progress dialog. The
 * context, dialog and progress text view are static, so every instance shares them. The
 * constructor and SetActivityContext replace them, and OnActivityDestroy dismisses the dialog, so
 * one of the first two must run before it. GetMisarenRequest and PostMisarenRequest both go
 * through MakeRequest, which checks connectivity, shows the dialog, moves GET parameters into the
 * query string and reports to a RestTaskCallback. GetStreamingMisarenRequest runs a
 * StreamingDownloadTask that reports to a RestStreamingTaskCallback. On both paths a 401 calls
 * _sessionExpired instead of the failure callback.
 */
package com.misaren.hub.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.misaren.hub.HubUtils;
import com.misaren.hub.R;
import com.misaren.hub.data.model.HubRegistration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MisarenHttpClientManager {
    /**
     * Shared by all instances. It is used for connectivity checks, registration lookups and
     * session expiry, and the download task casts it to Activity.
     */
    protected static Context _activityContext;
    private static Dialog _progressDialog;
    private static TextView _tvProgressText;
    /**
     * Per-instance queue, created in the constructor and stopped only in finalize.
     */
    private RequestQueue _requestQueue;

    public MisarenHttpClientManager(Context activityContext) {
        MisarenHttpClientManager._activityContext = activityContext;

        // Runs NukeSSLCerts.nuke only when the IsQAEnvironment boolean resource is true. It
        // changes the process-wide default socket factory, which HttpsURLConnection instances
        // created afterwards use.
        if (_activityContext.getResources().getBoolean(R.bool.IsQAEnvironment))
            NukeSSLCerts.nuke();

        // Rebuilding the dialog here replaces any dialog built for an earlier context by another
        // instance.
        _setupProgressIndicator(_activityContext);

        // The queue is built on the application context, so it does not hold a reference to the
        // activity.
        _requestQueue = Volley.newRequestQueue(_activityContext.getApplicationContext());
        _requestQueue.start();
    }

    /**
     * Rebuilds the dialog only when the context actually changes, because a Dialog belongs to the
     * context it was created with; passing the same context leaves everything as it is. Requires
     * that the constructor has already created _progressDialog.
     */
    protected static void SetActivityContext(Context activityContext) {
        if(_activityContext != activityContext) {
            // The old dialog is dismissed, so it is not left showing once it can no longer be hidden.
            _progressDialog.dismiss();
            _setupProgressIndicator(activityContext);
        }

        _activityContext = activityContext;
    }

    /**
     * Dismiss rather than hide, so the dialog window is removed along with the activity. Requires
     * that the constructor or SetActivityContext has already created the dialog.
     */
    public static void OnActivityDestroy() {
        _progressDialog.dismiss();
    }

    /**
     * Builds the shared dialog with a spinner and a text line. Setting both cancel flags to false
     * means neither the back key nor an outside touch closes it, so only the hide and dismiss
     * calls in this class do. _tvProgressText is reassigned to the new view so MakeRequest writes
     * into the current dialog.
     */
    private static void _setupProgressIndicator(Context activityContext) {
        _progressDialog = new Dialog(activityContext, R.style.Theme_AppCompat_Dialog);
        _progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        LayoutInflater inflater = (LayoutInflater)
                activityContext.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.network_progress_dialog,
                null, true);

        _tvProgressText = (TextView) view.findViewById(R.id.tvProgressText);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBarNetwork);
        pb.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        _progressDialog.setContentView(view);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(false);
    }

    /**
     * Stops the queue when the garbage collector finalizes this instance; nothing else in the
     * class stops it.
     */
    @Override
    protected void finalize() throws Throwable {
        if (_requestQueue != null)
            _requestQueue.stop();

        super.finalize();
    }

    public void PostMisarenRequest(String postUrl, JSONObject postParams,
                                 boolean showProgress, String progressText,
                                 final RestTaskCallback callback) {
        MakeRequest(postUrl, postParams, Request.Method.POST, showProgress, progressText, callback);
    }

    public void GetMisarenRequest(String getUrl, JSONObject getParams,
                                 boolean showProgress, String progressText,
                                 final RestTaskCallback callback) {
        MakeRequest(getUrl, getParams, Request.Method.GET, showProgress, progressText, callback);
    }

    /**
     * Shared body of the GET and POST entry points. Every queued request ends in exactly one of:
     * onSuccess with the JSON body, onFailure with a message, or _sessionExpired on a 401 with no
     * callback.
     */
    private void MakeRequest(String url, JSONObject requestParams,
                             int requestMethod,
                             final boolean showProgress, String progressText,
                             final RestTaskCallback callback) {
        // check if network is available
        ConnectivityManager cm = (ConnectivityManager) _activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When there is no active connected network, onFailure is called at once: no dialog is
        // shown and nothing is queued.
        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            callback.onFailure("Could not connect to the internet. Please try again when the connection is restored.");
            return;
        }

        if (showProgress) {
            // A null progressText falls back to "Please Wait..."; an empty string is shown as
            // given.
            if(progressText != null) 
                _tvProgressText.setText(progressText);
            else
                _tvProgressText.setText("Please Wait...");
                
            _progressDialog.show();
        }

        // GET has no body, so its parameters move into the query string and the body is dropped.
        // For example, url ".../list" with {"id":"7"} becomes ".../list?id=7" with a null body,
        // while POST keeps the JSON as the body.
        if (requestMethod == Request.Method.GET && requestParams != null && requestParams.length() > 0) {
            String getParameters = _setupGetParameters(requestParams);
            url += getParameters;
            requestParams = null;
        }

        // Request a json response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestMethod, url, requestParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is hidden only when this request showed it. hide keeps the
                        // dialog object so later requests can show it again.
                        if(showProgress)
                            _progressDialog.hide();

                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (showProgress)
                            _progressDialog.hide();

                        // A null networkResponse means no HTTP answer came back at all, so a
                        // connection message is used. A 401 goes to session expiry without calling
                        // onFailure, and any other status gets the best message Volley provides.
                        if (error.networkResponse == null) {
                            callback.onFailure("Could not connect to the server. Please check your internet connection or try again later.");
                            return;
                        } else if (error.networkResponse.statusCode == 401)
                            _sessionExpired();
                        else {
                            // Falls back from the localized message to getMessage, then to a fixed
                            // text, so onFailure never receives null or an empty string.
                            String errorMessage = error.getLocalizedMessage();

                            if (errorMessage == null || errorMessage.length() == 0) {
                                errorMessage = error.getMessage();
                            }

                            if (errorMessage == null || errorMessage.length() == 0) {
                                errorMessage = "An unexpected error has occured. Please try again.";
                            }

                            callback.onFailure(errorMessage);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                HubRegistration hubRegistration = HubUtils.GetCurrentHubRegistration(_activityContext.getApplicationContext());

                if (hubRegistration == null || hubRegistration.IsLoggedIn == null || !hubRegistration.IsLoggedIn) {
                    return params;
                }

                params.put("X-Auth-Token", hubRegistration.SessionId);
                params.put("Accept", "application/json");
                return params;
            }
        };

        // 60000 ms timeout with one retry. Volley adds timeout times the multiplier before
        // retrying, so the retry waits up to 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Add the request to the RequestQueue.
        _requestQueue.add(jsonObjectRequest);
    }

    /**
     * Bundles what StreamingDownloadTask needs. PbProgress may be null, and every use of it checks
     * for that.
     */
    private class StreamingDownloadTaskParameters {
        public String Url;
        public ProgressBar PbProgress;
        public RestStreamingTaskCallback Callback;

        public StreamingDownloadTaskParameters(String url, ProgressBar pbProgress, RestStreamingTaskCallback callback) {
            this.Url = url;
            this.PbProgress = pbProgress;
            this.Callback = callback;
        }
    }

    /**
     * Progress values are total bytes read so far. The Integer result is an internal code (200,
     * 401 or 500) that onPostExecute turns into a callback, with the downloaded bytes kept in
     * _result.
     */
    private class StreamingDownloadTask extends AsyncTask<Void, Integer, Integer> {
        private StreamingDownloadTaskParameters _parameters;
        private byte[] _result;

        public StreamingDownloadTask(StreamingDownloadTaskParameters parameters) {
            _parameters = parameters;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the UI thread, so the bar can be updated directly here.
            if (_parameters.PbProgress != null)
                _parameters.PbProgress.setProgress(values[0]);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HttpURLConnection httpURLConnection = null;

            try {
                int responseCode;

                try {
                    httpURLConnection = (HttpURLConnection) new URL(_parameters.Url).openConnection();
                }
                catch(Exception e) {
                    return 500;
                }

                HubRegistration hubRegistration = HubUtils.GetCurrentHubRegistration(_activityContext.getApplicationContext());

                // The login check happens before getResponseCode, so a logged-out user causes no
                // network request, only a 401 result.
                if (hubRegistration == null || hubRegistration.IsLoggedIn == null || !hubRegistration.IsLoggedIn) {
                    return 401;
                }

                httpURLConnection.setRequestProperty("X-Auth-Token", hubRegistration.SessionId);

                // getResponseCode sends the request and waits for the status line.
                responseCode = httpURLConnection.getResponseCode();

                if (responseCode == 200) {
                    final int _contentLength = httpURLConnection.getContentLength();

                    // Set the maximum on the UI thread
                    if (_parameters.PbProgress != null) {
                        ((Activity)_activityContext).runOnUiThread(new Runnable() {
                            public void run() {
                                _parameters.PbProgress.setMax(_contentLength);
                            }
                        });
                    }
                } else if (responseCode == 401) {
                    return 401;
                }
                else {
                    return 500;
                }

                // download the file
                InputStream inputStream = httpURLConnection.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                int bufferSize = 8000;

                byte[] buffer = new byte[bufferSize];

                int len = 0;
                int total = 0;

                // The buffer is read until end of stream, with the running total published after
                // each chunk. For example, 20000 bytes read as 8000, 8000 and 4000 publish 8000,
                // 16000 and 20000, ending at the maximum set above.
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);

                    total += len;

                    publishProgress(total);
                }

                _result = byteArrayOutputStream.toByteArray();
            } catch (Exception e) {
                return 500;
            } finally {
                // Disconnects on every exit after the connection was opened, including the early
                // 401 and 500 returns.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            return 200;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            super.onPostExecute(responseCode);

            if (_parameters.PbProgress != null) {
                _parameters.PbProgress.setVisibility(View.INVISIBLE);
                _parameters.PbProgress.setProgress(0);
            }

            switch (responseCode) {
                case 200:
                    // Success
                    _parameters.Callback.onSuccess(_result);
                    break;

                case 401:
                    // Unauthorized
                    _sessionExpired();
                    break;

                case 500:
                    // Server error
                    _parameters.Callback.onFailure("An unexpected error has occured. Please try again.");
                    break;
            }
        }
    }

    /**
     * The callbacks are inner classes, so implementations are created through a
     * MisarenHttpClientManager instance.
     */
    public abstract class RestTaskCallback {
        public abstract void onSuccess(JSONObject response);
        public abstract void onFailure(String message);
    }

    public abstract class RestStreamingTaskCallback {
        public abstract void onSuccess(byte[] result);
        public abstract void onFailure(String message);
    }

    /**
     * Builds an SSLContext from the platform's default trust managers and installs its socket
     * factory as the HttpsURLConnection default. If any step throws, the exception is swallowed
     * and the existing default stays in place.
     */
    private static class NukeSSLCerts {
        protected static final String TAG = "NukeSSLCerts";

        public static void nuke() {
            try {
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Passing a null KeyStore makes the factory use the system's default trust store.
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustManagers, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {}
        }
    }

    /**
     * Downloads a URL as bytes on a background task, moving any parameters into the query string
     * and reporting to the callback. With no connected network it returns without calling the
     * callback or touching the progress bar.
     */
    public void GetStreamingMisarenRequest(final String url, JSONObject requestParams,
                                         ProgressBar pbDownloadProgress,
                                         final RestStreamingTaskCallback callback) {

        // check if network is available
        ConnectivityManager cm = (ConnectivityManager) _activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            return;
        }

        String finalUrl = url;

        if (requestParams != null && requestParams.length() > 0) {
            String getParameters = _setupGetParameters(requestParams);
            finalUrl += getParameters;
        }

        // Make the request
        StreamingDownloadTask task = new StreamingDownloadTask(new StreamingDownloadTaskParameters(
                finalUrl,
                pbDownloadProgress,
                callback));

        task.execute();
    }

    /**
     * Turns each JSON key and value into an encoded query string that starts with "?". For
     * example, {"a":"1","b":"x y"} gives "?a=1&b=x+y", in the order keys() returns them.
     */
    private String _setupGetParameters(JSONObject requestParams) {
        StringBuilder sb = new StringBuilder("?");

        Iterator<String> iter = requestParams.keys();

        while (iter.hasNext()) {
            try {
                String key = iter.next();
                // getString converts non-string values to text, so numbers and booleans are sent
                // as their string form.
                String value = requestParams.getString(key);

                try {
                    // URLEncoder with UTF-8 form-encodes both parts, turning spaces into "+" and
                    // reserved characters into percent escapes; "&" is added only when another key
                    // follows.
                    sb.append(URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(value, "utf-8"));

                    if(iter.hasNext()) {
                        sb.append("&");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Hands session expiry to HubUtils with the current shared activity context.
     */
    private void _sessionExpired() {
        HubUtils.ExecuteCurrentRegistrationSessionExpired(_activityContext);
    }
}
