package pl.dramelix.atos.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.dramelix.atos.R;

/**
 * Builds every request of the driver client and adds it to one shared Volley queue. Each method
 * only builds and enqueues; it does not wait for a reply. Every request is given an Action id and
 * the caller's listener. The address comes from getAtosServiceUrl and the driver token from
 * getToken, both read when the request is built. Values joined into the path are plain strings, so
 * callers must pass text that is already a single valid path segment. Values sent through
 * Uri.Builder query parameters or in POST bodies are separate fields.
 */
public class AtosService {

  /**
   * tag logów.
   */
  private static final String TAG = "ATOS/AtosService";

  /**
   * klucz atos_service_url.
   */
  private static final String ATOS_SERVICE_URL = "atos_service_url";

  /**
   * Token kierowcy.
   */
  private String token;

  /**
   * klucz tokenu kierowcy.
   */
  private static final String ATOS_TOKEN = "atos_token";

  /**
   * Timeout na żądanie [s].
   */
  public static int requestTimeout = 10;
  /**
   * Timeout na żadanie uaktualnienia aktualnej pozycji.
   */
  public static int positionUpdateTimeout = 8;
  /**
   * Timeout na żądanie do serwera backup.
   */
  public static int backupRequestTimeout = 3;

  /**
   * Adres backup API.
   */
  private static final String atosBackupAPIUrl = "https://atos.private-host.example";

  /**
   * Domyślny adres atos API.
   */
  public static final String defaultServiceUrl = "https://atos.taxi-operator.example";

  /**
   * Adres serwera deweloperskiego.
   */
  public static final String develServiceUrl = "https://devel.devserver.example";

  /**
   * Instancja singletona AtosService.
   */
  private static AtosService atosService;

  /**
   * kolejka żądań.
   */
  private final RequestQueue requestQueue;
  /**
   * Dostęp do preferencji aplikacji.
   */
  private final SharedPreferences sharedPreferences;

