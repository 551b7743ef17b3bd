/*
 * Downloads a resource with an authenticated GET and hands the raw response body, unparsed, to an
 * AtosFileResponseListener along with the caller's action code. Volley runs parseNetworkResponse
 * on its network thread and then calls deliverResponse with the bytes. Any failure goes instead to
 * the error lambda, which turns the HTTP status into an AtosService.Error code. The action code is
 * only echoed back, so one listener can tell several requests apart.
 */
package pl.dramelix.atos.service;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/***
 * Żądanie HTTP typu GET ze ściąganiem danych w formie tablicy bajtów.
 */
class AtosGetFileRequest extends Request<byte[]> {
    private static final String TAG = "ATOS/AtosGetFileRequest";
    private final String authToken;
    private final AtosFileResponseListener handler;
    private final int action;

    AtosGetFileRequest(String relativeUrl, int action, String authToken, AtosFileResponseListener handler) {
        super(Method.GET,
                relativeUrl,
                error -> {
                    Log.e(TAG, error.toString());

                    if (handler != null) {
                        if (error.networkResponse != null) {
                            // The order of tests matters: 401 must be checked before the >= 400
                            // branch or it would be reported as an application error. For example,
                            // 503 gives SERVICE_ERROR, 401 gives INVALID_AUTH, 404 gives
                            // APPLICATION_ERROR, and 302 falls through to "Unexpected response:
                            // 302".
                            if (error.networkResponse.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                handler.handleResponseError(action, AtosService.Error.SERVICE_ERROR, "Service error");
                            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                handler.handleResponseError(action, AtosService.Error.INVALID_AUTH, "Authentication error");
                            } else if (error.networkResponse.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                handler.handleResponseError(action, AtosService.Error.APPLICATION_ERROR, "Application error");
                            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_MULT_CHOICE) {
                                handler.handleResponseError(action, AtosService.Error.INVALID_AUTH, "Authentication error");
                            } else {
                                handler.handleResponseError(action, AtosService.Error.SERVICE_ERROR, "Unexpected response: " + error.networkResponse.statusCode);
                            }
                        } else {
                            // No network response means the server never answered, as on a timeout
                            // or with no connection once the retries are used up.
                            handler.handleResponseError(action, AtosService.Error.SERVICE_UNAVAILABLE, "Service unavailable");
                        }
                    }
                });
        // requestTimeout is in seconds and is converted to the milliseconds Volley expects. With a
        // backoff multiplier of 1.0 the timeout doubles on each retry, e.g. 10 s then 20 s.
        setRetryPolicy(new DefaultRetryPolicy(AtosService.requestTimeout * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        this.authToken = authToken;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AUTH-TOKEN", authToken);
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (handler != null)
            handler.handleFileResponse(action, response);
    }
}
