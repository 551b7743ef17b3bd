/*
 * Registers taxi courses with a Novitus endpoint, keeping the endpoint URL and API key in shared
 * preferences as well as in memory. A single, lazily created instance owns a Volley request queue.
 * registerCourse needs a stored URL and key; it builds a JSON payload and queues a
 * NovitusPostRequest whose result goes to the caller's listener. The URL and key fields act as a
 * cache: they are filled from preferences on first read and overwritten by the setters.
 */
package pl.dramelix.atos.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.R;

public class NovitusService {
    /**
     * Each constant's label is the exact string sent as PaymentMethod; for example,
     * PAYMENT_CLIENT_ACCOUNT sends "client_account".
     */
    public enum PaymentType {
        PAYMENT_CASH("cash"),
        PAYMENT_CARD("card"),
        PAYMENT_CHEQUE("cheque"),
        PAYMENT_BON("bon"),
        PAYMENT_OTHER("other"),
        PAYMENT_CREDIT("credit"),
        PAYMENT_CLIENT_ACCOUNT("client_account"),
        PAYMENT_TRANSFER("transfer"),
        PAYMENT_MOBILE("mobile"),
        PAYMENT_VOUCHER("voucher");

        public final String label;

        PaymentType(String label) {
            this.label = label;
        }
    }
    public enum Action {
        REGISTER_COURSE
    }

    public enum Error {
        SERVICE_UNAVAILABLE,
        SERVICE_ERROR,
        APPLICATION_ERROR,
        INVALID_AUTH
    }

    private static final String NOVITUS_TOKEN = "novitus_token";
    private static final String NOVITUS_URL = "novitus_url";
    private static final String TAG = "ATOS/NovitusService";
    /**
     * The single instance, created on the first getInstance call.
     */
    private static NovitusService novitusService;
    private final SharedPreferences sharedPreferences;
    private final RequestQueue requestQueue;
    private String novitusURL;
    private String novitusToken;

    private NovitusService(Context context) {
        // Using the application context keeps the queue from holding on to an activity that was
        // passed in.
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        this.sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
    }

    /**
     * Synchronised so that concurrent first calls create only one instance. The context is used
     * only on that first call and is ignored afterwards.
     */
    public static synchronized NovitusService getInstance(Context context) {
        if (novitusService == null) {
            Log.d(TAG, "Initialization");
            novitusService = new NovitusService(context);
        }
        return novitusService;
    }

    private RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void setToken(String authToken) {
        novitusToken = authToken;
        // apply writes asynchronously, while the field gives later reads in this process the new
        // value at once.
        sharedPreferences.edit().putString(NOVITUS_TOKEN, authToken).apply();
    }

    private String getToken() {
        // Reads from preferences only while the field is null, so after clearToken the next call
        // reloads it and finds the key removed.
        if (novitusToken == null)
            novitusToken = sharedPreferences.getString(NOVITUS_TOKEN, null);
        return novitusToken;
    }

    public void setUrl(String newURL) {
        novitusURL = newURL;
        sharedPreferences.edit().putString(NOVITUS_URL, newURL).apply();
    }

    private String getUrl() {
        if (novitusURL == null)
            novitusURL = sharedPreferences.getString(NOVITUS_URL, null);
        return novitusURL;
    }

    public void clearToken() {
        novitusToken = null;
        sharedPreferences.edit().remove(NOVITUS_TOKEN).apply();
    }

    public void registerCourse(
            String driverId,
            String carPlate,
            String taxiId,
            String courseStart,
            String courseEnd,
            int courseDistance,
            int coursePriceCents,
            String clientTaxId,
            String driverTaxId,
            PaymentType paymentType,
            String courseId,
            NovitusResponseListener listener) throws JSONException {
        String requestUrl = getUrl() + "/taxi/registerCourse";
        JSONObject payload = new JSONObject();
        payload.put("DriverID", driverId);
        payload.put("CarRegistration", carPlate);
        payload.put("TaxiSideNumber", taxiId);
        payload.put("Start", courseStart);
        payload.put("Finish", courseEnd);
        payload.put("Distance", courseDistance);
        payload.put("Price", coursePriceCents);
        payload.put("ExternalID", courseId);
        // Optional fields are left out of the payload when null, rather than sent as JSON null.
        if (clientTaxId != null) payload.put("ClientTaxID", clientTaxId);
        if (driverTaxId != null) payload.put("DriverTaxID", driverTaxId);
        if (paymentType != null) payload.put("PaymentMethod", paymentType.label);
        NovitusPostRequest request = new NovitusPostRequest(
                requestUrl,
                Action.REGISTER_COURSE,
                payload,
                getToken(),
                listener);
        getRequestQueue().add(request);
    }
}
