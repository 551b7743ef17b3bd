/*
 * Keeps the app's shared runtime state in static fields and wraps Android SharedPreferences for
 * everything that must survive a restart: the running fare of the current order, driver and
 * dispatcher options, radio-module identifiers, price-list values and meter behaviour. Values live
 * in two stores. Integer, long, boolean and double values, plus the id and radio strings, go to a
 * private file named by the R.string.atos_preferences resource. Other strings, floats and the
 * meter and view switches go to the default preference store, so each key must always be read and
 * written through the same store. ResetDistance, getCurrentOrderCost and
 * getCurrentOrderStartedSteps combine the per-order values into the meter reading.
 */
package pl.dramelix.atos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pl.dramelix.atos.dto.ZoneDTO;
import pl.dramelix.atos.utils.PriceCalculator;
import pl.dramelix.atos.utils.SHAUtils;

/**
 * Every member is static, so all callers share one copy of the in-memory fields for the life of
 * the process; each persisted value needs a Context so the helpers can open the preference store.
 */
public class AtosState {

    /**
     * Log tag used by getHolidays when it reports parse errors and how many holidays it loaded.
     */
    private final static String TAG = "ATOS/AtosState";
    /**
     * Held only in memory, so it starts false again whenever the process restarts.
     */
    public static boolean enableDebug;

    /**
     * In-memory timestamps that start as null; ResetDistance refreshes locationLastSuccess only
     * when it has already been set, and never touches locationLastFail.
     */
    public static Date locationLastFail;
    public static Date locationLastSuccess;

    /** Data do monitorowania co jakiś czas działania aplikacji/GPSa - nie uzupełniane przy błędzie GPS   */
    public static Date locationLastUpdate;

    /** Ostatnia pozycja - cache */
    public static Double lastLocationLat = 51.75;
    /**
     * Paired with the latitude above; the cache pair and the last-valid pair below start at the
     * same coordinates, so before any update both pairs are equal.
     */
    public static Double lastLocationLong = 19.46667;

    /**
     * Kept apart from the cache pair so one pair can change while the other keeps its old
     * coordinates.
     */
    public static Double lastValidLocationLat = 51.75;
    public static Double lastValidLocationLong = 19.46667;

    /**
     * Strefa w której znajduje się pozycja kierowcy - wskazanie najlepszego matcha lub pomocnicze przy priorytetach
     */
    public static ZoneDTO currentZone;



    /**
     * Czy aktualnie trwa przerwa
     */
    public static boolean onBreak;

    /**
     * Czy aktualnie trwa kursowanie z POZA MIASTA
     */
    public static boolean onBreakOutCity;

    /**
     * Czy aktualnie trwa przerwa na postoju
     */
    public static boolean onBreakTaxiStop;

    /**
     * Czy aktualnie trwa kończenie dnia (zaraz dojeżdżam do domu, itp)
     */
    public static boolean finishingUp;

    /**
     * Liczba aktualnie trwających zleceń.
     */
    public static int currentOrderCount = 0;

    /**
     * Liczba zleceń wymagających uwag
     */
    public static int currentOrdersWithNotesCount = 0;

    /**
     * Wyciszenie komunikatów dźwiękowych
     */
    public static boolean muted = false;

    /**
     * Zamknięcie aplikacji - wyłączenie aktywności (zamknięcie mainActivity spowode z 'Zakończ dyżur',
     * które ma przełączać od razu do Login)
     */
    public static boolean quitApp = false;

    /**
     * Ilość odłączeń nadajnika w ciągu sesji - liczba kilknięć w przycisk 'zgubione połączenie'
     */
    public static int cbResetCount = 0;
    /**
     * In-memory flag that starts false and is not persisted, unlike cbEnabled in the named
     * preference file.
     */
    public static boolean cbAutoResetting = false;

    /**
     * Lista dni wolnych
     */
    private static ArrayList<String> holidays = new ArrayList<>();

    /**
     * Lista geokoordynatów dla wszystki aktualnych zleceń (od klienta do docelowego adresu zleceń otwartych - alarm) UI
     */
    public static final List<LatLng> currentOrderPoints = new ArrayList<>();


    // statystyki aktualizacji lokalizacji
    public static int locationUpdates = 0;
    /**
     * Success and failure counts are kept apart from the total in locationUpdates; all three start
     * at zero and are held only in memory.
     */
    public static int locationUpdatesSuccess = 0;
    public static int locationUpdatesFail = 0;


    /**
     * Stored as a boolean in the named file and read as false until it is first written.
     */
    public static boolean getWasCounterInitialized(Context context) { return getPreference(context, "wasCounterInitialized"); }
    public static void setWasCounterInitialized(Context context, boolean value) { setPreference(context, "wasCounterInitialized", value); }

    /**
     * Doubles are kept as raw long bits, so a key never written reads back as 0.0 rather than
     * null.
     */
    public static Double getCurrentOrderInitialCost(Context context) { return getDoublePreference(context, "currentOrderInitialCost"); }
    public static void setCurrentOrderInitialCost(Context context, Double value) { setDoublePreference(context, "currentOrderInitialCost", value); }

    public static Double getCurrentOrderDistance(Context context) { return getDoublePreference(context, "currentOrderDistance"); }
    /**
     * The distance set here is in kilometres and feeds getCurrentOrderStartedSteps: 2.3456 km
     * becomes 2345.6 m, rounds to 2346, divided by 1000 metres per step gives 2.346, and the
     * ceiling returns 3 started steps; exactly 0 km gives 0 steps.
     */
    public static void setCurrentOrderDistance(Context context, Double value) { setDoublePreference(context, "currentOrderDistance", value); }

