/*
 * Posts a JSON payload to the Novitus service and reports the JSON reply, or a
 * NovitusService.Error, to a NovitusResponseListener along with a NovitusService.Action. Because
 * getBody and getBodyContentType are overridden, the payload object is serialised as the request
 * body instead of as Volley form parameters. The key goes in an X-API-KEY header. Unlike the ATOS
 * requests, the error messages here include the HTTP status code.
 */
package pl.dramelix.atos.service;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NovitusPostRequest extends StringRequest {
    private static final String TAG = "ATOS/NovitusPostRequest";
    /**
     * The payload is serialised anew on each getBody call, so it must not be null, and its
     * contents at send time are what goes out.
     */
    private final JSONObject requestBody;
    private final String authToken;

    NovitusPostRequest(String relativeUrl, NovitusService.Action action, JSONObject payload, String authToken, NovitusResponseListener listener) {
        super(Method.POST,
                relativeUrl,
                response -> {
                    Log.d(TAG, response);
                    if (listener != null) {
                        try {
                            // A reply that is not a JSON object becomes SERVICE_ERROR instead of
                            // an exception.
                            JSONObject jsonObject = new JSONObject(response);
                            listener.handleNovitusResponse(action, jsonObject);
                        } catch (JSONException ex) {
                            listener.handleNovitusError(action, NovitusService.Error.SERVICE_ERROR, "Invalid response content");
                        }
                    }
                },
                error -> {
                    Log.e(TAG, error.toString());
                    if (listener != null) {
                        if (error.networkResponse != null) {
                            // Status ranges are tested in order, with 401 ahead of the >= 400
                            // branch. For example, 500 gives "Service error: 500", 401 gives
                            // INVALID_AUTH, 404 gives "Application error: 404", and 300 gives
                            // INVALID_AUTH.
                            if (error.networkResponse.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                listener.handleNovitusError(
                                        action,
                                        NovitusService.Error.SERVICE_ERROR,
                                        "Service error: " + error.networkResponse.statusCode);
                            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                listener.handleNovitusError(
                                        action,
                                        NovitusService.Error.INVALID_AUTH,
                                        "Authentication error: " + error.networkResponse.statusCode);
                            } else if (error.networkResponse.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                                listener.handleNovitusError(
                                        action,
                                        NovitusService.Error.APPLICATION_ERROR,
                                        "Application error: " + error.networkResponse.statusCode);
                            } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_MULT_CHOICE) {
                                listener.handleNovitusError(
                                        action,
                                        NovitusService.Error.INVALID_AUTH,
                                        "Authentication error: " + error.networkResponse.statusCode);
                            } else {
                                // Any other status, e.g. a redirect that was not followed, is a
                                // service error.
                                listener.handleNovitusError(
                                        action,
                                        NovitusService.Error.SERVICE_ERROR,
                                        "Unexpected response: " + error.networkResponse.statusCode);
                            }
                        } else {
                            // No network response, as after a timeout or without connectivity,
                            // yields SERVICE_UNAVAILABLE.
                            listener.handleNovitusError(
                                    action,
                                    NovitusService.Error.SERVICE_UNAVAILABLE,
                                    "Service unavailable, no network response");
                        }
                    }
                });
        // Uses the ATOS timeout setting, converted from seconds to milliseconds, and the 1.0
        // multiplier doubles the timeout for the retry.
        setRetryPolicy(new DefaultRetryPolicy(AtosService.requestTimeout * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        this.requestBody = payload;
        this.authToken = authToken;
    }

    @Override
    public byte[] getBody() {
        // Sends the UTF-8 bytes of the compact JSON text, e.g. {"DriverID":"12","Price":2500}.
        return requestBody.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        // The content type is declared without a charset, but the body is still UTF-8 encoded.
        return "application/json";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The Novitus key goes in X-API-KEY rather than the X-AUTH-TOKEN header the ATOS requests
        // use. This is the only header this request adds.
        headers.put("X-API-KEY", authToken);
        return headers;
    }
}
