/*
 * Downloads a PDF with an authenticated GET and checks the response's Content-Type before handing
 * the bytes to an AtosFileResponseListener. parseNetworkResponse runs on Volley's network thread
 * and records a message in errorMessage when the body is not a PDF. deliverResponse runs on the
 * delivery thread and reads that field to choose between the error callback and the file callback.
 * HTTP failures take the separate error lambda, which maps the status to an AtosService.Error
 * code.
 */
package pl.dramelix.atos.service;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Żądanie HTTP typu GET ze ściąganiem danych w formie tablicy bajtów.
 * Odpowiedź innego typu niż application/pdf jest zgłaszana jako błąd z komunikatem serwera.
 */
class AtosGetPdfRequest extends Request<byte[]> {
    private static final String TAG = "ATOS/AtosGetPdfRequest";
    private final String authToken;
    private final AtosFileResponseListener handler;
    private final int action;
    /**
     * Written by parseNetworkResponse and read by deliverResponse on another thread, hence
     * volatile. Null means the body was accepted as a PDF.
     */
    private volatile String errorMessage;

    AtosGetPdfRequest(String relativeUrl, int action, String authToken, AtosFileResponseListener handler) {
        super(Method.GET,
                relativeUrl,
                error -> {
                    Log.e(TAG, error.toString());

                    if (handler != null) {
                        if (error.networkResponse != null) {
                            // 401 is tested before the >= 400 branch so that it maps to
                            // INVALID_AUTH. For example, 500 gives SERVICE_ERROR, 403 gives
                            // APPLICATION_ERROR and 300 gives INVALID_AUTH.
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
        // The timeout is converted from seconds to milliseconds, and the 1.0 multiplier doubles it
        // on each retry.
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
        String contentType = null;
        if (response.headers != null)
            contentType = response.headers.get("Content-Type");
        // Lower-casing with Locale.ROOT and testing only the prefix accepts variants such as
        // "Application/PDF; charset=binary". A missing header counts as not a PDF.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/pdf")) {
            errorMessage = "not_found";
            try {
                // A JSON body such as {"message":"..."} supplies the server's text, and optString
                // keeps "not_found" when that key is absent.
                JSONObject jsonResponse = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                errorMessage = jsonResponse.optString("message", errorMessage);
            } catch (JSONException jsonException) {
                // The body is not JSON, so errorMessage keeps "not_found".
                Log.e(TAG, "Unexpected content type: " + contentType);
            }
        }
        // Returned as success even when errorMessage is set, so a 2xx body of the wrong type becomes
        // an error only in deliverResponse.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (handler == null)
            return;
        // The listener gets either the error or the file, never both. When errorMessage is set,
        // the received bytes are dropped.
        if (errorMessage != null)
            handler.handleResponseError(action, AtosService.Error.APPLICATION_ERROR, errorMessage);
        else
            handler.handleFileResponse(action, response);
    }
}
