/*
 * Runs as a background job that, for one planet named in its input data, checks whether that
 * planet's transit is in progress for the stored birth details and, if so, posts a notification.
 * It reads birth details from UsersDatabaseAdapter, builds a transit API URL from them and queues
 * a Volley GET request. The response handler matches array entries to the planet, parses their
 * start and end times with AppUtils, and sends the notification text through NotificationBuilder.
 * Because the request is queued rather than awaited, doWork reports success before any response or
 * error arrives.
 */
package selsazo.plugin.widgets_and_notifications.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.datasync.ApiRequest;
import selsazo.plugin.widgets_and_notifications.datasync.VolleySingleton;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitNotificationWorker extends Worker {

    private static final String TAG = "TransitWorker";
    /**
     * Kept so the Volley callbacks, which run after doWork has returned, can still reach the
     * database, preferences and notification helpers.
     */
    private Context context;

    public TransitNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.e(TAG, "Started");
        // The name must equal the first word of an entry's CodeDescription, for example "Saturn",
        // for any notification to be sent.
        String planet = getInputData().getString("planet");
        sendCurrentTransitNotification(planet);
        // Success is returned unconditionally, so a failed or empty network response does not make
        // the job retry.
        return Result.success();
    }

    private void sendCurrentTransitNotification(String planet) {
        HashMap<String, String> birthDetails = UsersDatabaseAdapter.getBirthDetails(context);
        // Without TimeZone, Latitude and BirthTime no request is made and the job ends silently.
        if (birthDetails.containsKey("TimeZone") && birthDetails.containsKey("Latitude") && birthDetails.containsKey("BirthTime")) {

            String timeZone = birthDetails.get("TimeZone");
            String lat = birthDetails.get("Latitude");
            String lon = birthDetails.get("Longitude");

            String date = birthDetails.get("BirthDate");
            // Date and time are joined with a literal T into a single URL path segment.
            String formattedDate = date + "T" + birthDetails.get("BirthTime");

            // The time zone passes through encodeString, which turns null or empty into an empty
            // segment; the trailing "en" asks for English text, which is translated later through
            // getLocalizedText keys.
            String url = ApiRequest.transitApi + AppUtils.encodeString(timeZone) + "/" + lat + "/" + lon + "/" + formattedDate + "/en";
            Log.e(TAG, url);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Response is: ", planet + " - " + response);
                            // An empty response or an empty planet name skips parsing entirely.
                            if (response != null && !response.equals("") && !planet.equals("")) {

                                try {
                                    // Each array element needs NatalReport.CodeDescription,
                                    // TransitStartDate and TransitEndDate; a missing key throws
                                    // JSONException, which stops processing of every remaining
                                    // element.
                                    JSONArray transitArray = new JSONArray(response);
                                    for (int loop = 0; loop < transitArray.length(); loop++) {

                                        JSONObject planetObj = transitArray.getJSONObject(loop);

                                        JSONObject report = planetObj.getJSONObject("NatalReport");
                                        String code = report.getString("CodeDescription");

                                        // The first space-separated word is taken as the planet
                                        // name, so a description beginning "Mars " matches the
                                        // input "Mars".
                                        String planetName = code.split(" ")[0];
                                        if (planet.equals(planetName)) {

                                            String startDate = planetObj.getString("TransitStartDate");
                                            String endDate = planetObj.getString("TransitEndDate");

                                            // getDateFromString returns null for unparseable or
                                            // empty strings, which is why both dates are
                                            // null-checked before comparison.
                                            Date sDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, startDate);
                                            Date eDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, endDate);

                                            // only notify for a transit that is in progress right now
                                            if (sDate != null && eDate != null && sDate.before(new Date()) && eDate.after(new Date())) {

                                                // The end date is rendered as month name and day in
                                                // the app language, then the localized time of day,
                                                // for example "March 05, 09:30 PM" in English.
                                                String upto = new SimpleDateFormat("MMMM dd", new Locale(PrefManager.getInstance(context).getAppLanguage())).
                                                        format(eDate) + ", " + AppUtils.getLocalizedTime(context, eDate);

                                                String upToLang = AppUtils.getLocalizedText(context, "Up to");

                                                String transitUpto;
                                                // When the translation of "Up to" is unchanged, as
                                                // in English or when the key is absent, it precedes
                                                // the date; any translated phrase is placed after
                                                // the date instead.
                                                if (upToLang.equals("Up to")) {
                                                    transitUpto = upToLang + " " + upto;
                                                } else {
                                                    transitUpto = upto + " " + upToLang;
                                                }

                                                // Title is the translated planet plus "Transit",
                                                // body is the translated description, and the
                                                // notification id is the planet's position in the
                                                // scheduler's list plus 800, so position 3 gives id
                                                // 803.
                                                NotificationBuilder.sendTransitNotification(context,
                                                        AppUtils.getLocalizedText(context, planet) + " " + AppUtils.getLocalizedText(context, "Transit"),
                                                        AppUtils.getLocalizedText(context, code),
                                                        transitUpto,
                                                        TransitNotificationScheduler.Planets.indexOf(planet) + 800);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Exec: " + e.toString());
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged; since the job has already succeeded, nothing retries
                    // the request.
                    Log.e("TransitERROR: ", "" + error.toString());
                }
            });

            // Enqueuing starts the request asynchronously; the listeners above run when it
            // completes.
            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }
}