    /*
    1) pobranie wartości 'currentOrderDistance' ( = aktualny dystans przebyty w tym zleceniu, w km)
    2) mnożenie przez 1000 (celem przejścia z km do m) i zaokrąglenie do pełnych metrów
    3) dzielenie przez liczbę metrów na krok
    4) Math.ceil na wyniku i zwrócenie jako wynik
     */
    public static int getCurrentOrderStartedSteps(final Context context) { return (int) Math.ceil((double) Math.round(getCurrentOrderDistance(context)*1000)/getMeterPerStep(context)); }

    /**
     * A zero or negative count is stored as 1, so at least one step is always charged up front;
     * for example, -3 stores 1.
     */
    public static void setInitialChargeSteps(final Context context, int val) {
        if (val<=0) setIntPreference(context, "initialChargeSteps", 1);
        else setIntPreference(context, "initialChargeSteps", val);
    }
    /**
     * Reads 1 when the key is absent and repeats the clamp, so a non-positive value that reached
     * the store some other way still comes back as 1.
     */
    public static int getInitialChargeSteps(final Context context) {
        int val = getIntPreference(context, "initialChargeSteps", 1);
        return val <= 0 ? 1 : val;
    }

    /**
     * A zero or negative length is replaced by 1000, which keeps the divisor in
     * getCurrentOrderStartedSteps from ever being zero.
     */
    public static void setMeterPerStep(final Context context, int val) {
        if (val<=0) setIntPreference(context, "metersPerStep", 1000);
        else setIntPreference(context, "metersPerStep", val);
    }
    /**
     * Same fallback on read: absent, zero or negative all return 1000 metres per step.
     */
    public static int getMeterPerStep(final Context context) {
        int val = getIntPreference(context, "metersPerStep", 1000);
        return val <= 0 ? 1000 : val;
    }

    /**
     * The step counter is stored under the key "currentOrderDistanceKm", so anything reading that
     * key directly gets a step count, not kilometres; it reads 0 when unset.
     */
    public static int getCurrentOrderDistanceSteps(Context context) { return getIntPreference(context, "currentOrderDistanceKm"); }
    public static void setCurrentOrderDistanceSteps(Context context, int value) { setIntPreference(context, "currentOrderDistanceKm", value); }

    /**
     * Distance part of the fare, one of the three addends summed by getCurrentOrderCost.
     */
    public static Double getCurrentOrderDistanceCost(Context context) { return getDoublePreference(context, "currentOrderDistanceCost"); }
    public static void setCurrentOrderDistanceCost(Context context, Double value) { setDoublePreference(context, "currentOrderDistanceCost", value); }

    /**
     * Stop time is a plain long that reads 0 when never written; ResetDistance sets it back to 0
     * for each new order.
     */
    public static long getCurrentOrderStopTime(Context context) { return getLongPreference(context, "currentOrderStopTime"); }
    public static void setCurrentOrderStopTime(Context context, long value) { setLongPreference(context, "currentOrderStopTime", value); }

    /**
     * The period count is stored under the key "currentOrderStopTimeMinutes" and reads 0 when
     * unset.
     */
    public static int getCurrentOrderStopTimePeriods(Context context) { return getIntPreference(context, "currentOrderStopTimeMinutes"); }
    public static void setCurrentOrderStopTimePeriods(Context context, int value) { setIntPreference(context, "currentOrderStopTimeMinutes", value); }

    /**
     * Waiting part of the fare, the second addend in getCurrentOrderCost after the initial cost.
     */
    public static Double getCurrentOrderStopTimeCost(Context context) { return getDoublePreference(context, "currentOrderStopTimeCost"); }
    public static void setCurrentOrderStopTimeCost(Context context, Double value) { setDoublePreference(context, "currentOrderStopTimeCost", value); }

    /**
     * Per-order outside-city flag; it reads false when unset and is cleared by ResetDistance.
     */
    public static boolean getCurrentOrderOutsideCity(Context context) { return getPreference(context, "currentOrderOutsideCity"); }
    public static void setCurrentOrderOutsideCity(Context context, boolean value) { setPreference(context, "currentOrderOutsideCity", value); }

    /**
     * ResetDistance may set this back to true when meterAutoStartOnReset allows it.
     */
    public static void setDistanceMeterEnabled(Context context, boolean value) { setPreference(context, "distanceMeterEnabled", value); }
    public static boolean getDistanceMeterEnabled(Context context) { return getPreference(context, "distanceMeterEnabled", true); } // ON BY DEFAULT

    /**
     * Unlike the distance-meter accessors above, these setters take the value first and the
     * Context second; the same order is used by most setters further down.
     */
    public static void setFinishingUpEnabled(boolean value, Context context) { setPreference(context, "finishingUpEnabled", value); }
    public static boolean getFinishingUpEnabled(Context context) { return getPreference(context, "finishingUpEnabled", false); }

    /**
     * Stored in the named file and read as false until first set.
     */
    public static void setAutoOutCityEnabled(boolean value, Context context) { setPreference(context, "autoOutCityEnabled", value); }
    public static boolean getAutoOutCityEnabled(Context context) { return getPreference(context, "autoOutCityEnabled", false); }

