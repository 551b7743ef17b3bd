/*
 * Shows the manual in a WebView and reroutes some of its requests through OkHttp so that they
 * carry the manual token. onCreate reads the token and installs a WebViewClient that intercepts
 * every URL containing "kierowca?", then loads the manual URL from AtosState. An intercepted
 * request is fetched again with the token as the "key" query parameter and as an X-AUTH-TOKEN
 * header, and its body is handed back to the WebView. A failure or an empty body closes the
 * activity.
 */
package pl.dramelix.atos;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import pl.dramelix.atos.service.AtosServiceResponseListener;
import pl.dramelix.atos.utils.UIUtils;

public class ManualActivity extends AppCompatActivity implements AtosServiceResponseListener {
    private static final String TAG = "ATOS/Manual";

    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        UIUtils.applyGoogleInsets(findViewById(R.id.clCalendar));

        wv = findViewById(R.id.wvCalendar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.menu_manual));

        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);

        // Read once here; the interceptor uses this captured value for every request while the
        // activity lives.
        String token = AtosState.getManualKey(getApplicationContext());

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().contains("kierowca?")) {
                    Log.d(TAG, "Intercept request to: " + request.getUrl().toString());
                    // Dodaj nagłówek do oryginalnego żądania

                    String requestUrl = request.getUrl().toString();
                    // Afterwards the query's "key" parameter holds the current token, in place of
                    // any key the URL carried.
                    HttpUrl parsedUrl = HttpUrl.parse(requestUrl);
                    if(parsedUrl != null){
                        // For a query with key=old and x=1, x=1 is kept and key is set to the
                        // token. If HttpUrl.parse returns null, the URL is sent unchanged.
                        requestUrl = parsedUrl.newBuilder().setQueryParameter("key", token).build().toString();
                    }
                    Log.d(TAG, "Loading url: " + request.getUrl().getPath());

                    try {
                        // A new client with a 15 second connect timeout is built for each
                        // intercepted request.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(15, TimeUnit.SECONDS).build();

                        Request newRequest = new Request.Builder()
                                .url(requestUrl)
                                .addHeader("X-AUTH-TOKEN", token)
                                .build();

                        // Wykonaj żądanie
                        try {
                            Response response = client.newCall(newRequest).execute();
                            if (response.body() != null) {
                                // The MIME type and the charset come from the content-type header,
                                // the charset defaulting to "utf-8".
                                MediaType type = response.body().contentType();
                                // A content type of "text/html; charset=iso-8859-2" gives MIME
                                // type "text/html" and encoding "ISO-8859-2"; with no content
                                // type, the MIME type passed is null.
                                return new WebResourceResponse(type == null ? null : type.type() + "/" + type.subtype(),
                                        type == null || type.charset() == null ? "utf-8" : type.charset().name(),
                                        response.body().byteStream()
                                );
                            } else {
                                Log.e(TAG, "Intercept response is null");

                                // After finish, control falls through to return null, so the
                                // WebView still gets no replacement response.
                                ManualActivity.this.finish();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Intercept response failed: " + e.getMessage());

                            ManualActivity.this.finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Intercept request failed: " + e.getMessage());

                        ManualActivity.this.finish();
                    }
                }

                return null;
            }
        });

        showManual();
    }

    private void showManual() {
        Context context = getApplicationContext();

        String url = AtosState.getManualURL(context);
        Log.d(TAG, "Loading URL: " + url);

        // An empty manual URL closes the screen before anything is loaded.
        if(url.isEmpty()){
            this.finish();
            return;
        }

        wv.loadUrl(url);
    }

    @Override
    public void handleServiceResponse(int requestCode, JSONObject result) {
    }

    @Override
    public void handleResponseError(int requestCode, int errorCode, String message) {
        // Only server errors are reported; the WebView's own failures are not routed through here.
        Toast.makeText(this, this.getString(R.string.result_response_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }
}
