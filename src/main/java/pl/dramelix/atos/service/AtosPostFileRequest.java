/*
 * Sends an authenticated POST with form parameters and returns the raw response body as bytes to
 * an AtosFileResponseListener, echoing back the caller's action code. The parameter map is kept
 * from the constructor and handed to Volley through getParams, which Volley encodes as the request
 * body. Successful bytes pass through parseNetworkResponse to deliverResponse. Failures go to the
 * error lambda, which maps the HTTP status to an AtosService.Error code.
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
 * Żądanie HTTP typu POST ze ściąganiem danych w formie tablicy bajtów.
 */
public class AtosPostFileRequest extends Request<byte[]> {
    private static final String TAG = "ATOS/AtosPostFileReq";
    private final String authToken;
    private final AtosFileResponseListener handler;
    private final int action;
    private final Map<String, String> params;

    AtosPostFileRequest(String relativeUrl, int action, Map<String, String> params, String authToken, AtosFileResponseListener handler) {
        super(Method.POST,
                relativeUrl,
                error -> {
                    Log.e(TAG, error.toString());

                    if (handler != null) {
                        if (error.networkResponse != null) {
                            // 401 is tested ahead of the >= 400 branch. For example, 500 yields
                            // SERVICE_ERROR, 400 yields APPLICATION_ERROR and 300 yields
                            // INVALID_AUTH.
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
                            handler.handleResponseError(action, AtosService.Error.SERVICE_UNAVAILABLE, "Service unavailable");
                        }
                    }
                });
        // The timeout is converted from seconds to milliseconds and doubled on each retry by the
        // 1.0 backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(AtosService.requestTimeout * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        this.action = action;
        this.authToken = authToken;
        this.handler = handler;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AUTH-TOKEN", authToken);
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // No content-type check is made, so any 2xx body is delivered as file data.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (handler != null)
            handler.handleFileResponse(action, response);
    }

    @Override
    public Map<String, String> getParams() {
        // Returns the same map the caller passed in, not a copy, so changes made to it before the
        // request is sent end up in the body.
        return params;
    }
}