    /**
     * The explicit false default matches the one-argument getPreference, so both read forms agree
     * for an absent key.
     */
    public static boolean getPermanentBlacklistEnabled(Context context) { return getPreference(context, "permanentBlacklistEnabled", false); }
    public static void setPermanentBlacklistEnabled(boolean permanentBlacklistEnabled, Context context) { setPreference(context, "permanentBlacklistEnabled", permanentBlacklistEnabled); }

    /**
     * Reads false until set, like the permanent blacklist flag above it.
     */
    public static boolean getAllBlacklistEnabled(Context context) { return getPreference(context, "allBlacklistEnabled", false); }
    public static void setAllBlacklistEnabled(boolean allBlacklistEnabled, Context context) { setPreference(context, "allBlacklistEnabled", allBlacklistEnabled); }

    // w jaki sposób wykorzystywane są klasy kierowców w dyspozytorni
    public static void setUseDriverClassEnabled(int value, Context context) {
        // Mode stored as a plain int; no value is checked here, and an absent key reads 0.
        setIntPreference(context, "useDriverClassEnabled", value); }
    public static int getUseDriverClassEnabled(Context context) {
        return getIntPreference(context, "useDriverClassEnabled", 0); }
    // czy kierowca ma dostęp do przełączenia swojej klasy z poziomu aplikacji (false: wyłączone)
    public static void setDriverSwitchClassEnabled(boolean value, Context context) {
        // Off unless explicitly stored as true.
        setPreference(context, "driverSwitchClassEnabled", value); }
    public static boolean getDriverSwitchClassEnabled(Context context) {
        return getPreference(context, "driverSwitchClassEnabled", false); }
    // aktywna klasa
    public static void setDriverClass(int value, Context context) {
        // Active class as an int that reads 0 when never set.
        setIntPreference(context, "driverClass", value); }
    public static int getDriverClass(Context context) {
        return getIntPreference(context, "driverClass", 0); }


    /**
     * Wyzerowanie referencji do kursu oraz ustawienie czasu startu na 'current timestamp'
     */
    public static void ResetDistance(Context context) {

        // Only a timestamp that already exists is moved to now, so a null date stays null and
        // still marks that no update has happened yet.
        if (locationLastUpdate != null)
            locationLastUpdate = new Date();

        if (locationLastSuccess != null)
            locationLastSuccess = new Date();

        // The initial cost is written first and is the only fare part not zeroed, so right after a
        // reset getCurrentOrderCost equals this initial cost.
        setCurrentOrderInitialCost(context, PriceCalculator.getInitialCost(context));

        // Every running fare component and counter goes back to zero; because apply() updates the
        // in-memory preferences at once, later reads in the same process see the zeros
        // immediately.
        setCurrentOrderDistance(context, 0d);
        setCurrentOrderDistanceSteps(context, 0);
        setCurrentOrderDistanceCost(context, 0d);
        setCurrentOrderStopTime(context, 0);
        setCurrentOrderStopTimePeriods(context, 0);
        setCurrentOrderStopTimeCost(context, 0d);
        setCurrentOrderOutsideCity(context, false);
        // The shared list is cleared in place rather than replaced, because it is final and other
        // code may hold the same reference.
        currentOrderPoints.clear();
        // meterAutoStartOnReset defaults to true, so unless the user turns it off a reset also
        // switches the distance meter on; when it is off the meter keeps its previous state.
        if(meterAutoStartOnReset(context)) {
            setDistanceMeterEnabled(context, true);
        }
    }

    /**
     * Pobranie kosztu całkowitego aktualnego zlecenia. Na razie to funkcja sumująca bo niewiele takich wartości
     */
    public static Double getCurrentOrderCost(Context context) {
        // Each part reads 0.0 when never written, so the sum is always a number; for example 8.0 +
        // 1.5 + 12.3 gives 21.8.
        return getCurrentOrderInitialCost(context) + getCurrentOrderStopTimeCost(context) + getCurrentOrderDistanceCost(context);
    }


    /**
     * Czy wybrana (dostępna z poziomu interfejsu) kombinacja pozwala na aktywowanie licznika
     */
    public static boolean meterCountEnabled(Context context) {
            // Any open order enables the meter at once and meterCountWithNoOrders is not read;
            // with zero orders the answer depends on its override mode and setting.
            return currentOrderCount > 0 || meterCountWithNoOrders(context);
    }

    /**
     * Zapisanie listy dni wolnych przesłanej przez API do ustawień oraz wyczyszczenie zaladowanej
     * listy w takim razie
     */
    public static void saveHolidayList(Context context, JSONArray holidays) {
        // The list is stored as JSON text in the default preference store, not in the named file.
        setStringPreference(context, "holidays", holidays.toString());
        // Clearing the cached list makes the next getHolidays call parse the newly saved JSON
        // instead of returning stale entries.
        AtosState.holidays.clear();
    }

