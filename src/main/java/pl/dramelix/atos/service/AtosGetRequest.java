/*
 * Performs an authenticated GET whose body is expected to be a JSON object and reports the outcome
 * to an AtosServiceResponseListener with the caller's action code. Volley decodes the body to a
 * String, the success lambda parses it into a JSONObject, and the error lambda maps HTTP statuses
 * to AtosService.Error codes. The constructor also picks a timeout and a retry count for each
 * action.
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
 * Żądanie HTTP typu GET ze ściąganiem danych w formie obiektu JSON.
 */
class AtosGetRequest extends StringRequest {
    private static final String TAG = "ATOS/AtosGetRequest";
    private final String authToken;

    AtosGetRequest(String relativeUrl, int action, String authToken, AtosServiceResponseListener listener) {
        super(Method.GET,
                relativeUrl,
                response -> {
                    // Odpowiedź dla akcji 114 nie jest logowana
                    if (action != AtosService.Action.CASHLESS_CANDIDATES)
                        Log.d(TAG, response);
                    if (listener != null) {
                        try {
                            // A body that is not a JSON object, such as an array or plain text, is
                            // reported as SERVICE_ERROR instead of being thrown.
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
                            // 401 must be tested before the >= 400 branch. For example, 502 gives
                            // SERVICE_ERROR, 422 gives APPLICATION_ERROR, and 301 gives
                            // "Unexpected response: 301".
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
                            // A null network response, as on a timeout or a lost connection,
                            // becomes SERVICE_UNAVAILABLE.
                            listener.handleResponseError(action, AtosService.Error.SERVICE_UNAVAILABLE, "Service unavailable");
                        }
                    }
                });
        // Akcja -1 używa czasu zapasowego, akcja 1 (aktualizacja pozycji) nie jest ponawiana
        int timeout;
        // This is the number of retries after the first attempt, as Volley's DefaultRetryPolicy
        // counts them.
        int ntrials;
        if (action == AtosService.Action.BACKUPAPI_CHECK) {
            timeout = AtosService.backupRequestTimeout * 1000;
            ntrials = 1;
        } else if (action == AtosService.Action.DRIVER_POSITION_UPDATE) {
            timeout = AtosService.positionUpdateTimeout * 1000;
            // With zero retries, the request fails as soon as its first attempt times out.
            ntrials = 0;
        } else {
            timeout = AtosService.requestTimeout * 1000;
            ntrials = 1;
        }
        // The timeouts are configured in seconds and converted here. For example, a 5 s setting
        // becomes 5000 ms, and where a retry is allowed it waits 10000 ms because of the 1.0
        // multiplier.
        setRetryPolicy(new DefaultRetryPolicy(timeout, ntrials, 1.0f));
        this.authToken = authToken;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AUTH-TOKEN", authToken);
        return headers;
    }
}
