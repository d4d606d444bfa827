/*
 * Reads the transit entity's JSON response and, for each transit whose end date is still ahead,
 * sets an exact wake-up alarm 3 seconds after that end. The alarm is delivered to
 * TransitAlarmReceiver with an action naming the planet. Request codes are 800 plus the planet's
 * index in Planets, so each planet holds at most one pending alarm, and scheduling it again
 * replaces the earlier one.
 */
package selsazo.plugin.widgets_and_notifications.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.pojo.Entity;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitNotificationScheduler {
    private static final String TAG = "TransitScheduler";

    /**
     * List order fixes the request codes, from Sun at 800 to Ketu at 808; a name not in the list
     * gets index -1, which gives 799, a code shared by every unknown name.
     */
    static List<String> Planets = Arrays.asList(
            "Sun",
            "Moon",
            "Venus",
            "Mars",
            "Mercury",
            "Jupiter",
            "Saturn",
            "Rahu",
            "Ketu"
    );

    public static void scheduleTransitNotifications(Context context, Entity transits) {
        if (transits.isEnabled() && !transits.getResponse().equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(transits.getResponse());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject transit = jsonArray.getJSONObject(i);
                    JSONObject natal = transit.getJSONObject("NatalReport");
                    // The planet is the first word of CodeDescription, so "Mars ..." gives "Mars".
                    // It must match a list entry exactly, including case.
                    String planet = natal.getString("CodeDescription").split(" ")[0];
                    String endDateStr = transit.getString("TransitEndDate");
                    Date endDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, endDateStr);
                    // Entries with an unparseable or already past end date are skipped without
                    // scheduling anything.
                    if (endDate != null && endDate.after(new Date())) {
                        scheduleNotification(context, endDate, 800 + Planets.indexOf(planet), "Notification_Transit_" + planet);
                    }
                }

            } catch (JSONException e) {
                // A missing field in any entry ends the loop at that point, and alarms already set
                // for earlier entries stay in place.
                Log.e(TAG, "TransitExec: " + e.toString());
            }
        }
    }

    private static void scheduleNotification(Context context, Date alarmTime, int requestCode, String action) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(alarmTime);
        // The alarm fires 3 seconds after the transit end time.
        calendar.add(Calendar.SECOND, 3);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TransitAlarmReceiver.class);
        intent.setAction(action);
        // With flags 0, the same request code and action return the matching existing
        // PendingIntent, so setExact replaces that planet's earlier alarm instead of adding a
        // second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        Log.e(TAG, "Scheduled - " + requestCode + " - " + action + " - " + calendar.getTime().toString());
    }

}