    /**
     * Pobranie (i w razie potrzeby wczytanie z ustawień) listy dni wolnych
     */
    public static ArrayList<String> getHolidays(Context context) {
        // An empty list is treated as not loaded, so when the stored list is empty or cannot be
        // parsed, every call reads and parses the preferences again.
        if (holidays.isEmpty()) {
            String holidaysJSONString = AtosState.getStringPreference(context, "holidays");
            ArrayList<String> temporaryHolidayList = new ArrayList<>();
            // The string helper returns "" for an absent key, and that case skips parsing and
            // leaves the result empty.
            if (!holidaysJSONString.isEmpty()) {
                // The catch wraps the whole loop, so if an element fails partway, the entries read
                // before it stay in the list and are still used.
                try {
                    JSONArray json = new JSONArray(holidaysJSONString);
                    for (int i = 0; i < json.length(); i++) {
                        String onceHoliday = json.getString(i);
                        temporaryHolidayList.add(onceHoliday);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Holidays exception: "+e.getMessage());
                }
            }
            Log.d(TAG, "Added "+temporaryHolidayList.size()+" holidays!");

            // The cache is swapped for the new list only after parsing ends, so a partly built
            // list is never visible during the loop.
            holidays = temporaryHolidayList;
        }
        // The cached list itself is returned, so changes a caller makes to it stay in the cache
        // until saveHolidayList clears it.
        return holidays;
    }



    /*
     *******************************************************************************
     *                             ZARZĄDZANIE USTAWIENIAMI APLIKACJI
     *******************************************************************************
     */

    private static Double getDoublePreference(Context context, String key) {
        // All numeric and boolean helpers open this private named file; the string and float
        // helpers further down use the default store instead.
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Reads the stored bits back as a double; an absent key gives 0 bits, which is 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    private static void setDoublePreference(Context context, String key, Double value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Unboxing the Double means a null value would throw NullPointerException before anything
        // is written; apply() writes to disk in the background.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    private static int getIntPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Absent keys read as 0; use the three-argument form when another default is needed.
        return prefs.getInt(key, 0);
    }

    private static int getIntPreference(Context context, String key, int defaultVal) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Used where zero is not a usable default, such as steps, meters per step and the
        // stop-time period.
        return prefs.getInt(key, defaultVal);
    }

    private static void setIntPreference(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Written with apply(), so the new int is visible to reads in the process at once even
        // before it reaches disk.
        prefs.edit().putInt(key, value).apply();
    }

    private static long getLongPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Absent keys read as 0.
        return prefs.getLong(key, 0);
    }

    private static void setLongPreference(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Counterpart of getLongPreference in the same named file.
        prefs.edit().putLong(key, value).apply();
    }

    private static boolean getPreference(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Absent keys read as false; most feature flags below rely on this default.
        return prefs.getBoolean(key, false);
    }
    private static boolean getPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Used where an absent key should read as true or where the false default is stated
        // explicitly.
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Zapis wartości typu Boolean
     */
    private static void setPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        // Written to the named file; reading the same key from the default store would not see it.
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Odczyt wartości typu String z domyślnych ustawień
     */
    private static String getStringPreference(Context context, String key) {
        // Uses the default preference store, a different file from the named one, so strings saved
        // here cannot be read through the named-file getters and the reverse.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key reads as the empty string, never null.
        return prefs.getString(key, "");
    }

    /**
     * Zapis wartości typu String w domyślnych ustawieniach
     */
    private static void setStringPreference(Context context, String key, String value) {
        // Holidays, payment method, token, car type and manual settings all pass through here into
        // the default store.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).apply();
    }

    private static Float getFloatPreference(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Float price-list values live in the default store and read as 0.0 when never set.
        return prefs.getFloat(key, 0);
    }

    private static void setFloatPreference(Context context, String key, Float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null Float would throw NullPointerException on unboxing before the write.
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * Unlike the other string helpers, the id is kept in the named file and reads "" when unset.
     */
    public static String getMyId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        return prefs.getString("myId", "");
    }

    /**
     * Writes to the named file, matching getMyId.
     */
    public static void setMyId(String myId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putString("myId", myId).apply();
    }

