/*
 * Sends an authenticated POST with form parameters and passes the JSON object in the reply to an
 * AtosServiceResponseListener along with the caller's action code. Volley builds the body from
 * getParams and decodes the reply to a String. The success lambda parses that String into a
 * JSONObject, and the error lambda turns HTTP statuses into AtosService.Error codes. Every action
 * gets the same timeout and the default retry count.
 */
package pl.dramelix.atos.service;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Żądanie HTTP typu POST ze ściąganiem danych w formie obiektu JSON.
 */
class AtosPostRequest extends StringRequest {
    private static final String TAG = "ATOS/AtosPostRequest";
    private final String authToken;
    private final Map<String, String> params;

    AtosPostRequest(String relativeUrl, int action, Map<String, String> params, String authToken, AtosServiceResponseListener listener) {
        super(Method.POST,
                relativeUrl,
                response -> {
                    // Every response body is written to the debug log; no action is excluded.
                    Log.d(TAG, response);
                    if (listener != null) {
                        try {
                            // Text that is not a JSON object is reported as SERVICE_ERROR with
                            // "Invalid response content", so the listener gets a callback instead
                            // of an exception.
                            JSONObject jsonObject = new JSONObject(response);
                            listener.handleServiceResponse(action, jsonObject);
                        } catch (JSONException ex) {
                            listener.handleResponseError(action, AtosService.Error.SERVICE_ERROR, "Invalid response content");
                        }
                    }
                },
                error -> {
                    Log.e(TAG, error.toString());
                    if (listener != null) {
                        if (error.networkResponse != null) {
                            // The 401 test must come before the >= 400 one. For example, 504 gives
                            // SERVICE_ERROR, 409 gives APPLICATION_ERROR, and 307 gives
                            // "Unexpected response: 307".
                            if (error.networkResponse.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                listener.handleResponseError(action, AtosService.Error.SERVICE_ERROR, "Service error");
                            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                listener.handleResponseError(action, AtosService.Error.INVALID_AUTH, "Authentication error");
                            } else if (error.networkResponse.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                listener.handleResponseError(action, AtosService.Error.APPLICATION_ERROR, "Application error");
                            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_MULT_CHOICE) {
                                listener.handleResponseError(action, AtosService.Error.INVALID_AUTH, "Authentication error");
                            } else {
                                listener.handleResponseError(action, AtosService.Error.SERVICE_ERROR, "Unexpected response: " + error.networkResponse.statusCode);
                            }
                        } else {
                            listener.handleResponseError(action, AtosService.Error.SERVICE_UNAVAILABLE, "Service unavailable");
                        }
                    }
                });
        // The timeout is converted from seconds to milliseconds, and the 1.0 multiplier doubles it
        // for the retry.
        setRetryPolicy(new DefaultRetryPolicy(AtosService.requestTimeout * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        this.authToken = authToken;
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AUTH-TOKEN", authToken);
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the POST body. The map is held by reference, so later
        // changes made by the caller are sent.
        return params;
    }
}
