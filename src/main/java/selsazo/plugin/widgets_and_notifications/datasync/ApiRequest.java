/*
 * Fetches astrology data from a remote service with Volley and caches each response in the master
 * database under an entity name, together with the time it stops being current. Location and birth
 * details are read from UsersDatabaseAdapter when each request is built, and a request is not sent
 * when the data it needs is missing. fetchPanchanga is the entry point. It stores hora and
 * panchanga data with an expiry just after the coming sunrise, then either starts the seven other
 * fetches or refreshes widgets and notifications. Requests are asynchronous, so results reach the
 * database in whatever order responses arrive. A single instance, holding the first context given
 * to it, shares one database helper across all callbacks.
 */
package selsazo.plugin.widgets_and_notifications.datasync;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.notifications.NotificationBuilder;
import selsazo.plugin.widgets_and_notifications.pojo.LocationData;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    private static final String TAG = "ApiRequest";
    /**
     * Base endpoints come in two styles. Query-style ones get parameters appended with &, and
     * path-style ones get slash-separated segments appended.
     */
    private static String horoscopeApi = "https://api.service.example/node.php?type=daily_horoscope";
    private static String chandrashtamaApi = "https://api.service.example/node/chandrastama/";
    private static String festivalApi = "https://api.service.example/node.php?type=festivals_yearly";
    private static String panchangApi = "https://api.service.example/node/newpanchangam/";
    private static String tithiApi = "https://api.service.example/node/moonphase/";
    private static String dasabuktiApi = "https://api.service.example/node/dasabhuktiprediction/";
    public static String transitApi = "https://api.service.example/node/transitreport/";
    private static String auspiciousApi = "https://api.service.example/node/ad/";

    /**
     * Created on the first getInstance call. The context passed then is kept, and contexts passed
     * on later calls are ignored.
     */
    private static ApiRequest apiRequest;
    private Context context;
    /**
     * Used by every response callback to write the cached entities and their expiry times.
     */
    private MasterDatabaseHelper databaseHelper;
    private ApiRequest(Context context) {
        this.context = context;
        databaseHelper = new MasterDatabaseHelper(context);
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot build two
     * instances.
     */
    public static synchronized ApiRequest getInstance(Context context) {
        if (apiRequest == null) {
            apiRequest = new ApiRequest(context);
        }
        return apiRequest;
    }

    /**
     * Fetch Daily Panchanga Details from Server.
     * Update into local database the Horas and Panchangam,
     * Fetch & update other related endpoints - Tithi, Horoscope, Festivals, Chandrashtama, Dasabhukti, Transit, Auspicious,
     *
     * @param type == "dataReset" - Fetch Panchanga & Its related endpoints
     *              == "updateScheduler" - Fetch only Panchanga, then check and update widgets and notifications
     */

    void fetchPanchanga(String type){
        // Without a stored location nothing is requested and no callback runs, so the stored
        // schedule keeps its previous times.
        LocationData lDetails = UsersDatabaseAdapter.getLocationData(context);

        if(lDetails != null){
            String formatedDate = AppUtils.getFormattedTime(context, new Date(), "yyyy-MM-dd'T'HH:mm");
            // Path segments are time zone, latitude, longitude and the current local time to the
            // minute.
            final String url = panchangApi + lDetails.getTimeZone() + "/" + lDetails.getLatitude() + "/" + lDetails.getLongitude() + "/" + formatedDate;
            Log.e("FetchPanchanga", url);

            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            try{
                                JSONObject panchanga = new JSONObject(response);
                                // Horas is required. If it is missing, getJSONArray throws, the
                                // catch below logs it, and nothing from this response is stored.
                                JSONArray horas = panchanga.getJSONArray("Horas");
                                // Without a non-null SunriseTime the response is dropped without a
                                // log entry, and neither the schedule nor any follow-up fetch is
                                // touched.
                                if (panchanga.has("SunriseTime") && !panchanga.isNull("SunriseTime")) {
                                    Date sunrise = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, panchanga.getString("SunriseTime"));
                                    // A sunrise that has already passed, or one that fails to
                                    // parse, is replaced by NextSunriseTime, so the next update
                                    // aims at the coming sunrise.
                                    if (sunrise == null || sunrise.before(new Date())) {
                                        sunrise = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, panchanga.getString("NextSunriseTime"));
                                    }
                                    // If NextSunriseTime also parses to null, setTime throws here,
                                    // and the catch below logs it with nothing stored.
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(sunrise);
                                    // Moves the update to one minute after sunrise, with the
                                    // seconds then set to 10. For example, a sunrise of 06:12:30
                                    // becomes 06:13:30 and then 06:13:10.
                                    c.add(Calendar.MINUTE, 1);
                                    c.set(Calendar.SECOND, 10);
                                    String nextUpdate = AppUtils.getFormattedTime(context, c.getTime(), AppUtils.timeFormatWithZone);

                                    // Stored as the time this refresh happened, next to the
                                    // sunrise-based next update.
                                    String lastUpdated = AppUtils.getFormattedTime(context, new Date(), AppUtils.timeFormatWithZone);

                                    // Hora and Panchanga are stored with the same nextUpdate that
                                    // is given to the schedule.
                                    databaseHelper.updateScheduleTime(lastUpdated, nextUpdate);
                                    databaseHelper.updateDataString("Hora", horas.toString(), nextUpdate);
                                    databaseHelper.updateDataString("Panchanga", response, nextUpdate);

                                    // dataReset refreshes every dependent entity. Their callbacks
                                    // can only run after the schedule and data writes above. Any
                                    // type other than the two checked here stores the data and
                                    // stops.
                                    if(type.equals(SyncWorker.dataReset)){
                                        fetchTithi();
                                        fetchFestivals();
                                        fetchHoroscope();
                                        fetchChandrashtama();
                                        fetchDasabukti();
                                        fetchTransitReport();
                                        fetchAuspicious();
                                    }else if(type.equals(SyncWorker.updateScheduler)){
                                        // updateScheduler does not refetch the dependent entities;
                                        // it only uses the fresh data to refresh widgets and
                                        // notifications.
                                        WidgetsAndNotifications.checkAndUpdate(context);
                                    }
                                }
                            }catch(Exception e){
                                // Catches Exception rather than only JSONException, so
                                // date-handling failures are logged here as well.
                                Log.e(TAG, "HoraExec: "+ e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures are only logged, and the cached entities keep
                    // their previous values.
                    Log.e(TAG, "PanchangaExec: "+ error.toString());
                }
            });
            // Only queued here; the listener above runs later, once the response arrives.
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Tithi Details
     *
     * @param {lat, lng, timeZone}
     */
    void fetchTithi(){
        LocationData lDetails = UsersDatabaseAdapter.getLocationData(context);
        if(lDetails != null) {
            // Calendar.MONTH is zero-based, so one is added: March gives 2 + 1 = 3 in the URL.
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
            final String url = tithiApi + lDetails.getTimeZone() + "/" + lDetails.getLatitude() + "/" + lDetails.getLongitude() + "/" + year + "/" + month;
            Log.e("FetchTithi", url);
            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            try{
                                JSONObject result = new JSONObject(response);
                                JSONArray tithi = result.getJSONArray("Moonphase");
                                // The tithiDate of the last entry becomes the expiry, so the cache
                                // lasts until the final day the response covers. An empty array
                                // makes getJSONObject(-1) throw, and nothing is stored.
                                JSONObject last = tithi.getJSONObject(tithi.length()-1);

                                String end = last.getString("tithiDate");
                                // The whole response is stored, not just the last entry.
                                databaseHelper.updateDataString("Tithi", response , end);

                            }catch(JSONException e){
                                Log.e(TAG, "TithiExec: "+ e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "TithiExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Festival Details
     *
     * @param {timeZone}
     */
    void fetchFestivals(){
        LocationData lDetails = UsersDatabaseAdapter.getLocationData(context);
        if(lDetails != null){
            int year = Calendar.getInstance().get(Calendar.YEAR);
            final String url = festivalApi + "&year=" + year + "&timezone=" + lDetails.getTimeZone();
            Calendar nextYear = Calendar.getInstance();
            // The expiry is one second past midnight on January 1 of the following year. For year
            // Y, set gives January 1 of Y at 00:00:01, and add moves it to Y+1.
            nextYear.set(year, Calendar.JANUARY, 1, 0, 0, 1);
            nextYear.add(Calendar.YEAR, 1);
            Log.e("FetchFestival", url);

            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            // The response is stored as received, without checking that it parses.
                            String formatedDate = AppUtils.getFormattedTime(context, nextYear.getTime(), AppUtils.timeFormatWithZone);
                            databaseHelper.updateDataString("Festival", response, formatedDate);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "FestivalExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Horoscope Details
     *
     * @param {sign, lat, lng, timeZone, date, lang}
     */
    void fetchHoroscope(){
        final PrefManager prefManager = PrefManager.getInstance(context);
        LocationData lDetails = UsersDatabaseAdapter.getLocationData(context);
        // The moon sign comes from the active profile's matching horoscope entry. The empty string
        // means none was found, and the request is then skipped.
        String moonSign = UsersDatabaseAdapter.getMoonSign(context);
        String formatedDate = AppUtils.getFormattedTime(context, new Date(), "yyyy-MM-dd'T'HH:mm");

        if(lDetails != null && !moonSign.equals("")){
            // The language preference is read when the request is built and is sent along with the
            // sign, position, time zone and current time.
            String url = horoscopeApi + "&sign=" + moonSign + "&lat=" + lDetails.getLatitude() + "&lon=" + lDetails.getLongitude()
                    + "&timezone=" + lDetails.getTimeZone() + "&date=" + formatedDate + "&lang=" + prefManager.getAppLanguage();
            Log.e("fetchHoroscope", url);

            // JsonUTF8Request is used so the body is decoded as UTF-8 and delivered as a
            // JSONArray. A body that is not an array goes to the error listener.
            JsonUTF8Request jsonArrayRequest = new JsonUTF8Request
                    (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

                        @Override
                        public void onResponse(JSONArray response) {
                            Log.e("Response is: ", ""+response.toString());
                            // The expiry is whatever databaseHelper.nextPanchangaUpdate() returns
                            // when the response arrives, not when the request was sent.
                            databaseHelper.updateDataString("Horoscope", response.toString(), databaseHelper.nextPanchangaUpdate());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "HoroscopeExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(jsonArrayRequest);
        }
    }

    /**
     * Chandrashtama Details, fetched only when a birth star is known
     *
     * @param {lat, lng, timeZone}
     */
    void fetchChandrashtama(){
        LocationData lDetails = UsersDatabaseAdapter.getLocationData(context);
        String birthStar = UsersDatabaseAdapter.getBirthStar(context);

        // The birth star only decides whether the request is sent. The URL carries location and
        // year only.
        if(lDetails != null && !birthStar.equals("")){
            int year = Calendar.getInstance().get(Calendar.YEAR);

            // Uses the same yearly expiry as fetchFestivals: January 1 of the next year at
            // 00:00:01.
            Calendar nextYear = Calendar.getInstance();
            nextYear.set(year, Calendar.JANUARY, 1, 0, 0, 1);
            nextYear.add(Calendar.YEAR, 1);

            final String url = chandrashtamaApi + lDetails.getTimeZone() + "/" + lDetails.getLatitude() + "/" + lDetails.getLongitude() + "/" + Calendar.getInstance().get(Calendar.YEAR);
            Log.e("fetchChandrashtama", url);

            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            String formatedDate = AppUtils.getFormattedTime(context, nextYear.getTime(), AppUtils.timeFormatWithZone);
                            databaseHelper.updateDataString("Chandrashtama", response, formatedDate);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "ChandrashtamaExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Dasabukti Details
     *
     * @param {lat, lng, timeZone, birthDate, birthTime}
     */
    void fetchDasabukti(){
        HashMap<String, String> birthDetails = UsersDatabaseAdapter.getBirthDetails(context);

        // Only TimeZone, Latitude and BirthTime are checked. getBirthDetails puts TimeZone after
        // BirthDate and Longitude, so a present TimeZone means those two are set as well.
        if(birthDetails.containsKey("TimeZone") && birthDetails.containsKey("Latitude") && birthDetails.containsKey("BirthTime")){
            // The current local time, with seconds, is sent as the date query parameter.
            String formatedDate = AppUtils.getFormattedTime(context, new Date(), "yyyy-MM-dd'T'HH:mm:ss");

            final String tZ = birthDetails.get("TimeZone");
            String lat = birthDetails.get("Latitude");
            String lng = birthDetails.get("Longitude");
            String bDate = birthDetails.get("BirthDate");
            String bTime = birthDetails.get("BirthTime");
            // The stored birth time in HH:mm:ss is cut to HH:mm. For example, a birth date
            // followed by 14:05:00 becomes the date plus T14:05.
            String birth = bDate + "T" + AppUtils.getFormattedTime(context, bTime, "HH:mm:ss", "HH:mm");

            // The time zone goes through AppUtils.encodeString before it becomes a path segment.
            // The language segment is fixed to en.
            String url = dasabuktiApi + AppUtils.encodeString(tZ) + "/" + lat + "/" + lng + "/" +  birth + "/en?date=" + formatedDate;
            Log.e("FetchDasabukti", url);

            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            // The response is stored before any notification check, so caching
                            // does not depend on the entity being enabled or on the JSON parsing
                            // below.
                            databaseHelper.updateDataString("DasaBukti", response, databaseHelper.nextPanchangaUpdate());

                            if(databaseHelper.getEntity("DasaBukti").isEnabled()) {
                                if (response != null && !response.equals("")) {
                                    try {
                                        JSONObject dsData = new JSONObject(response);
                                        // A missing Dasa or Bhukti object throws and skips both
                                        // notifications. A start date that fails to parse against
                                        // the zone-offset pattern gives null, and only its own
                                        // notification is skipped.
                                        String dDate = dsData.getJSONObject("Dasa").getString("StartDate");
                                        String bDate = dsData.getJSONObject("Bhukti").getString("StartDate");

                                        Date dasa = AppUtils.getDateFromString(context, "yyyy-MM-dd'T'HH:mm:ssZ", dDate);
                                        Date bukti = AppUtils.getDateFromString(context, "yyyy-MM-dd'T'HH:mm:ssZ", bDate);

                                        JSONObject metaData = WidgetsAndNotifications.getJsonForPage("DasaBukti");
                                        // One click intent, built from the DasaBukti page
                                        // metadata, is shared by both notifications.
                                        Intent notificationIntent = WidgetsAndNotifications.getClickedIntent(context,
                                                        metaData.toString());
                                        // DateUtils.isToday compares with the device's current
                                        // day, so a change is announced only when the response
                                        // arrives on the day the period starts.
                                        if (dasa != null && DateUtils.isToday(dasa.getTime())) {
                                            String planet = dsData.getJSONObject("Dasa").getString("Planet");
                                            NotificationBuilder.sendNotification(context, null,
                                                    AppUtils.getLocalizedText(context, "Dasa Changed"),
                                                    AppUtils.getLocalizedText(context, "Your current Dasa is "+planet), 750, notificationIntent);
                                        }
                                        // Checked independently of the Dasa case and sent with its
                                        // own id, 751, so both notifications can fire on the same
                                        // day.
                                        if (bukti != null && DateUtils.isToday(bukti.getTime())) {
                                            String planet = dsData.getJSONObject("Bhukti").getString("Planet");
                                            NotificationBuilder.sendNotification(context, null,
                                                    AppUtils.getLocalizedText(context, "Bhukti Changed"),
                                                    AppUtils.getLocalizedText(context, "Your current Bhukti is " + planet), 751, notificationIntent);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "DasaExec: " + e.toString());
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "DasaBhuktiExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Transit Details
     *
     * @param {lat, lng, timeZone, birthDate, birthTime}
     */
    void fetchTransitReport(){
        HashMap<String, String> birthDetails = UsersDatabaseAdapter.getBirthDetails(context);
        // Uses the same gate as fetchDasabukti: a present TimeZone implies that all birth fields
        // were set.
        if(birthDetails.containsKey("TimeZone") && birthDetails.containsKey("Latitude") && birthDetails.containsKey("BirthTime")){

            String tZ = birthDetails.get("TimeZone");
            String lat = birthDetails.get("Latitude");
            String lng = birthDetails.get("Longitude");
            String bDate = birthDetails.get("BirthDate");
            String bTime = birthDetails.get("BirthTime");
            // Unlike fetchDasabukti, the stored birth time is sent unchanged with its seconds, for
            // example the date plus T14:05:00.
            String birth = bDate + "T" + bTime;
            String url = transitApi + AppUtils.encodeString(tZ) + "/" + lat + "/" + lng + "/" +  birth + "/en";
            Log.e("FetchTransit", url);

            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            // Like Horoscope and DasaBukti, the expiry is taken from
                            // nextPanchangaUpdate() when the response arrives.
                            databaseHelper.updateDataString("Transits", response, databaseHelper.nextPanchangaUpdate());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "transitExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Auspicious Details
     *
     * @param {lat, lng, timeZone}
     */
    void fetchAuspicious(){
        LocationData lDetails = UsersDatabaseAdapter.getLocationData(context);

        if(lDetails != null) {
            int month = Calendar.getInstance().get(Calendar.MONTH)+1;
            int year = Calendar.getInstance().get(Calendar.YEAR);

            // month is 1-based here, so as a Calendar month it points to the first day of the next month
            Calendar nextMonth = Calendar.getInstance();
            // March gives month 3, so set lands on April 1 at 00:00:01. December gives 12, which
            // the lenient Calendar rolls over to January 1 of the next year.
            nextMonth.set(year, month, 1, 0, 0, 1);

            // The URL carries the 1-based month, so March is sent as 3.
            String url = auspiciousApi + lDetails.getTimeZone() + "/" + lDetails.getLatitude() + "/" + lDetails.getLongitude() + "/" + year + "/" + month;
            Log.e("fetchAuspicious", url);

            StringRequest stringRequest = new StringRequest
                    (Request.Method.GET, url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", ""+response);
                            String formatedDate = AppUtils.getFormattedTime(context, nextMonth.getTime(), AppUtils.timeFormatWithZone);
                            // A null body is stored as the empty string.
                            if(response == null){
                                response = "";
                            }
                            databaseHelper.updateDataString("Auspicious", response, formatedDate);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "AuspiciousExec: "+ error.toString());
                }
            });
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Special JsonRequest Class for
     *
     * 1. Horoscope Api
     */
    private class JsonUTF8Request extends JsonRequest<JSONArray> {
        /**
         * Creates a new request.
         * @param method the HTTP method to use
         * @param url URL to fetch the JSON at
         * @param jsonRequest JSON body to send, or null for none
         * @param listener Listener to receive the JSON response
         * @param errorListener Error listener, or null to ignore errors
         */
        JsonUTF8Request(int method, String url, JSONObject jsonRequest,
                        Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // A null request body stays null, so a GET such as the horoscope call sends no body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                    errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // The bytes are always decoded as UTF-8, whatever charset the response headers
                // name. Cache headers are still parsed for Volley's cache.
                String jsonString = new String(response.data,StandardCharsets.UTF_8);
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException je) {
                // A body that is not a JSON array becomes a ParseError, which Volley passes to the
                // error listener.
                return Response.error(new ParseError(je));
            }
        }
    }

}