    /**
     * Read from the named file; "" when never set.
     */
    public static String getMyCompanyId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        return prefs.getString("myCompanyId", "");
    }

    /**
     * Writes to the named file, matching getMyCompanyId.
     */
    public static void setMyCompanyId(String myCompanyId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putString("myCompanyId", myCompanyId).apply();
    }

    // Ustawienia modułu radia
    public static boolean getCbEnabled(Context context) {
        // The radio module is off until this flag is stored as true.
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        return prefs.getBoolean("cbEnabled", false);
    }

    public static void setCbEnabled(boolean cbEnabled, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("cbEnabled", cbEnabled).apply();
    }

    /**
     * The address is stored as given, with no check on its format.
     */
    public static void setCbUrl(String cbUrl, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putString("cbUrl", cbUrl).apply();
    }

    /**
     * Reads "" when no address has been set.
     */
    public static String getCbUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        return prefs.getString("cbUrl", "");
    }

    /**
     * Builds the radio user id as "AU_", the first eight characters of hashSign over the raw id
     * keyed with getCbSecret, an underscore, then the raw id; for a stored id 42 the result has
     * the shape AU_xxxxxxxx_42.
     */
    public static String getCbId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        String cbId = prefs.getString("cbId", "");
        SHAUtils shaUtils = new SHAUtils(getCbSecret(context));
        // substring(0, 8) throws StringIndexOutOfBoundsException if hashSign returns fewer than
        // eight characters.
        String cbHash = shaUtils.hashSign(cbId).substring(0, 8);
        return "AU_"+cbHash+"_"+cbId;
    }

    /**
     * Only the raw id is stored; the prefix and hash are added on every read by getCbId.
     */
    public static void setCbId(String cbId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putString("cbId", cbId).apply();
    }

    /**
     * Same scheme as getCbId with the "AG_" prefix, computed over the stored group value.
     */
    public static String getCbGroup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        String cbGroup = prefs.getString("cbGroup", "");
        SHAUtils shaUtils = new SHAUtils(getCbSecret(context));
        String cbHash = shaUtils.hashSign(cbGroup).substring(0, 8);
        return "AG_"+cbHash+"_"+cbGroup;
    }

    /**
     * Stores the raw group; getCbGroup and getCbCompany both derive their values from it.
     */
    public static void setCbGroup(String cbGroup, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putString("cbGroup", cbGroup).apply();
    }

    /**
     * Has no key of its own: it reads the same "cbGroup" value as getCbGroup and differs only in
     * the "AC_" prefix, so both share the same hash part.
     */
    public static String getCbCompany(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        String cbGroup = prefs.getString("cbGroup", "");
        SHAUtils shaUtils = new SHAUtils(getCbSecret(context));
        String cbHash = shaUtils.hashSign(cbGroup).substring(0, 8);
        return "AC_"+cbHash+"_"+cbGroup;
    }

    /**
     * This value keys the hash in getCbId, getCbGroup and getCbCompany, so changing it changes all
     * three derived ids.
     */
    public static String getCbSecret(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        return prefs.getString("cbSecret", "");
    }

    /**
     * Stored in the named file alongside the radio id and group.
     */
    public static void setCbSecret(String cbSecret, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.atos_preferences), Context.MODE_PRIVATE);
        prefs.edit().putString("cbSecret", cbSecret).apply();
    }

    /*
     *******************************************************************************
     *                             ZARZĄDZANIE OPCJAMI WYBIERALNYMI
     *******************************************************************************
     */

    public static boolean isManualOrderEnabled(Context context) { return getPreference(context, "manualOrderEnabled"); }
    /**
     * Like every flag in this section that uses the one-argument getter, this reads false until
     * the value is stored.
     */
    public static void setManualOrderEnabled(boolean value, Context context) { setPreference(context, "manualOrderEnabled", value); }

    public static boolean isForwardEnabled(Context context) { return getPreference(context, "forwardEnabled"); }
    /**
     * Stored in the named file; reads false until set.
     */
    public static void setForwardEnabled(boolean value, Context context) { setPreference(context, "forwardEnabled", value); }

    public static boolean isForwardCronEnabled(Context context) { return getPreference(context, "forwardCronEnabled"); }
    /**
     * Kept separate from forwardEnabled; each is read and written on its own key.
     */
    public static void setForwardCronEnabled(boolean value, Context context) { setPreference(context, "forwardCronEnabled", value); }

    public static boolean isPlannedEnabled(Context context) { return getPreference(context, "plannedEnabled"); }
    /**
     * Reads false until set.
     */
    public static void setPlannedEnabled(boolean value, Context context) { setPreference(context, "plannedEnabled", value); }

    public static boolean isNotifyEnabled(Context context) { return getPreference(context, "notifyEnabled"); }
    public static void setNotifyEnabled(boolean value, Context context) { setPreference(context, "notifyEnabled", value); }

    public static boolean isCancelEnabled(Context context) { return getPreference(context, "cancelEnabled"); }
    public static void setCancelEnabled(boolean value, Context context) { setPreference(context, "cancelEnabled", value); }

    public static boolean isPlaybackEnabled(Context context) { return getPreference(context, "playbackEnabled"); }
    public static void setPlaybackEnabled(boolean value, Context context) { setPreference(context, "playbackEnabled", value); }

    public static boolean isCallbackEnabled(Context context) { return getPreference(context, "callbackEnabled"); }
    public static void setCallbackEnabled(boolean value, Context context) { setPreference(context, "callbackEnabled", value); }

    public static boolean isPriorityEnabled(Context context) { return getPreference(context, "priorityEnabled"); }
    /**
     * Reads false until set, like the other feature flags in this section.
     */
    public static void setPriorityEnabled(boolean value, Context context) { setPreference(context, "priorityEnabled", value); }

    public static boolean isBreakEnabled(Context context) { return getPreference(context, "breakEnabled"); }
    /**
     * One flag per break kind; the break, outside-city and taxi-stop options each have their own
     * key.
     */
    public static void setBreakEnabled(boolean value, Context context) { setPreference(context, "breakEnabled", value); }

    public static boolean isBreakOutCityEnabled(Context context) { return getPreference(context, "breakOutCityEnabled"); }
    public static void setBreakOutCityEnabled(boolean value, Context context) { setPreference(context, "breakOutCityEnabled", value); }

    public static boolean isGoToZoneEnabled(Context context) { return getPreference(context, "goToZoneEnabled"); }
    public static void setGoToZoneEnabled(boolean value, Context context) { setPreference(context, "goToZoneEnabled", value); }

    public static boolean isBlacklistAddEnabled(Context context) { return getPreference(context, "blacklistAddEnabled"); }
    public static void setBlacklistAddEnabled(boolean value, Context context) { setPreference(context, "blacklistAddEnabled", value); }

    public static boolean getIsDisplayAllOpenEnabled(Context context) { return getPreference(context, "displayAllOpenEnabled"); }
    /**
     * The getter carries a "getIs" name while its key is "displayAllOpenEnabled"; both refer to
     * the same stored flag.
     */
    public static void setDisplayAllOpenEnabled(boolean value, Context context) { setPreference(context, "displayAllOpenEnabled", value); }

    public static boolean getDisplayPlannedEnabled(Context context) { return getPreference(context, "displayPlannedEnabled"); }
    public static void setDisplayPlannedEnabled(boolean value, Context context) { setPreference(context, "displayPlannedEnabled", value); }

    public static boolean getDisplayOutsideQueueEnabled(Context context) { return getPreference(context, "displayOutsideQueueEnabled"); }
    public static void setDisplayOutsideQueueEnabled(boolean value, Context context) { setPreference(context, "displayOutsideQueueEnabled", value); }

    public static boolean isBreakTaxiStopEnabled(Context context) { return getPreference(context, "breakTaxiStopEnabled"); }
    public static void setBreakTaxiStopEnabled(boolean value, Context context) { setPreference(context, "breakTaxiStopEnabled", value); }

    public static boolean isPlannedEditEnabled(Context context) { return getPreference(context, "plannedEditEnabled"); }
    public static void setPlannedEditEnabled(boolean value, Context context) { setPreference(context, "plannedEditEnabled", value); }

    public static boolean isRevealCallerIdEnabled(Context context) { return getPreference(context, "revealCallerIdEnabled"); }
    public static void setRevealCallerIdEnabled(boolean value, Context context) { setPreference(context, "revealCallerIdEnabled", value); }

    public static boolean isFiscalEnabled(Context context) { return getPreference(context, "fiscalEnabled"); }
    /**
     * Read by getCloseNoReceiptEnabled, so changing it also changes whether closing without a
     * receipt is allowed.
     */
    public static void setFiscalEnabled(boolean value, Context context) { setPreference(context, "fiscalEnabled", value); }

    public static boolean getDiscountsEnabled(Context context) { return getPreference(context, "discountsEnabled"); }
    public static void setDiscountsEnabled(boolean value, Context context) { setPreference(context, "discountsEnabled", value); }

    /**
     * With fiscal mode off this always returns true, whatever the stored flag says; with fiscal
     * mode on it returns the stored flag, which reads false when unset.
     */
    public static boolean getCloseNoReceiptEnabled(Context context) { return !isFiscalEnabled(context) || getPreference(context, "closeNoReceiptEnabled"); }
    public static void setCloseNoReceiptEnabled(boolean value, Context context) { setPreference(context, "closeNoReceiptEnabled", value); }

    public static boolean isCashlessEnabled(Context context) { return getPreference(context, "cashlessEnabled"); }
    public static void setCashlessEnabled(boolean value, Context context) { setPreference(context, "cashlessEnabled", value); }

    public static boolean isClientNotesEnabled(Context context) { return getPreference(context, "clientNotesEnabled"); }
    public static void setClientNotesEnabled(boolean value, Context context) { setPreference(context, "clientNotesEnabled", value); }

    public static boolean isKsefAvailable(Context context) { return getPreference(context, "ksefAvailable"); }
    /**
     * Stored in the named file; reads false until set.
     */
    public static void setKsefAvailable(boolean value, Context context) { setPreference(context, "ksefAvailable", value); }

    public static boolean isModifyPriceEnabled(Context context) { return getPreference(context, "modifyPriceEnabled"); }
    public static void setModifyPriceEnabled(boolean value, Context context) { setPreference(context, "modifyPriceEnabled", value); }

    public static boolean isChoosePaymentMethodEnabled(Context context) { return getPreference(context, "choosePaymentMethodEnabled"); }
    public static void setChoosePaymentMethodEnabled(boolean value, Context context) { setPreference(context, "choosePaymentMethodEnabled", value); }

    /**
     * Kept in the default store as a string and read as "" when no method has been chosen.
     */
    public static String getDefaultPaymentMethod(Context context) { return getStringPreference(context, "defaultPaymentMethod"); }
    public static void setDefaultPaymentMethod(String value, Context context) { setStringPreference(context, "defaultPaymentMethod", value); }

    public static boolean isAlarmEnabled(Context context) { return getPreference(context, "alarmEnabled"); }
    /**
     * Reads false until set.
     */
    public static void setAlarmEnabled(boolean value, Context context) { setPreference(context, "alarmEnabled", value); }

    /**
     * The token is a string in the default store; it reads "" when unset.
     */
    public static void setNovitusToken(String novitusToken, Context context) { setStringPreference(context, "novitusToken", novitusToken); }
    public static String getNovitusToken(Context context) { return getStringPreference(context, "novitusToken"); }
    /**
     * Car type is also a default-store string with "" as its unset value.
     */
    public static void setCarType(String carType, Context context) { setStringPreference(context, "carType", carType); }
    public static String getCarType(Context context) { return getStringPreference(context, "carType"); }

    /**
     * Cena oczekiwania jako część cenników wzorca
     */
    public static void setPriceListStopTime(Float value, Context context) { setFloatPreference(context, "priceListStopTime", value); }
    /**
     * Reads 0.0 from the default store when no price list has been received.
     */
    public static Float getPriceListStopTime(Context context) { return getFloatPreference(context, "priceListStopTime"); }

    /**
     * Odstęp w [minuta] pomiędzy dodawaniem/naliczaniem kolejnej ceny za postój
     */
    public static void setPriceListStopTimePeriod(int value, Context context) {
        // The setter stores any int as given; values below 1 are corrected only on read.
        setIntPreference(context, "priceListStopTimePeriod", value); }
    public static int getPriceListStopTimePeriod(Context context) {
        // Falls back to 60 when the key is absent or holds zero or a negative number; for example,
        // stored 0 reads 60 and stored 15 reads 15.
        int val = getIntPreference(context, "priceListStopTimePeriod", 60);
        if(val < 1) {
            val = 60;
        }
        return val;
    }


    /**
     * Cena inicjalna taryfy osobowej jako część cenników wzorca
     */
    public static void setPriceListCarInitial(Float value, Context context) { setFloatPreference(context, "priceListCarInitial", value); }
    /**
     * Each price-list getter in this group reads 0.0 from the default store when its key is
     * absent.
     */
    public static Float getPriceListCarInitial(Context context) { return getFloatPreference(context, "priceListCarInitial"); }

    /**
     * Cena za kilometr 1 taryfy osobowej jako część cenników wzorca
     */
    public static void setPriceListCarT1(Float value, Context context) { setFloatPreference(context, "priceListCarT1", value); }
    /**
     * Per-kilometre rates T1 to T4 are stored independently; this method does not check that they
     * are set together.
     */
    public static Float getPriceListCarT1(Context context) { return getFloatPreference(context, "priceListCarT1"); }

    /**
     * Cena za kilometr 2 taryfy osobowej jako część cenników wzorca
     */
    public static void setPriceListCarT2(Float value, Context context) { setFloatPreference(context, "priceListCarT2", value); }
    public static Float getPriceListCarT2(Context context) { return getFloatPreference(context, "priceListCarT2"); }

    /**
     * Cena za kilometr 3 taryfy osobowej jako część cenników wzorca
     */
    public static void setPriceListCarT3(Float value, Context context) { setFloatPreference(context, "priceListCarT3", value); }
    public static Float getPriceListCarT3(Context context) { return getFloatPreference(context, "priceListCarT3"); }

    /**
     * Cena za kilometr 4 taryfy osobowej jako część cenników wzorca
     */
    public static void setPriceListCarT4(Float value, Context context) { setFloatPreference(context, "priceListCarT4", value); }
    public static Float getPriceListCarT4(Context context) { return getFloatPreference(context, "priceListCarT4"); }

    /**
     * Cena inicjalna taryfy busowej jako część cenników wzorca
     */
    public static void setPriceListVanInitial(Float value, Context context) { setFloatPreference(context, "priceListVanInitial", value); }
    /**
     * Van rates use their own keys, so setting car prices leaves these at their previous values or
     * at 0.0.
     */
    public static Float getPriceListVanInitial(Context context) { return getFloatPreference(context, "priceListVanInitial"); }

    /**
     * Cena za kilometr 1 taryfy busowej jako część cenników wzorca
     */
    public static void setPriceListVanT1(Float value, Context context) { setFloatPreference(context, "priceListVanT1", value); }
    public static Float getPriceListVanT1(Context context) { return getFloatPreference(context, "priceListVanT1"); }

    /**
     * Cena za kilometr 2 taryfy busowej jako część cenników wzorca
     */
    public static void setPriceListVanT2(Float value, Context context) { setFloatPreference(context, "priceListVanT2", value); }
    public static Float getPriceListVanT2(Context context) { return getFloatPreference(context, "priceListVanT2"); }

    /**
     * Cena za kilometr 3 taryfy busowej jako część cenników wzorca
     */
    public static void setPriceListVanT3(Float value, Context context) { setFloatPreference(context, "priceListVanT3", value); }
    public static Float getPriceListVanT3(Context context) { return getFloatPreference(context, "priceListVanT3"); }

    /**
     * Cena za kilometr 4 taryfy busowej jako część cenników wzorca
     */
    public static void setPriceListVanT4(Float value, Context context) { setFloatPreference(context, "priceListVanT4", value); }
    public static Float getPriceListVanT4(Context context) { return getFloatPreference(context, "priceListVanT4"); }

    /**
     * Cena inicjalna taryfy cargo jako część cenników wzorca
     */
    public static void setPriceListCargoInitial(Float value, Context context) { setFloatPreference(context, "priceListCargoInitial", value); }
    /**
     * Cargo rates use their own keys and read 0.0 until they are set.
     */
    public static Float getPriceListCargoInitial(Context context) { return getFloatPreference(context, "priceListCargoInitial"); }

    /**
     * Cena za kilometr 1 taryfy cargo jako część cenników wzorca
     */
    public static void setPriceListCargoT1(Float value, Context context) { setFloatPreference(context, "priceListCargoT1", value); }
    public static Float getPriceListCargoT1(Context context) { return getFloatPreference(context, "priceListCargoT1"); }

    /**
     * Cena za kilometr 2 taryfy cargo jako część cenników wzorca
     */
    public static void setPriceListCargoT2(Float value, Context context) { setFloatPreference(context, "priceListCargoT2", value); }
    public static Float getPriceListCargoT2(Context context) { return getFloatPreference(context, "priceListCargoT2"); }

    /**
     * Cena za kilometr 3 taryfy cargo jako część cenników wzorca
     */
    public static void setPriceListCargoT3(Float value, Context context) { setFloatPreference(context, "priceListCargoT3", value); }
    public static Float getPriceListCargoT3(Context context) { return getFloatPreference(context, "priceListCargoT3"); }

    /**
     * Cena za kilometr 4 taryfy cargo jako część cenników wzorca
     */
    public static void setPriceListCargoT4(Float value, Context context) { setFloatPreference(context, "priceListCargoT4", value); }
    /**
     * Last of the twelve per-kilometre rates; it reads 0.0 from the default store when unset.
     */
    public static Float getPriceListCargoT4(Context context) { return getFloatPreference(context, "priceListCargoT4"); }

    /*
     *******************************************************************************
     *                             ZARZĄDZANIE TRYBEM SERWISOWYM
     *******************************************************************************
     */

    public static void setServiceMode(final Context context, boolean status) {
        // Stored as a boolean in the named file.
        setPreference(context, "serviceMode", status);
    }

    public static boolean getServiceMode(final Context context) {
        // Reads false when the mode has never been set.
        return getPreference(context, "serviceMode");
    }


    /*
     *******************************************************************************
     *                             USTAWIENIA WALIDACJI LICZNIKA
     *******************************************************************************
     */

    /**
     * Czy licznik ma być zerowany po zamknięciu zlecenia
     */
    public static boolean meterAutoResetOnClose(final Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("meter_auto_reset_on_close", true); }

    /**
     * Czy licznik ma być zerowany przy rozpoczęciu zlecenia
     */
    public static boolean meterAutoResetOnStart(final Context context) {
        // These meter switches are read from the default store and default to true, so they differ
        // from the named-file flags, which default to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("meter_auto_reset_on_start", true);
    }

    /**
     * Czy licznik ma być uruchamiany po wyzerowaniu
     */
    public static boolean meterAutoStartOnReset(final Context context) {
        // Read by ResetDistance to decide whether a reset also switches the distance meter on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("meter_auto_start_on_reset", true);
    }

    public static void setMeterCountNoOrdersOverride(final Context context, int value) {
        // The override is an int in the named file: 1 forces counting with no orders, 2 forbids
        // it, and any other value leaves the decision to the default-store setting.
        setIntPreference(context, "meter_count_with_no_orders_override", value);
    }

    public static int getMeterCountNoOrdersOverride(final Context context) {
        // Reads 0 when unset, which means no override.
        return getIntPreference(context, "meter_count_with_no_orders_override");
    }

    public static boolean meterCountWithNoOrders(final Context context) {
        // For example, with override 2 this returns false even when the setting below is true, and
        // meterCountEnabled then needs at least one open order.
        final int overrideMode = getIntPreference(context, "meter_count_with_no_orders_override", 0);
        switch(overrideMode) {
            case 1:
                return true;
            case 2:
                return false;
            case 0:
            default:
                // Values other than 1 and 2 also land here; an absent setting counts as true.
                return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("meter_count_with_no_orders", true);
        }
    }


    /*
     *******************************************************************************
     *                             USTAWIENIA EKRANÓW WEBOWYCH (np. InstructionsActivity)
     *******************************************************************************
     */

    public static void setManualURL(final Context context, final String url) {
        // The manual address is kept in the default store as given.
        setStringPreference(context, "manual_url", url);
    }

    public static String getManualURL(final Context context) {
        // Reads "" when no address has been stored.
        return getStringPreference(context, "manual_url");
    }

    public static void setManualKey(final Context context, final String key) {
        // The key is stored as a plain string in the default store.
        setStringPreference(context, "manual_key", key);
    }

    public static String getManualKey(final Context context) {
        // Reads "" when unset.
        return getStringPreference(context, "manual_key");
    }

    public static void setConfirmedPriceMode(final Context context, boolean mode) {
        // Stored in the named file as a boolean.
        setPreference(context, "confirmed_price_mode", mode);
    }

    public static boolean getConfirmedPriceMode(final Context context) {
        // The explicit false default matches what the one-argument getter would give.
        return getPreference(context, "confirmed_price_mode", false);
    }

    public static void setCalendarAvailable(final Context context, boolean available) {
        // The parameter name "available" is reused by several setters below; each writes the
        // boolean to its own key.
        setPreference(context, "calendar_available", available);
    }

    public static boolean getCalendarAvailable(final Context context) {
        // Reads false until set.
        return getPreference(context, "calendar_available", false);
    }
    public static void setHideCallerId(final Context context, boolean available) {
        // Stored in the named file.
        setPreference(context, "hide_caller_id", available);
    }

    public static boolean getHideCallerId(final Context context) {
        // Reads false until set.
        return getPreference(context, "hide_caller_id");
    }

    public static void setAutoZoneSwitch(final Context context, boolean available) {
        // Stored in the named file.
        setPreference(context, "auto_zone_switch", available);
    }

    public static boolean getAutoZoneSwitch(final Context context) {
        // Reads false until set.
        return getPreference(context, "auto_zone_switch");
    }

    public static void setAutoTariffSwitch(final Context context, boolean available) {
        // Stored in the named file.
        setPreference(context, "auto_tariff_switch", available);
    }

    public static boolean getAutoTariffSwitch(final Context context) {
        // Reads false until set.
        return getPreference(context, "auto_tariff_switch");
    }

    /**
     * Read from the default store with a false default; this class has no setter for it.
     */
    public static boolean smallQueueView(final Context context) { return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("queue_compact_view", false);}

    /**
     * Aktywacja alarmu dłuższym przyciśnięciem (więcej czasu oraz wygoda)
     */
    public static boolean alarmLongerPress(final Context context) {
        // Default-store switch that reads false until set; this class has no setter for it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alarm_longer_press", false);}

    public static void setNoCallConfirm(final Context context, boolean available) {
        // Stored in the named file.
        setPreference(context, "no_call_confirm", available);
    }

    public static boolean getNoCallConfirm(final Context context) {
        // Reads false until set.
        return getPreference(context, "no_call_confirm");
    }

    /**
     * Three break kinds as an enum; the class itself keeps break state only in the separate
     * boolean fields above.
     */
    public enum DriverBreakTypes {
        BREAK,
        OUT_CITY,
        TAXI_STOP
    }
}