  private AtosService(final Context context) {
    // The queue is built from the application context, so the long-lived singleton does not keep
    // the Activity or Service that first called getInstance alive. Creating the queue also starts
    // Volley's worker threads, which live as long as the instance.
    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    // The token and the service address live in this private preferences file, so both survive a
    // process restart.
    sharedPreferences = context.getSharedPreferences(
        context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
  }

  private RequestQueue getRequestQueue() {
    return requestQueue;
  }

  /**
   * Lazily creates the single instance. The method is synchronized so two threads calling it first
   * cannot both construct one. Only the context given on the very first call is used; contexts
   * passed later are ignored.
   */
  public static synchronized AtosService getInstance(final Context context) {
    if (null == atosService) {
      Log.d(TAG, "Initialization");
      atosService = new AtosService(context);
    }

    return atosService;
  }

  /**
   * Ustawia aktualny token kierowcy.
   *
   * @param token Token kierowcy
   */
  public void setToken(final String token) {
    this.token = token;
    // The field is set before preferences, so getToken sees the new value at once, before apply()
    // finishes writing to disk. Passing null removes the key, which leaves the same state as
    // clearToken.
    sharedPreferences.edit().putString(ATOS_TOKEN, token).apply();
  }

  /**
   * Zwraca aktualny token kierowcy.
   *
   * @return Aktualny token kierowcy
   */
  private String getToken() {
    // A null field means "not read yet". Before any login, or after clearToken, preferences are
    // read again on every call. This is a lookup in the in-memory copy SharedPreferences keeps,
    // not a disk read.
    if (null == token) {
      token = sharedPreferences.getString(ATOS_TOKEN, null);
    }
    return token;
  }

  /**
   * Zwraca czy mamy token kierowcy.
   *
   * @return Czy mamy token kierowcy
   */
  public boolean hasToken() {
    final String atosToken = getToken();
    // An empty stored token counts as no token here. getToken still returns it, though, so
    // requests built while it is empty get "" rather than null.
    return atosToken != null && !atosToken.isEmpty();
  }

  /**
   * Usuwa token kierowcy.
   */
  public void clearToken() {
    // Both the cached field and the stored copy are cleared. Clearing only the field would let the
    // next getToken reload the old token from preferences.
    token = null;
    sharedPreferences.edit().remove(ATOS_TOKEN).apply();
  }

  /**
   * Zwraca adres URL pliku APK do pobrania.
   *
   * @param versionCode Kod wersji
   * @return Adres URL pliku APK
   */
  public String getDownloadUrlAndroid(final String versionCode) {
    // versionCode is inserted as given. For "512" the result is the service address followed by
    // "/atos_512.apk". The same address rules apply as for every other request.
    return getAtosServiceUrl() + "/atos_" + versionCode + ".apk";
  }

  /**
   * Zwraca adres URL usługi klienta OS ATOS.
   *
   * @return Adres URL usługi
   */
  private String getAtosServiceUrl() {
    // The address is read from preferences for every request built. A change made by
    // setAtosServiceUrl applies to the next request without a restart. Requests already queued
    // keep the address they were built with.
    final String serviceUrl =
        sharedPreferences.getString(ATOS_SERVICE_URL, defaultServiceUrl);
    // The stored address is used only if it is an https address that ends with the domain suffix
    // tested here and whose parsed host ends with it too, or if it equals develServiceUrl exactly.
    // Anything else falls back to defaultServiceUrl. For example, an otherwise valid address with
    // a trailing "/" fails the suffix test and is replaced by the default, and so does one in
    // plain http. The check runs on every read, so a rejected value stays in preferences but is
    // never used.
    final Uri uri = Uri.parse(serviceUrl);
    if ((serviceUrl.endsWith(".dispatch.example") && "https".equalsIgnoreCase(uri.getScheme())
        && uri.getHost() != null && uri.getHost().endsWith(".dispatch.example"))
        || serviceUrl.equals(develServiceUrl)) {
      return serviceUrl;
    } else {
      return defaultServiceUrl;
    }
  }

  /**
   * Zwraca czy używany jest serwer deweloperski.
   *
   * @return czy używany jest serwer deweloperski
   */
  public boolean isDevelServer() {
    // This is true only when the stored value equals develServiceUrl character for character.
    // getAtosServiceUrl returns an accepted value unchanged, and anything rejected becomes
    // defaultServiceUrl, which never equals develServiceUrl.
    return develServiceUrl.equals(getAtosServiceUrl());
  }

  /**
   * Ustawia adres URL usługi klienta OS ATOS.
   */
  public void setAtosServiceUrl(final String url) {
    // Nothing is checked here, so any string is stored. getAtosServiceUrl decides on each read
    // whether to use it or fall back to defaultServiceUrl. apply() updates the in-memory
    // preferences at once and writes to disk in the background.
    sharedPreferences
        .edit()
        .putString(ATOS_SERVICE_URL, url)
        .apply();
  }

  /**
   * Sprawdza status serwera backup.
   *
   * @param listener Sluchacz odpowiedzi wywołań
   */
  public void checkBackupStatus(final AtosServiceResponseListener listener) {
    // Goes to the fixed backup host, not getAtosServiceUrl, so the stored address has no effect
    // here. No token is sent, and the action id is BACKUPAPI_CHECK (-1), outside the range of all
    // other ids.
    final AtosGetRequest atosRequest = new AtosGetRequest(
        atosBackupAPIUrl,
        Action.BACKUPAPI_CHECK,
        null,
        listener);

    // The request is queued and sent on Volley's worker threads. By default Volley delivers the
    // result on the main thread, after this method has returned.
    getRequestQueue().add(atosRequest);
  }

  /**
   * Logowanie kierowcy.
   *
   * @param phoneNumber Numer telefonu kierowcy
   * @param pinCode     Kod PIN kierowcy
   * @param version     Kod wersji
   * @param deviceKey   Klucz urządzenia
   * @param listener    Słuchacz odpowiedzi wywołania
   */
  public void driverLogin(
      final String phoneNumber,
      final String pinCode,
      final String version,
      final String deviceKey,
      final AtosServiceResponseListener listener) {

    // Login and confirmDevice are the only requests built with a null token, since the driver has
    // no session yet.
    final String url = getAtosServiceUrl() + "/driver/login";
    final Map<String, String> params = new HashMap<>();

    params.put("phone", phoneNumber);
    params.put("pin", pinCode);
    params.put("deviceKey", deviceKey);
    // version is left out of the body when null or empty. phone, pin and deviceKey are put even
    // when null.
    if (null != version && !version.isEmpty()) {
      params.put("version", version);
    }

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.DRIVER_LOGIN,
        params,
        null,
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zgłoszenie przerwy kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverBreak(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/break";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_BREAK,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zgłoszenie przerwy poza miastem kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverBreakOutCity(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/break/outcity";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_BREAK_OUT_CITY,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Przełączenie przerwy poza miastem kierowcy.
   *
   * @param outCity  Czy poza miastem
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverBreakOutCitySwitch(final boolean outCity, final AtosServiceResponseListener listener) {
    final String urlInCity = getAtosServiceUrl() + "/driver/break/switchoutcity/0";
    // outCity chooses the last path segment: true ends in "/1", false in "/0".
    final String url = outCity ? getAtosServiceUrl() + "/driver/break/switchoutcity/1" : urlInCity;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_BREAK_SWITCH_OUT_CITY,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }


  /**
   * Wylogowanie kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverLogout(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/logout";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_LOGOUT,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o priorytet kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverPriority(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/priority";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_PRIORITY,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Uzyskanie aktualnego statusu kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverStatus(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/status";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_STATUS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Uzyskanie pełnego statusu kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverFullStatus(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/fullstatus";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_FULL_STATUS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Aktualizacja aktualnej pozycji kierowcy.
   *
   * @param latitude  Szerokość geograficzna kierowcy
   * @param longitude Długość geograficzna kierowcy
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void driverPositionUpdate(final String latitude, final String longitude, final AtosServiceResponseListener listener) {
    // Coordinates are joined into the path as given, so the caller decides their text form. "50.1"
    // and "19.9" give a path ending in "/driver/position/update/50.1/19.9". A value containing "/"
    // would add a segment.
    final String url = getAtosServiceUrl() + "/driver/position/update/" + latitude + "/" + longitude;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_POSITION_UPDATE,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Uzyskanie pozycji innych kierowców.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverGetOthersPosition(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/position/get/allothers";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_POSITION_GET_OTHERS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę stref.
   *
   * @param listener    Słuchacz odpowiedzi wywołania
   * @param needDetails Czy potrzebne szczegóły stref
   */
  public void getZones(final AtosServiceResponseListener listener, final boolean needDetails) {
    final String urlNoDetails = getAtosServiceUrl() + "/driver/zones/get";
    // With needDetails the path gains "/1"; without it the bare path is used, with no "/0".
    final String url = needDetails ? urlNoDetails + "/1" : urlNoDetails;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_ZONES,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę kierowców w kolejce i informacji o aktualnej strefie kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getQueue(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/queue/get";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_QUEUE,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o przejście do strefy.
   *
   * @param zoneId   Identyfikator strefy
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void goToZone(final String zoneId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/zones/go/" + zoneId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_GO_TO_ZONE,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę wszystkich zamówień w zadanym przedziale [dateFrom, dateTo].
   *
   * @param dateFrom Data rozpoczęcia
   * @param dateTo   Data zakończenia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getAllOrders(final String dateFrom, final String dateTo, final AtosServiceResponseListener listener) {
    // Both dates are path segments in the caller's own text form. A date written with "/" would
    // split into extra segments, so each must already be a single segment.
    final String url = getAtosServiceUrl() + "/driver/orders/all/" + dateFrom + "/" + dateTo;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_ALL_ORDERS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę zamówień otwartych - przypisanych do danego kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getOpenOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/open";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_OPEN_ORDERS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o zamówienie za pomocą GET.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getOrder(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/get/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_ORDER,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o zamówienie przyszłe za pomocą GET.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getPlannedOrder(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/getplanned/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_PLANNED_ORDER,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę zamówień przyszłych.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getPlannedOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/planned";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.GET_PLANNED_ORDERS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Żądanie przekazania zamówienia do innej strefy.
   *
   * @param orderId  Identyfikator zamówienia
   * @param zoneId   Identyfikator strefy
   * @param tags     Tagi zamówienia (list)
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void forwardOrderToZone(final String orderId, final String zoneId, final List<String> tags, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/forward/" + orderId + "/zone/" + zoneId;
    final Map<String, String> params = new HashMap<>();

    // Gson turns the list into one JSON array string, e.g. ["a","b"] for tags a and b. An empty
    // list gives "[]" and a null list gives the text "null". The whole array is the single value
    // of "tags".
    params.put("tags", new Gson().toJson(tags));

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.ORDER_FORWARD_TO_ZONE,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Żądanie przekazania zamówienia do innej strefy (kierowca rozgłaszający).
   *
   * @param orderId  Identyfikator zamówienia
   * @param zoneId   Identyfikator strefy
   * @param tags     Tagi zamówienia (list)
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void forwardOrderToZoneAsterisk(final String orderId, final String zoneId, final List<String> tags, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/forwardasterisk/" + orderId + "/zone/" + zoneId;
    final Map<String, String> params = new HashMap<>();

    params.put("tags", new Gson().toJson(tags));
    // replaceTags "1" is sent here but not by forwardOrderToZone, which otherwise builds the same
    // body.
    params.put("replaceTags", "1");

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.ORDER_FORWARD_TO_ZONE_ASTERISK,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Żądanie prostego przekazania zamówienia (kierowca rozgłaszający).
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void forwardOrderSimple(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/simpleforwardasterisk/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.ORDER_FORWARD_SIMPLE_ASTERISK,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Żądanie przekazania zamówienia do puli kamikadze.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void forwardOrderCron(final String orderId, final AtosServiceResponseListener listener) {
    // Same path as forwardOrderCronZone. The two differ only in method (GET here, POST there) and
    // in action id (88 against 91).
    final String url = getAtosServiceUrl() + "/driver/orders/forwardcron/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.ORDER_FORWARD_CRON,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Żądanie przekazania zamówienia do strefy w puli kamikadze.
   *
   * @param orderId  Identyfikator zamówienia
   * @param zoneId   Identyfikator strefy
   * @param tags     Tagi zamówienia (list)
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void forwardOrderCronZone(final String orderId, final String zoneId, final List<String> tags,
                                   final AtosServiceResponseListener listener) {
    // Same path as forwardOrderCron. The zone goes in the body here, whereas forwardOrderToZone
    // puts it in the path.
    final String url = getAtosServiceUrl() + "/driver/orders/forwardcron/" + orderId;
    final Map<String, String> params = new HashMap<>();

    params.put("tags", new Gson().toJson(tags));
    params.put("zone", zoneId);
    params.put("replaceTags", "1");

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.ORDER_FORWARD_CRON_ZONE,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zamknięcie zamówienia jako zrealizowanego.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void completeOrder(final String orderId, final AtosServiceResponseListener listener) {
    // Delegates with a null price, so no query parameter is added.
    completeOrder(orderId, null, listener);
  }

  /**
   * Zamknięcie zamówienia jako zrealizowanego.
   *
   * @param orderId    Identyfikator zamówienia
   * @param finalPrice Cena końcowa
   * @param listener   Słuchacz odpowiedzi wywołania
   */
  public void completeOrder(final String orderId, final String finalPrice, final AtosServiceResponseListener listener) {
    // budowanie adresu żądania
    final Uri.Builder ub = Uri.parse(getAtosServiceUrl() + "/driver/orders/complete/" + orderId).buildUpon();
    // priceFinal is added only when non-empty, and Uri.Builder encodes it. "12.50" gives
    // "?priceFinal=12.50"; null or "" gives a URL with no query at all.
    if (null != finalPrice && !finalPrice.isEmpty()) {
      ub.appendQueryParameter("priceFinal", finalPrice);
    }

    final AtosGetRequest atosRequest = new AtosGetRequest(
        ub.build().toString(),
        Action.ORDER_CLOSE_COMPLETE,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zamknięcie zamówienia jako zrealizowanego - paragon.
   *
   * @param orderId               Identyfikator zamówienia
   * @param priceMode             Tryb podawania ceny końcowej
   * @param priceMeasured         Cena wg taksometru
   * @param priceCalculated       Cena wyliczeniowa
   * @param priceFinal            Cena finalna
   * @param distanceMode          Tryb podawania dystansu końcowego
   * @param distanceCalculated    Dystans wyliczeniowy
   * @param distanceMeasured      Dystans wg taksometru
   * @param distanceFinal         Dystans final
   * @param receiptNumber         Numer paragonu taksówkarskiego
   * @param updatePhone           Aktualizacja telefonu klienta
   * @param customerTaxpayerId    Numer NIP klienta
   * @param paymentType           Typ płatności
   * @param sendSmsReceipt        Czy wysyłać paragon smsem
   * @param listener              Słuchacz odpowiedzi wywołania
   */

  public void completeOrderParagon(final String orderId, final String priceMode, final String priceMeasured,
                                   final String priceCalculated, final String priceFinal, final String distanceMode, final String distanceCalculated,
                                   final String distanceMeasured, final String distanceFinal, final String receiptNumber, final String updatePhone,
                                   final String customerTaxpayerId, final String paymentType, final boolean sendSmsReceipt, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/completeparagon/" + orderId;
    final Map<String, String> params = new HashMap<>();

    // Every field is put even when null or empty. Unlike completeOrder and
    // completeOrderAndBlacklist, nothing is filtered here.
    params.put("priceMode", priceMode);
    params.put("priceMeasured", priceMeasured);
    params.put("priceCalculated", priceCalculated);
    params.put("priceFinal", priceFinal);
    params.put("distanceMode", distanceMode);
    params.put("distanceCalculated", distanceCalculated);
    params.put("distanceMeasured", distanceMeasured);
    params.put("distanceFinal", distanceFinal);
    params.put("receiptNumber", receiptNumber);
    params.put("updatePhone", updatePhone);
    // The body key is "customerTaxId", not the parameter name customerTaxpayerId.
    params.put("customerTaxId", customerTaxpayerId);
    params.put("paymentType", paymentType);
    // The flag is inverted on the wire. sendSmsReceipt true sends noSmsReceipt "0", and false
    // sends "1".
    params.put("noSmsReceipt", sendSmsReceipt ? "0" : "1");

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.ORDER_CLOSE_COMPLETE_PARAGON,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zamknięcie zamówienia jako zrealizowanego i dodanie do blacklisty lub odzyskanie z blacklisty.
   *
   * @param orderId      Identyfikator zamówienia
   * @param blacklistMe  Czy blokada tylko dla mnie, czy dla wszystkich
   * @param permanentBan Czy blokada ma być stała
   * @param listener     Słuchacz odpowiedzi wywołania
   */
  public void completeOrderAndBlacklist(final String orderId, final boolean blacklistMe,
      final boolean permanentBan, final AtosServiceResponseListener listener) {
    // Delegates with a null price, so the body holds only "permanent".
    completeOrderAndBlacklist(orderId, blacklistMe, permanentBan, null, listener);
  }

  /**
   * Zamknięcie zamówienia jako zrealizowanego i dodanie do blacklisty lub odzyskanie z blacklisty.
   *
   * @param orderId      Identyfikator zamówienia
   * @param blacklistMe  Czy blokada tylko dla mnie, czy dla wszystkich
   * @param permanentBan Czy blokada ma być stała
   * @param finalPrice   Cena końcowa
   * @param listener     Słuchacz odpowiedzi wywołania
   */
  public void completeOrderAndBlacklist(final String orderId, final boolean blacklistMe,
      final boolean permanentBan, final String finalPrice, final AtosServiceResponseListener listener) {
    // blacklistMe chooses the last path segment: "1" blocks the client for this driver only, "0"
    // for all drivers. permanentBan travels separately in the body as "permanent", "1" or "0".
    final String url = getAtosServiceUrl() + "/driver/orders/complete/" + orderId +
        "/blacklist/" + (blacklistMe ? "1" : "0");
    final Map<String, String> params = new HashMap<>();

    params.put("permanent", permanentBan ? "1" : "0");
    // Here the final price goes in the POST body, whereas completeOrder sends it as a query
    // parameter. Both omit it when null or empty.
    if (null != finalPrice && !finalPrice.isEmpty()) {
      params.put("priceFinal", finalPrice);
    }

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.ORDER_CLOSE_COMPLETE_BLACKLIST,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Anulowanie zamówienia (bez dodawania do blacklisty).
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void cancelOrder(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/cancel/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ORDER_CLOSE_CANCEL, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Anulowanie zamówienia i dodanie do blacklisty lub odzyskanie z blacklisty.
   *
   * @param orderId      Identyfikator zamówienia
   * @param blacklistMe  Czy blokada tylko dla mnie, czy dla wszystkich
   * @param permanentBan Czy blokada ma być stała
   * @param listener     Słuchacz odpowiedzi wywołania
   */
  public void cancelOrderAndBlacklist(final String orderId, final boolean blacklistMe,
      final boolean permanentBan, final AtosServiceResponseListener listener) {
    // Same layout as completeOrderAndBlacklist: blacklistMe in the path and permanentBan in the
    // body, with no price field.
    final String url = getAtosServiceUrl() + "/driver/orders/cancel/" + orderId +
        "/blacklist/" + (blacklistMe ? "1" : "0");
    final Map<String, String> params = new HashMap<>();

    params.put("permanent", permanentBan ? "1" : "0");

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.ORDER_CLOSE_CANCEL_BLACKLIST,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Odebranie zamówienia przez kierowcę.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void pickupOrder(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/pickup/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ORDER_PICKUP, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zgłoszenie kierowcy jadę.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void onMyWay(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/onmyway/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ORDER_ONMYWAY, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Utworzenie zamówienia.
   *
   * @param customerPhone Numer telefonu klienta
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void createOrder(final String customerPhone, final AtosServiceResponseListener listener) {
    // Delegates with no cashless client or card, so the URL gets no query parameters.
    createOrder(customerPhone, null, null, listener);
  }

  /**
   * Utworzenie zamówienia.
   *
   * @param customerPhone   Numer telefonu klienta
   * @param cashlessClient  Identyfikator klienta
   * @param cashlessCard    Numer karty przypisanej do klienta
   * @param listener        Słuchacz odpowiedzi wywołania
   */
  public void createOrder(final String customerPhone, final String cashlessClient,
      final String cashlessCard, final AtosServiceResponseListener listener) {
    // budowanie adresu żądania
    final Uri.Builder ub = Uri.parse(getAtosServiceUrl() + "/driver/orders/create/" + customerPhone).buildUpon();
    // The card is looked at only inside the client branch. A card without a client id is dropped;
    // a client id without a card is sent alone. Uri.Builder encodes both values.
    if (null != cashlessClient && !cashlessClient.isEmpty()) {
      ub.appendQueryParameter("cashlessClientId", cashlessClient);
      if (null != cashlessCard && !cashlessCard.isEmpty()) {
        ub.appendQueryParameter("card", cashlessCard);
      }
    }

    final AtosGetRequest atosRequest = new AtosGetRequest(
        ub.build().toString(),
        Action.ORDER_CREATE,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Planowanie zamówienia.
   *
   * @param customerPhone    Numer telefonu klienta
   * @param plannedTime      Zaplanowany czas
   * @param notifyTime       Czas powiadomienia
   * @param plannedZone      Zaplanowana strefa
   * @param plannedStreet    Zaplanowana ulica
   * @param plannedNumber    Zaplanowany numer domu
   * @param plannedCity      Zaplanowane miasto
   * @param plannedTags      Zaplanowane tagi
   * @param listener         Słuchacz odpowiedzi wywołania
   */
  public void planOrder(final String customerPhone, final String plannedTime, final String notifyTime,
      final String plannedZone, final String plannedStreet, final String plannedNumber, final String plannedCity,
      final List<String> plannedTags, final AtosServiceResponseListener listener) {
    // Phone and planned time are path segments here, so both must be single segments. notifyTime,
    // zone, address and tags go in the body.
    final String url = getAtosServiceUrl() + "/driver/orders/plan/" + customerPhone + "/at/" + plannedTime;
    final Map<String, String> params = new HashMap<>();

    params.put("notifyTime", notifyTime);
    params.put("plannedZone", plannedZone);
    params.put("street", plannedStreet);
    params.put("number", plannedNumber);
    params.put("city", plannedCity);
    // Tags travel as one JSON array string; a null list becomes the text "null" and an empty one
    // "[]".
    params.put("tags", new Gson().toJson(plannedTags));

    final AtosPostRequest atosRequest = new AtosPostRequest(url, Action.PLAN_ORDER, params, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Edycja zamówienia przyszłego.
   *
   * @param orderId        Identyfikator zamówienia
   * @param plannedTime    Zaplanowany czas
   * @param notifyTime     Czas powiadomienia
   * @param plannedZone    Zaplanowana strefa
   * @param plannedStreet  Zaplanowana ulica
   * @param plannedNumber  Zaplanowany numer domu
   * @param plannedCity    Zaplanowane miasto
   * @param plannedTags    Zaplanowane tagi
   * @param listener       Słuchacz odpowiedzi wywołania
   */
  public void editPlanned(final String orderId, final String plannedTime, final String notifyTime,
      final String plannedZone, final String plannedStreet, final String plannedNumber, final String plannedCity,
      final List<String> plannedTags, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/edit/" + orderId;
    final Map<String, String> params = new HashMap<>();

    // Unlike planOrder, plannedTime is a body field, because the path identifies the order
    // instead.
    params.put("plannedTime", plannedTime);
    params.put("notifyTime", notifyTime);
    params.put("plannedZone", plannedZone);
    params.put("street", plannedStreet);
    params.put("number", plannedNumber);
    params.put("city", plannedCity);
    params.put("tags", new Gson().toJson(plannedTags));

    final AtosPostRequest atosRequest = new AtosPostRequest(url, Action.EDIT_PLANNED, params, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o nagranie z połączenia.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void orderRecording(final String orderId, final AtosFileResponseListener listener) {
    // A GET whose reply is file data, handed to an AtosFileResponseListener instead of the usual
    // response listener.
    final String url = getAtosServiceUrl() + "/driver/orders/recording/" + orderId;

    final AtosGetFileRequest atosRequest = new AtosGetFileRequest(
        url,
        Action.ORDER_RECORDING,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę nagrań z połączenia.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void orderRecordings(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/recordings/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.ORDER_RECORDINGS,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o nagranie z połączenia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param uniqueId  Identyfikator nagrania
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void orderGetRecording(final String orderId, final String uniqueId, final AtosFileResponseListener listener) {
    // This is a POST whose reply is a file, hence AtosPostFileRequest and a file listener.
    final String url = getAtosServiceUrl() + "/driver/orders/getrecording/" + orderId;
    final Map<String, String> params = new HashMap<>();

    // The recording id goes in the body. orderRecording instead fetches by order id alone with a
    // GET.
    params.put("recording", uniqueId);

    final AtosPostFileRequest atosRequest = new AtosPostFileRequest(
        url,
        Action.ORDER_GET_RECORDING,
        params,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Żądanie rozmowy z klientem.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void callCustomer(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/call/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CALL_CUSTOMER, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę tagów.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getTags(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/tags/get";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_TAGS, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę nieprzeczytanych wiadomości.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getUnreadMessages(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/message/get/unread";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.MESSAGE_UNREAD, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Potwierdzenie przeczytanie wiadomości.
   *
   * @param messageId Identyfikator wiadomości
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void confirmMessages(final String messageId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/message/confirm/" + messageId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.MESSAGE_CONFIRM, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę wiadomości skierowanych do kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getReceivedMessages(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/message/get/received";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.MESSAGE_RECEIVED, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę wiadomości wysłanych przez kierowcę.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getSentMessages(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/message/get/sent";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.MESSAGE_SENT, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę zamówień w kolejce oczekujących.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getWaitingOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/waiting";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_WAITING_ORDERS, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Potwierdzenie zamówienia.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void orderConfirm(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/confirm/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ORDER_CONFIRM, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wygaszenie zamówienia.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void orderExpire(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/expire/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ORDER_EXPIRE, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Pobranie adresu URL kalendarza kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getCalendarUrl(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/calendar/url";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CALENDAR_URL, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę wszystkich zamówień otwartych.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getAllOpenOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/allopen";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_ALL_OPEN_ORDERS, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę zamówień przekazanych z zadanego kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getForwardedFromOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/forwarded/from";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_FORWARDED_FROM_ORDERS, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę zamówień przekazanych do zadanego kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getForwardedToOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/forwarded/to";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_FORWARDED_TO_ORDERS, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Walidacja zamówienia do przekazania.
   *
   * @param orderId    Identyfikator zamówienia
   * @param forwardKey Tryb przekazania
   * @param listener   Słuchacz odpowiedzi wywołania
   */
  public void validateOrderForward(final String orderId, final String forwardKey, final AtosServiceResponseListener listener) {
    // forwardKey is the segment after "/mode/" and must be a single segment, like the order id.
    final String url = getAtosServiceUrl() + "/driver/orders/validforward/" + orderId + "/mode/" + forwardKey;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.VALIDATE_FORWARD, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Aktualizacja adresu zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param street    Ulica
   * @param number    Numer domu
   * @param city      Miasto
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void updateOrderAddress(final String orderId, final String street, final String number, final String city,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/updateaddress/" + orderId;
    final Map<String, String> params = new HashMap<>();

    params.put("street", street);
    params.put("number", number);
    params.put("city", city);
    // geocode is always "1" for this call; the caller cannot turn it off.
    params.put("geocode", "1");

    final AtosPostRequest atosRequest = new AtosPostRequest(url, Action.UPDATE_ORDER_ADDRESS, params, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca listę przejazdów z poza kolejki.
   *
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getOutsideQueue(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/outsidequeue/get";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_OUTSIDE_QUEUE, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca status usługi - czy usługa włączona.
   *
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getServiceStatus(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/service/status";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_SERVICE_STATUS, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zgłoszenie przerwy przy postoju kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverBreakTaxiStop(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/break/taxistop";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_BREAK_TAXI_STOP,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Anulowanie zamówienia przyszłego.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void cancelPlanned(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/cancelplanned/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CANCEL_PLANNED, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Ujawnianie nr telefonu klienta.
   *
   * @param orderId  Identyfikator zamówienia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void revealCallerId(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/reveal/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.REVEAL_CALLERID, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Włączenie alarmu.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void alarmEnable(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/alarm/enable";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ALARM_ENABLE, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wyłączenie alarmu.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void alarmDisable(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/alarm/disable";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.ALARM_DISABLE, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wysyłka identyfikatora transakcji do Novitus.
   *
   * @param novitusId       identyfikator Novitusa
   * @param transactionId   identyfikator transakcji
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void novitusSaveTransactionId(final String novitusId, final String transactionId, final AtosServiceResponseListener listener) {
    // Both identifiers are path segments, the first before "/savetransactionid/" and the second
    // after it.
    final String url = getAtosServiceUrl() + "/driver/novitus/" + novitusId + "/savetransactionid/" + transactionId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.NOVITUS_SAVE_TRANSACTION_ID, getToken(), listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Podsumowanie wizyt klienta.
   *
   * @param orderId   Identyfikator zamówienia
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void clientSummary(final String orderId, final AtosServiceResponseListener listener) {
    // The order id is a path segment as given.
    final String url = getAtosServiceUrl() + "/driver/summary/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CLIENT_SUMMARY, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Sprawdzenie dla zamówienia czy istnieje jakaś grupa rabatowa.
   *
   * @param orderId   Identyfikator zamówienia
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getOrderDiscount(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/discount/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_ORDER, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Sprawdzenie dla zamówienia jaka grupa rabatowa przypisana jest do karty.
   *
   * @param orderId   Identyfikator zamówienia
   * @param card      Identyfikator karty
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getOrderDiscountCard(final String orderId, final String card, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/discount/" + orderId + "/card/" + card;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_ORDER_CARD, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Sprawdzenie dla zamówienia jaka grupa rabatowa przypisana jest do podanego numeru telefonu.
   *
   * @param orderId   Identyfikator zamówienia
   * @param phone     Numer telefonu
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getOrderDiscountPhone(final String orderId, final String phone, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/discount/" + orderId + "/phone/" + phone;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_ORDER_PHONE, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Pobranie listy grup rabatowych.
   *
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getDiscounts(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/getdiscounts";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNTS_GET, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Ustawienie grupy rabatowej dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param discount  Identyfikator grupy rabatowej
   * @param comments  Komentarz do grupy rabatowej
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void setDiscount(final String orderId, final String discount, final String comments,
                          final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/setdiscount/" + orderId + "/" + discount;
    // With a non-empty comment this is a POST carrying discountDesc. Without one it is a GET to
    // the same URL. Both use DISCOUNT_SET, so the action id does not show which form was sent.
    if (null != comments && !comments.isEmpty()) {
      final Map<String, String> params = new HashMap<>();

      params.put("discountDesc", comments);

      final AtosPostRequest atosRequest = new AtosPostRequest(url, Action.DISCOUNT_SET, params, getToken(), listener);
      getRequestQueue().add(atosRequest);
    } else {
      final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_SET, getToken(), listener);
      getRequestQueue().add(atosRequest);
    }
  }

  /**
   * Ustawienie grupy rabatowej dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param discount  Identyfikator grupy rabatowej
   * @param cardId    Identyfikator karty
   * @param comments  Komentarz do grupy rabatowej
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void setDiscountCard(final String orderId, final String discount, final String cardId, final String comments,
                          final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/setdiscount/" + orderId + "/" + discount + "/" + cardId;
    // Same GET/POST split as setDiscount, with the card id as an extra path segment after the
    // discount.
    if (null != comments && !comments.isEmpty()) {
      final Map<String, String> params = new HashMap<>();

      params.put("discountDesc", comments);

      final AtosPostRequest atosRequest = new AtosPostRequest(url, Action.DISCOUNT_SET_CARD, params, getToken(), listener);
      getRequestQueue().add(atosRequest);
    } else {
      final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_SET_CARD, getToken(), listener);
      getRequestQueue().add(atosRequest);
    }
  }

  /**
   * Usunięcie rabatu dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void removeDiscount(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/removediscount/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_REMOVE, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Usunięcie rabatu dla innej karty dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param card      Identyfikator karty
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void removeDiscountCard(final String orderId, final String card, final AtosServiceResponseListener listener) {
    // Differs from removeDiscount only by the extra card segment and its own action id.
    final String url = getAtosServiceUrl() + "/driver/removediscount/" + orderId + "/" + card;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_REMOVE_CARD, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zaktualizowanie telefonu klienta dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param phone     Telefon klient
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void orderUpdatePhone(final String orderId, final String phone, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/updatephone/" + orderId + "/phone/" + phone;

    // The action id is DISCOUNT_UPDATE_PHONE although the path is under orders. Both the order id
    // and the phone are path segments.
    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_UPDATE_PHONE, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Sprawdzenie czy inna karta ma przypisany rabat jak dana karta.
   *
   * @param orderId     Identyfikator zamówienia
   * @param card        Identyfikator karty z discount
   * @param listener    Słuchacz odpowiedzi wywołania
   */
  public void checkCardExists(final String orderId, final String card, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/existingcard/" + orderId + "/" + card;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DISCOUNT_CHECK_EXISTING_CARD, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Wysłanie danych przyjazdu do serwisu Atos.
   *
   * @param orderId     Identyfikator zamówienia
   * @param arrival     Dane przyjazdu
   * @param listener    Słuchacz odpowiedzi wywołania
   */
  public void orderArrival(final String orderId, final String arrival, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/arrival/" + orderId;
    final Map<String, String> params = new HashMap<>();

    // The arrival data is one string field in whatever format the caller built.
    params.put("arrival", arrival);

    final AtosPostRequest atosRequest = new AtosPostRequest(url, Action.ORDER_ARRIVAL, params, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca listę samochodów.
   *
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getCars(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/cars";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CARS, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Ustawienie samochodu z listy.
   *
   * @param registration  Nr rejestracyjny samochodu.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void setCurrentCar(final String registration, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/cars/set/" + registration;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CARS_SET, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca bieżące zdjecie kierowcy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverPhotoGet(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/photo/get";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_PHOTO_GET,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca zdjecie kierowcy z zadanego adresu.
   *
   * @param url      Adres pliku zdjęcia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverPhotoGetUrl(final String url, final AtosFileResponseListener listener) {
    // The URL is used exactly as passed, not joined to getAtosServiceUrl, yet the driver token is
    // still handed to the request.
    final AtosGetFileRequest atosRequest = new AtosGetFileRequest(
        url,
        Action.DRIVER_PHOTO_GET_URL,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Ustawia nowe zdjęcie dla kierowcy.
   *
   * @param bitmap   Nowe zdjęcie kierowcy
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverPhotoSet(final Bitmap bitmap, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/photo/set";

    // konwersja bitmapy na tablicę bajtów w formacie JPEG.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Quality is 85 on a 0–100 scale. Compression and encoding run in memory on the calling thread
    // before anything is queued, so a large bitmap costs time and memory here, not on Volley's
    // threads.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
    // Base64 grows the data by a third: a 300 000-byte JPEG becomes 400 000 characters.
    // Base64.DEFAULT also inserts a line break every 76 characters, about 5 300 of them here, so
    // the receiving side has to accept wrapped text.
    final String outEncode = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);

    final Map<String, String> params = new HashMap<>();
    params.put("photo", outEncode);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.DRIVER_PHOTO_SET,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Forsuje obowiązek pobrania nowego zdjęcia.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void driverPhotoForceBreak(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/photo/forcebreak";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DRIVER_PHOTO_FORCEBREAK,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca granice miasta.
   *
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getCityLimits(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/citylimits";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_CITY_LIMITS, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca listę zamówień oczekujących na ustalenie ceny.
   *
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void getWaitingPriceOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/waitingprice";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_WAITING_PRICE_ORDERS, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Sprawdzenie dystansu i trasy pomiędzy punktami.
   *
   * @param addressFrom           Adres wyjazdu
   * @param addressTo             Adres docelowy
   * @param listener              Słuchacz odpowiedzi wywołania
   */
  public void getRoute(final String addressFrom, final String addressTo,
      final AtosServiceResponseListener listener) {
    // These body keys are the same ones updateRoute and createOrderPrice use for the two
    // addresses.
    final String url = getAtosServiceUrl() + "/driver/orders/getroute";

    final Map<String, String> params = new HashMap<>();
    params.put("pickupAddress", addressFrom);
    params.put("destinationAddress", addressTo);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.GET_ROUTE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zaktualizowanie trasy przejazdu dla zamówienia.
   *
   * @param orderId               Identyfikator zamówienia
   * @param addressFrom           Adres wyjazdu
   * @param addressTo             Adres docelowy
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void updateRoute(final String orderId, final String addressFrom, final String addressTo,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/updateroute/" + orderId;

    final Map<String, String> params = new HashMap<>();
    params.put("pickupAddress", addressFrom);
    params.put("destinationAddress", addressTo);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.UPDATE_ROUTE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Uaktualnienie ceny dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param price     Cena zamówienia
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void updatePrice(final String orderId, final double price, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/updateprice/" + orderId;

    final Map<String, String> params = new HashMap<>();
    // Double.toString fixes the text form. 25 becomes "25.0", 12.5 stays "12.5", and values of ten
    // million or more switch to exponent form such as "1.0E7". The decimal separator is always "."
    // whatever the device locale.
    params.put("price", Double.toString(price));

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.UPDATE_PRICE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Akceptacja ceny dla zamówienia.
   *
   * @param orderId   Identyfikator zamówienia
   * @param listener  Słuchacz odpowiedzi wywołania
   */
  public void confirmPrice(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/confirmprice/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CONFIRM_PRICE, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Procedowanie zamówienia ruszającego ze wskazanej zony - świadomego ceny.
   *
   * @param phone               Numer telef.klienta
   * @param addressFrom         Adres odbioru
   * @param lat                 Szer
   * @param lng                 Dlug
   * @param addressTo           Adres docelowy
   * @param dlat                Szer
   * @param dlng                Dlug
   * @param price               Cena zamówienia
   * @param zoneid              ID zony z której wychodzi zamówienie
   * @param distance            Dystans
   * @param distanceComments    Informacja o trasie
   * @param comments            Komenterz do zamówienia
   */
  public void createOrderPrice(final String phone, final String addressFrom,
      final double lat, final double lng,
      final String addressTo, final double dlat, final double dlng,
      final double price, final String zoneid, final double distance,
      final String distanceComments, final String comments,
      final AtosServiceResponseListener listener) {
    // Delegates with a null cashless client and card, so neither key is added to the body.
    createOrderPrice(phone, addressFrom, lat, lng, addressTo, dlat, dlng, price, zoneid, distance,
        distanceComments, comments, null, null, listener);
  }

  /**
   * Procedowanie zamówienia ruszającego ze wskazanej zony - świadomego ceny.
   *
   * @param phone               Numer telef.klienta
   * @param addressFrom         Adres odbioru
   * @param lat                 Szer
   * @param lng                 Dlug
   * @param addressTo           Adres docelowy
   * @param dlat                Szer
   * @param dlng                Dlug
   * @param price               Cena zamówienia
   * @param zoneid              ID zony z której wychodzi zamówienie
   * @param distance            Dystans
   * @param distanceComments    Informacja o trasie
   * @param comments            Komenterz do zamówienia
   * @param cashlessClient      Identyfikator klienta
   * @param cashlessCard        Numer karty przypisanej do klienta
   */
  public void createOrderPrice(final String phone, final String addressFrom,
      final double lat, final double lng,
      final String addressTo, final double dlat, final double dlng,
      final double price, final String zoneid, final double distance,
      final String distanceComments, final String comments,
      final String cashlessClient, final String cashlessCard,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/createprice";

    final Map<String, String> params = new HashMap<>();
    params.put("phone", phone);
    params.put("pickupAddress", addressFrom);
    // Coordinates use Double.toString, so they always use "." and never a locale comma. A value
    // under 0.001 in magnitude switches to exponent form, e.g. 0.0005 is sent as "5.0E-4".
    params.put("pickupAddressLat", Double.toString(lat));
    params.put("pickupAddressLong", Double.toString(lng));
    params.put("destinationAddress", addressTo);
    params.put("destinationAddressLat", Double.toString(dlat));
    params.put("destinationAddressLong", Double.toString(dlng));
    params.put("price", Double.toString(price));
    params.put("zoneGroupId", zoneid);
    params.put("distance", Double.toString(distance));
    params.put("directions", distanceComments);
    params.put("comment", comments);
    // Same client-first rule as createOrder: a card is sent only together with a non-empty client
    // id.
    if (null != cashlessClient && !cashlessClient.isEmpty()) {
      params.put("cashlessClientId", cashlessClient);
      if (null != cashlessCard && !cashlessCard.isEmpty()) {
        params.put("card", cashlessCard);
      }
    }

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CREATE_ORDER_PRICE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }
  /**
   * Update trasy i ceny zamowienia (np zamowienie zaplanowane).
   *
   * @param orderId             ID zamówienia
   * @param phone               Numer telef.klienta
   * @param pickupAddress       Adres odbioru
   * @param lat                 Szer
   * @param lng                 Dlug
   * @param destination         Adres docelowy
   * @param dlat                Szer
   * @param dlng                Dlug
   * @param price               Cena zamówienia
   * @param zoneid              ID zony z której wychodzi zamówienie
   * @param distance            Dystans
   * @param distanceComments    Informacja o trasie
   * @param comments            Komenterz do zamówienia
   */
  public void updateOrderPrice(final String orderId, final String phone, final String pickupAddress,
      final double lat, final double lng,
      final String destination, final double dlat, final double dlng,
      final double price, final String zoneid, final double distance,
      final String distanceComments, final String comments,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/updateorderprice/" + orderId;

    final Map<String, String> params = new HashMap<>();
    // Same body keys as createOrderPrice minus the cashless fields; the order id is taken from the
    // path.
    params.put("phone", phone);
    params.put("pickupAddress", pickupAddress);
    params.put("pickupAddressLat", Double.toString(lat));
    params.put("pickupAddressLong", Double.toString(lng));
    params.put("destinationAddress", destination);
    params.put("destinationAddressLat", Double.toString(dlat));
    params.put("destinationAddressLong", Double.toString(dlng));
    params.put("price", Double.toString(price));
    params.put("zoneGroupId", zoneid);
    params.put("distance", Double.toString(distance));
    params.put("directions", distanceComments);
    params.put("comment", comments);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.UPDATE_ORDER_PRICE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Reverse geocode.
   *
   * @param pickupAddressLat            Szerokość geograficzna
   * @param pickupAddressLong           Długość geograficzna
   * @param listener                    Słuchacz odpowiedzi wywołania
   */
  public void reverseGeocode(final double pickupAddressLat, final double pickupAddressLong,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/geocode/reverse";

    final Map<String, String> params = new HashMap<>();
    params.put("lat", Double.toString(pickupAddressLat));
    // The longitude key is "long", matching getSuggestions, and both values use Double.toString.
    params.put("long", Double.toString(pickupAddressLong));

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.GEOCODE_REVERSE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o adres bazując na place_id.
   *
   * @param placeId  Place id,
   * @param address  Adres.
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void geocode(final String address, final String placeId,
      final AtosServiceResponseListener listener) {
    // Same path and body as the four-argument overload, but always with GEOCODE_FORWARD as the
    // action.
    final String url = getAtosServiceUrl() + "/driver/geocode/forward";

    final Map<String, String> params = new HashMap<>();
    params.put("address", address);
    params.put("place_id", placeId);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.GEOCODE_FORWARD,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o adres bazując na place_id.
   *
   * @param placeId  Place id,
   * @param address  Adres.
   * @param type     Typ odbioru (dest, pickup).
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void geocode(final String address, final String placeId, final String type,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/geocode/forward";

    final Map<String, String> params = new HashMap<>();
    params.put("address", address);
    params.put("place_id", placeId);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        type.equals("pickup") ? Action.GEOCODE_FORWARD_PICKUP : Action.GEOCODE_FORWARD_DEST,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Operator oświadcza gotowość do zakończenia swojej zmiany w dniu dzisiejszym.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void finishingUp(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/finishingup";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.FINISHING_UP, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Pobranie listy punktów do heatmapy.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void heatMap(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/heatmap";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.HEATMAP, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Pobranie listy zamówień przekazanych do puli.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void getForwardedCronOrders(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/forwardedcron";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.GET_FORWARDED_CRON_ORDERS, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Przejęcie zlecenia do realizacji przez kierowcę z puli kamikadze.
   *
   * @param orderId Identyfikator zlecenia
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void claimOrder(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/claim/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.CLAIM_ORDER, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o podpowiedź adresu.
   *
   * @param pattern     Wzorzec wyszukiwany.
   * @param pickupLat   Szerokość geogr.
   * @param pickupLong  Długość geogr.
   * @param listener    Słuchacz odpowiedzi wywołania.
   */
  public void getSuggestions(final String pattern, final double pickupLat, final double pickupLong,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/suggestions";

    final Map<String, String> params = new HashMap<>();
    // The search text goes in the body, so it needs no path escaping. The coordinates use
    // Double.toString.
    params.put("text", pattern);
    params.put("lat", Double.toString(pickupLat));
    params.put("long", Double.toString(pickupLong));

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.SUGGESTIONS,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o profil kierowcy.
   *
   * @param listener         Słuchacz odpowiedzi wywołania
   */
  public void driverProfile(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/profile";

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.DRIVER_PROFILE, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Przełączenie klasy kierowcy.
   *
   * @param driverClass      Klasa kierowcy
   * @param listener         Słuchacz odpowiedzi wywołania
   */
  public void switchDriverClass(final String driverClass, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/class/" + driverClass;

    final AtosGetRequest atosRequest = new AtosGetRequest(url, Action.SWITCH_DRIVER_CLASS, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Aktualizacja adresów zamówienia.
   *
   * @param orderId              ID zamówienia
   * @param pickupAddress        Adres odb.
   * @param destination          Adres docelowy
   * @param comment              Komentarz
   * @param listener             Słuchacz odpowiedzi wywołania
   */
  public void editOrderAddress(final String orderId, final String pickupAddress, final String destination,
      final String comment, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/editaddress/" + orderId;

    final Map<String, String> params = new HashMap<>();
    params.put("pickupAddress", pickupAddress);
    params.put("destinationAddress", destination);
    // All three fields are put even when null.
    params.put("comment", comment);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.EDIT_ORDER_ADDRESS,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zdalne logowanie do ATOSA.
   *
   * @param logContent          Treść rejestru.
   * @param listener            Słuchacz odpowiedzi wywołania
   */
  public void remoteLog(final String logContent, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/remotelog";

    final Map<String, String> params = new HashMap<>();
    // The whole log text is one body field with no size limit applied here.
    params.put("logContent", logContent);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.REMOTE_LOG,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wysyłka wiadomości.
   *
   * @param target            Adresat.
   * @param content           Treść wiadomości.
   * @param listener          Słuchacz odpowiedzi wywołania
   */
  public void sendMessage(final String target, final String content, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/message/send";

    final Map<String, String> params = new HashMap<>();
    // Target and content are put even when null.
    params.put("target", target);
    params.put("content", content);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.MESSAGE_SEND,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wysyłka paragonu na zadany adres.
   *
   * @param orderId           Identyfikator zamówienia.
   * @param target            Adresat.
   * @param mode              Typ wysyłki.
   * @param listener          Słuchacz odpowiedzi wywołania
   */
  public void sendReceipt(final String orderId, final String target, final String mode, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/sendreceipt/" + orderId;

    final Map<String, String> params = new HashMap<>();
    params.put("target", target);
    params.put("mode", mode);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.RECEIPT_SEND,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }


  /**
   * Potwierdzenie urządzenia kierowcy.
   *
   * @param phone               numer telefonu
   * @param confirmCode         kod potwierdzenia
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void confirmDevice(final String phone, final String confirmCode, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/device/confirm";

    final Map<String, String> params = new HashMap<>();
    params.put("phone", phone);
    params.put("confirmCode", confirmCode);

    // Built with a null token, like driverLogin, so it works before any session exists.
    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CONFIRM_DEVICE,
        params,
        null,
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Sprawdzenie dostępności paragonu zamówienia.
   *
   * @param orderId             Identyfikator zamówienia.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void receiptAvailable(final String orderId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/receiptavailable/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.RECEIPT_AVAILABLE,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Pobranie listy zdefiniowanych stref destzone.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void destZoneGet(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/destzone/getzones";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DESTZONE_GET,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Ustawienie strefy docelowej.
   *
   * @param zone Identyfikator strefy
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void destZoneSet(final String zone, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/destzone/setzone/" + zone;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DESTZONE_SET,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wyłączenie strefy docelowej.
   *
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void destZoneClear(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/destzone/clear";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.DESTZONE_CLEAR,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Kopiowanie zamówienia.
   *
   * @param order           Identyfikator zamówienia.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void copyOrder(final String order, final AtosServiceResponseListener listener) {
    // A GET to the same path that copyOrderPlan posts to; only the method and action id differ.
    final String url = getAtosServiceUrl() + "/driver/orders/copy/" + order;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.COPY_ORDER,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Kopiowanie zamówienia jako zamówienia przyszłego.
   *
   * @param order           Identyfikator zamówienia.
   * @param plannedTime      Zaplanowany Czas.
   * @param notifyTime       Czas powiadomienia.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void copyOrderPlan(final String order, final String plannedTime, final String notifyTime, final AtosServiceResponseListener listener) {
    // Same path as copyOrder, but sent as a POST carrying the two times, with COPY_ORDER_PLAN as
    // the action.
    final String url = getAtosServiceUrl() + "/driver/orders/copy/" + order;

    final Map<String, String> params = new HashMap<>();

    params.put("plannedTime", plannedTime);
    params.put("notifyTime", notifyTime);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.COPY_ORDER_PLAN,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Pobranie paragonu zamówienia.
   *
   * @param order           Identyfikator zamówienia.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void orderReceiptDownload(final String order, final AtosFileResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/orders/downloadreceipt/" + order;

    final AtosGetFileRequest atosRequest = new AtosGetFileRequest(
        url,
        Action.ORDER_RECEIPT_DOWNLOAD,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wyszukanie ostatnich adresów klienta po podanych cyfrach z numeru telefonu.
   *
   * @param phone           Czesc numeru telefonu.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void getClientRecentAddresses(final String phone, final AtosServiceResponseListener listener) {
    // The partial phone number is a path segment used as given, with no padding or trimming.
    final String url = getAtosServiceUrl() + "/driver/lastaddresses/" + phone;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.CLIENT_RECENT_ADDRESSES,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   *  Zapytanie o podpowiedz adresu.
   *
   * @param pattern               Wzorzec wyszukiwany.
   * @param pickupLat             szer.
   * @param pickupLong            dług.
   * @param mode                  Rola adresu.
   * @param client                Identyfikator klienta.
   * @param phone                 Nr telefonu.
   * @param listener              Słuchacz odpowiedzi wywołania
   */
  public void getSuggestionsWithRecent(final String pattern, final double pickupLat, final double pickupLong,
                                       final String mode, final String client, final String phone,
                                       final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/recentsuggestions";

    final Map<String, String> params = new HashMap<>();
    params.put("text", pattern);
    params.put("lat", Double.toString(pickupLat));
    params.put("long", Double.toString(pickupLong));
    // mode must not be null. Only "dest" is passed through; every other value is sent as "pickup".
    params.put("mode", mode.equals("dest") ? "dest" : "pickup");
    params.put("client", client);
    params.put("phone", phone);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.SUGGESTIONS_WITH_RECENT,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wyszukanie identyfikatora klienta do nowego zamowienia cashless.
   *
   * @param phone         Numer telefonu.
   * @param card          Numer karty.
   * @param orderId       Identyfikator zamowienia.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void cashlessCandidates(final String phone, final String card, final String orderId,
                                 final AtosServiceResponseListener listener) {
    final Uri.Builder ub = Uri.parse(getAtosServiceUrl() + "/driver/cashless/candidates").buildUpon();
    // The card wins over the phone: when both are given, only the card is sent. The order id is
    // independent and is added whenever it is non-empty. Uri.Builder encodes every value.
    if (null != card && !card.isEmpty()) {
      ub.appendQueryParameter("card", card);
    } else if (null != phone && !phone.isEmpty()) {
      ub.appendQueryParameter("phone", phone);
    }

    if (null != orderId && !orderId.isEmpty()) {
      ub.appendQueryParameter("order", orderId);
    }

    final AtosGetRequest atosRequest = new AtosGetRequest(
        ub.build().toString(), Action.CASHLESS_CANDIDATES, getToken(), listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Przypisywanie klienta do zlecenia.
   *
   * @param orderId       Identyfikator zamowienia.
   * @param clientId      Identyfikator klienta.
   * @param phone         Telefon.
   * @param card          Kod karty.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void cashlessAssign(final String orderId, final String clientId,
      final String phone, final String card, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/cashless/assign/" + orderId;

    final Map<String, String> params = new HashMap<>();
    params.put("clientId", clientId);
    // Same precedence as cashlessCandidates: the card if present, else the phone, never both.
    // clientId is always put, even when null.
    if (null != card && !card.isEmpty()) {
      params.put("card", card);
    } else if (null != phone && !phone.isEmpty()) {
      params.put("phone", phone);
    }

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CASHLESS_ASSIGN,
        params,
        getToken(),
        listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapłata za zlecenie cashless.
   *
   * @param orderId       Identyfikator zamowienia.
   * @param paymentType   Rodzaj platnosci.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void cashlessRelease(final String orderId, final String paymentType,
      final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/cashless/release/" + orderId;

    final Map<String, String> params = new HashMap<>();
    // With no payment type the POST body map is empty.
    if (null != paymentType && !paymentType.isEmpty()) {
      params.put("paymentType", paymentType);
    }

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CASHLESS_RELEASE,
        params,
        getToken(),
        listener);
    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca liste wszystkich rozliczeń kierowcy.
   *
   * @param month Miesiac.
   * @param listener Słuchacz odpowiedzi wywołania
   */
  public void settlements(final String month, final AtosServiceResponseListener listener) {
    final Uri.Builder ub = Uri.parse(getAtosServiceUrl() + "/driver/settlements").buildUpon();
    // month is optional. When null or empty the parameter is left out instead of being sent blank.
    if (null != month && !month.isEmpty()) {
      ub.appendQueryParameter("month", month);
    }
    final AtosGetRequest atosRequest = new AtosGetRequest(
        ub.build().toString(),
        Action.SETTLEMENTS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca pdf noty.
   *
   * @param settlementId  Identyfikator rozliczenia.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void settlementNotePdf(final String settlementId, final AtosFileResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/settlements/" + settlementId + "/note";

    // PDF replies use AtosGetPdfRequest with a file listener; the settlement id sits between two
    // fixed segments.
    final AtosGetPdfRequest atosRequest = new AtosGetPdfRequest(
        url,
        Action.SETTLEMENT_NOTE,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Lista faktur kierowcy.
   * @param month Miesiąc
   */
  public void invoices(final String month, final AtosServiceResponseListener listener) {
    final Uri.Builder ub = Uri.parse(getAtosServiceUrl() + "/driver/invoices").buildUpon();
    // Same optional month handling as settlements.
    if (null != month && !month.isEmpty()) {
      ub.appendQueryParameter("month", month);
    }
    final AtosGetRequest atosRequest = new AtosGetRequest(
        ub.build().toString(),
        Action.INVOICES,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zwraca pdf faktury.
   * @param invoiceId Identyfikator faktury
   */
  public void invoicePdf(final String invoiceId, final AtosFileResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/invoices/" + invoiceId + "/pdf";

    // Same request type as settlementNotePdf; the invoice id sits between two fixed segments.
    final AtosGetPdfRequest atosRequest = new AtosGetPdfRequest(
        url,
        Action.INVOICE_PDF,
        getToken(),
        listener);

    getRequestQueue().add(atosRequest);
  }

  /**
   * Status KSeF.
   */
  public void ksefStatus(final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/ksef/status";

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.KSEF_STATUS,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Zapytanie o listę notatek do klienta.
   *
   * @param orderId       Identyfikator zamówienia
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void clientNotesList(final String orderId, final AtosServiceResponseListener listener) {
    // Same URL as clientNotesAdd: a GET lists notes, a POST adds one.
    final String url = getAtosServiceUrl() + "/driver/clientnotes/order/" + orderId;

    final AtosGetRequest atosRequest = new AtosGetRequest(
        url,
        Action.CLIENT_NOTES_LIST,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Dopisanie nowej notatki do klienta z poziomu zamówienia.
   *
   * @param orderId       Identyfikator zamówienia
   * @param content       Treść notatki.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void clientNotesAdd(final String orderId, final String content, final AtosServiceResponseListener listener) {
    // Same URL as clientNotesList; the POST body with "content" makes this an addition.
    final String url = getAtosServiceUrl() + "/driver/clientnotes/order/" + orderId;

    final Map<String, String> params = new HashMap<>();
    params.put("content", content);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CLIENT_NOTES_ADD,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Aktualizacja informacji o notatce klienta.
   *
   * @param noteId        Identyfikator notatki do klienta.
   * @param content       Treść notatki.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void clientNotesUpdate(final String noteId, final String content, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/clientnotes/update/" + noteId;

    final Map<String, String> params = new HashMap<>();
    params.put("content", content);

    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CLIENT_NOTES_UPDATE,
        params,
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Usunięcie informacji o notatce klienta.
   *
   * @param noteId        Identyfikator notatki do klienta.
   * @param listener      Słuchacz odpowiedzi wywołania
   */
  public void clientNotesDelete(final String noteId, final AtosServiceResponseListener listener) {
    final String url = getAtosServiceUrl() + "/driver/clientnotes/delete/" + noteId;

    // A POST with an empty body; the id in the path is the only input.
    final AtosPostRequest atosRequest = new AtosPostRequest(
        url,
        Action.CLIENT_NOTES_DELETE,
        new HashMap<>(),
        getToken(),
        listener
    );

    getRequestQueue().add(atosRequest);
  }

  /**
   * Wartości błędów usługi.
   */
  public interface Error {
    /**
     * 0 - Usługa obecnie niedostępna.
     */
    int SERVICE_UNAVAILABLE = 0;
    /**
     * 1 - Błąd usługi.
     */
    int SERVICE_ERROR = 1;
    /**
     * 2 - Błąd aplikacji.
     */
    int APPLICATION_ERROR = 2;
    /**
     * 3 - Błąd autoryzacji.
     */
    int INVALID_AUTH = 3;
  }

  /**
   * Lista identyfikatorów akcji.
   */
  public interface Action {
    /**
     * 0 - driver/login.
     */
    int DRIVER_LOGIN = 0;
    /**
     * 1 - driver/position/update/latitude/longitude.
     */
    int DRIVER_POSITION_UPDATE = 1;
    /**
     * 2 - driver/position/get/allothers.
     */
    int DRIVER_POSITION_GET_OTHERS = 2;
    /**
     * 3 - driver/logout.
     */
    int DRIVER_LOGOUT = 3;
    /**
     * 4 - driver/zones/get.
     */
    int GET_ZONES = 4;
    /**
     * 6 - driver/break.
     */
    int DRIVER_BREAK = 6;
    /**
     * 7 - driver/queue/get.
     */
    int GET_QUEUE = 7;
    /**
     * 8 - driver/zones/go/zoneid.
     */
    int DRIVER_GO_TO_ZONE = 8;
    /**
     * 9 - driver/orders/open.
     */
    int GET_OPEN_ORDERS = 9;
    /**
     * 10 - driver/orders/forward/{orderId}/zone/{zoneId}.
     */
    int ORDER_FORWARD_TO_ZONE = 10;
    /**
     * 11 - driver/orders/complete/orderId.
     */
    int ORDER_CLOSE_COMPLETE = 11;
    /**
     * 12 - driver/orders/cancel/orderId.
     */
    int ORDER_CLOSE_CANCEL = 12;
    /**
     * 13 - driver/orders/pickup/orderId.
     */
    int ORDER_PICKUP = 13;
    /**
     * 14 - driver/status.
     */
    int DRIVER_STATUS = 14;
    /**
     * 15 - driver/orders/recording/orderId.
     */
    int ORDER_RECORDING = 15;
    /**
     * 16 - driver/priority.
     */
    int DRIVER_PRIORITY = 16;
    /**
     * 17 - driver/orders/all/dateFrom/dateTo.
     */
    int GET_ALL_ORDERS = 17;
    /**
     * 18 - driver/orders/call/orderId.
     */
    int CALL_CUSTOMER = 18;
    /**
     * 19 - driver/orders/plan/{phone}/at/{plannedTime} [POST] notifyTime, plannedZone, street, number, city, tags.
     */
    int PLAN_ORDER = 19;
    /**
     * 20 - driver/tags/get.
     */
    int GET_TAGS = 20;
    /**
     * 21 - driver/orders/planned.
     */
    int GET_PLANNED_ORDERS = 21;
    /**
     * 22 - driver/orders/create/{phone}.
     */
    int ORDER_CREATE = 22;
    /**
     * 23 - driver/message/get/unread.
     */
    int MESSAGE_UNREAD = 23;
    /**
     * 24 - driver/message/get/received.
     */
    int MESSAGE_RECEIVED = 24;
    /**
     * 25 - driver/message/get/sent.
     */
    int MESSAGE_SENT = 25;
    /**
     * 26 - driver/message/confirm/{messageId}.
     */
    int MESSAGE_CONFIRM = 26;
    /**
     * 27 - driver/orders/get/id.
     */
    int GET_ORDER = 27;
    /**
     * 28 - driver/orders/waiting.
     */
    int GET_WAITING_ORDERS = 28;
    /**
     * 29 - driver/orders/expire/id.
     */
    int ORDER_EXPIRE = 29;
    /**
     * 30 - driver/orders/confirm/id.
     */
    int ORDER_CONFIRM = 30;
    /**
     * 31 - driver/break/outcity.
     */
    int DRIVER_BREAK_OUT_CITY = 31;
    /**
     * 32 - driver/orders/cancel/id/blacklist/[1|0].
     */
    int ORDER_CLOSE_CANCEL_BLACKLIST = 32;
    int ORDER_CLOSE_CANCEL_BLACKLIST_ME = 33;
    /**
     * 34 - driver/orders/complete/id/blacklist/[1|0].
     */
    int ORDER_CLOSE_COMPLETE_BLACKLIST = 34;
    int ORDER_CLOSE_COMPLETE_BLACKLIST_ME = 35;
    /**
     * 36 - driver/orders/forwardasterisk/id/zone/zoneId [POST] tags[],replaceTags[0|1].
     */
    int ORDER_FORWARD_TO_ZONE_ASTERISK = 36;
    /**
     * 37 - driver/calendar/url.
     */
    int CALENDAR_URL = 37;
    /**
     * 38 - driver/orders/forwarded/from.
     */
    int GET_FORWARDED_FROM_ORDERS = 38;
    /**
     * 39 - driver/orders/allopen.
     */
    int GET_ALL_OPEN_ORDERS = 39;
    /**
     * 40 - driver/orders/forwarded/to.
     */
    int GET_FORWARDED_TO_ORDERS = 40;
    /**
     * 41 - driver/orders/validforward.
     */
    int VALIDATE_FORWARD = 41;
    /**
     * 42 - driver/orders/updateaddress/id.
     */
    int UPDATE_ORDER_ADDRESS = 42;
    /**
     * 43 - driver/outsidequeue/get.
     */
    int GET_OUTSIDE_QUEUE = 43;
    /**
     * 44 - driver/service/status.
     */
    int GET_SERVICE_STATUS = 44;
    /**
     * 45 - driver/break/taxistop.
     */
    int DRIVER_BREAK_TAXI_STOP = 45;
    /**
     * 46 - driver/orders/getplanned/id.
     */
    int GET_PLANNED_ORDER = 46;
    /**
     * 47 - driver/orders/edit/orderId.
     */
    int EDIT_PLANNED = 47;
    /**
     * 48 - driver/orders/cancelplanned/orderId.
     */
    int CANCEL_PLANNED = 48;
    /**
     * 49 - driver/orders/reveal/orderId.
     */
    int REVEAL_CALLERID = 49;
    /**
     * 50 - driver/orders/completeparagon/id.
     */
    int ORDER_CLOSE_COMPLETE_PARAGON = 50;
    /**
     * 51 - driver/alarm/enable.
     */
    int ALARM_ENABLE = 51;
    /**
     * 52 - driver/alarm/disable.
     */
    int ALARM_DISABLE = 52;
    /**
     * 53 - driver/novitus/id/savetransactionid/txId.
     */
    int NOVITUS_SAVE_TRANSACTION_ID = 53;
    /**
     * 54 - driver/fullstatus.
     */
    int DRIVER_FULL_STATUS = 54;
    /**
     * 55 - driver/summary.
     */
    int CLIENT_SUMMARY = 55;
    /**
     * 56 - driver/discount.
     */
    int DISCOUNT_ORDER = 56;
    /**
     * 57 - driver/getdiscounts.
     */
    int DISCOUNTS_GET = 57;
    /**
     * 58 - driver/setdiscount.
     */
    int DISCOUNT_SET = 58;
    /**
     * 59 - driver/setdiscount.
     */
    int DISCOUNT_SET_CARD = 59;
    /**
     * 60 - driver/removediscount.
     */
    int DISCOUNT_REMOVE = 60;
    /**
     * 61 - driver/removediscount.
     */
    int DISCOUNT_REMOVE_CARD = 61;
    /**
     * 62-discount/{orderId}/card/{cardId}.
     */
    int DISCOUNT_ORDER_CARD = 62;
    /**
     * 63-discount/{orderId}/phone/{phone}.
     */
    int DISCOUNT_ORDER_PHONE = 63;
    /**
     * 64-orders/updatephone/{orderId}/phone/{phone}.
     */
    int DISCOUNT_UPDATE_PHONE = 64;
    /**
     * 65-existingcard/{orderId}/{cardID}.
     */
    int DISCOUNT_CHECK_EXISTING_CARD = 65;
    /**
     * 66-driver/orders/onmyway/id.
     */
    int ORDER_ONMYWAY = 66;
    /**
     * 68-driver/orders/arrival/orderId.
     */
    int ORDER_ARRIVAL = 68;
    /**
     * 69-driver/cars
     */
    int CARS = 69;
    /**
     * 70-driver/cars/set/{registration}
     */
    int CARS_SET = 70;
    /**
     * 71-driver/photo/get
     */
    int DRIVER_PHOTO_GET = 71;
    /**
     * 72-driver/photo/set/
     */
    int DRIVER_PHOTO_SET = 72;
    /**
     * 73-pobranie zdjęcia kierowcy z zadanego adresu
     */
    int DRIVER_PHOTO_GET_URL = 73;
    /**
     * 74-driver/photo/forcebreak/
     */
    int DRIVER_PHOTO_FORCEBREAK = 74;
    /**
     * 75-driver/citylimits/
     */
    int GET_CITY_LIMITS = 75;
    /**
     * 76-driver/orders/waitingprice
     */
    int GET_WAITING_PRICE_ORDERS = 76;
    /**
     * 77-driver/orders/updateroute
     */
    int UPDATE_ROUTE = 77;
    /**
     * 78-driver/orders/updateprice
     */
    int UPDATE_PRICE = 78;
    /**
     * 79-driver/orders/confirmprice
     */
    int CONFIRM_PRICE = 79;
    /**
     * 80-driver/orders/getroute
     */
    int GET_ROUTE = 80;
    /**
     * 81-driver/orders/createprice
     */
    int CREATE_ORDER_PRICE = 81;
    /**
     * 82-driver/geocode/reverse
     */
    int GEOCODE_REVERSE = 82;
    /**
     * 83-driver/orders/simpleforwardasterisk/id
     */
    int ORDER_FORWARD_SIMPLE_ASTERISK = 83;
    /**
     * 84-driver/orders/recordings/
     */
    int ORDER_RECORDINGS = 84;
    /**
     * 85-driver/orders/getrecording/
     */
    int ORDER_GET_RECORDING = 85;
    /**
     * 86-driver/finishingup
     */
    int FINISHING_UP = 86;
    /**
     * 87-driver/heatmap
     */
    int HEATMAP = 87;
    /**
     * 88-driver/orders/forwardcron/id
     */
    int ORDER_FORWARD_CRON = 88;
    /**
     * 89-claim/id
     */
    int CLAIM_ORDER = 89;
    /**
     * 90-orders/forwardedcron
     */
    int GET_FORWARDED_CRON_ORDERS = 90;
    /**
     * 91-driver/orders/forwardcron/id
     */
    int ORDER_FORWARD_CRON_ZONE = 91;
    /**
     * 92-driver/suggestions
     */
    int SUGGESTIONS = 92;
    /**
     * 93-driver/orders/updateorderprice/id
     */
    int UPDATE_ORDER_PRICE = 93;
    /**
     * 94-driver/profile
     */
    int DRIVER_PROFILE = 94;
    /**
     * 95-driver/break/switchoutcity/status[0|1]
     */
    int DRIVER_BREAK_SWITCH_OUT_CITY = 95;
    /**
     * 96-driver/class/{class} - przełączenie kierowcy.
     */
    int SWITCH_DRIVER_CLASS = 96;
    /**
     * 97-driver/orders/editaddress/uuid
     */
    int EDIT_ORDER_ADDRESS = 97;
    /**
     * 98-driver/remotelog
     */
    int REMOTE_LOG = 98;
    /**
     * 99-driver/message/send
     */
    int MESSAGE_SEND = 99;
    /**
     * 100-driver/orders/sendreceipt
     */
    int RECEIPT_SEND = 100;
    /**
     * 101-driver/orders/receiptavailable/id.
     */
    int RECEIPT_AVAILABLE = 101;
    /**
     * 102-driver/orders/copy/id.
     */
    int COPY_ORDER = 102;
    /**
     * 103-driver/orders/copy/id.
     */
    int COPY_ORDER_PLAN = 103;
    /**
     * 104-driver/orders/downloadreceipt/id.
     */
    int ORDER_RECEIPT_DOWNLOAD = 104;
    /**
     * 105-driver/lastaddresses/{phone}
     */
    int CLIENT_RECENT_ADDRESSES = 105;
    /**
     * 106-driver/recentsuggestions
     */
    int SUGGESTIONS_WITH_RECENT = 106;
    /**
     * 107-driver/geocode/forward
     */
    int GEOCODE_FORWARD = 107;
    /**
     *  108-driver/geocode/forward (pickup)
     */
    int GEOCODE_FORWARD_PICKUP = 108;
    /**
     *  109-driver/geocode/forward (dest)
     */
    int GEOCODE_FORWARD_DEST = 109;
    /**
     *  110-driver/device/confirm
     */
    int CONFIRM_DEVICE = 110;
    /**
     *  111-driver/destzone/getzones
     */
    int DESTZONE_GET = 111;

    /**
     *  112-driver/destzone/clear
     */
    int DESTZONE_CLEAR = 112;

    /**
     *  113-driver/destzone/setzone/{id}
     */
    int DESTZONE_SET = 113;

    /**
     *  114-cashless/candidates
     */
    int CASHLESS_CANDIDATES = 114;

    /**
     *  115-cashless/assign/orderid
     */
    int CASHLESS_ASSIGN = 115;

    /**
     *  116-cashless/release/orderid
     */
    int CASHLESS_RELEASE = 116;

    /**
     *  117-settlements
     */
    int SETTLEMENTS = 117;

    /**
     *  118-settlements/id/note
     */
    int SETTLEMENT_NOTE = 118;

    /**
     *  119-invoices
     */
    int INVOICES = 119;

    /**
     *  120-invoices/id/pdf
     */
    int INVOICE_PDF = 120;

    /**
     * Ids 121 to 125 continue the sequence after INVOICE_PDF. Some requests share a path: the
     * client-notes list and add pair, the copy pair, and the forwardcron pair. For those, the
     * action id and the method are what tell them apart.
     */
    int KSEF_STATUS = 121;

    int CLIENT_NOTES_LIST = 122;

    int CLIENT_NOTES_ADD = 123;

    int CLIENT_NOTES_UPDATE = 124;

    int CLIENT_NOTES_DELETE = 125;

    /**
     * Sprawdzenie serwera backup.
     */
    int BACKUPAPI_CHECK = -1;
  }
}
