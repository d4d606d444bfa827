/*
 * Schedules exact alarm broadcasts to WidgetAlarmReceiver so that the widgets are refreshed when
 * stored time-based data changes, along with a daily fetch, a sunrise data sync and one-off
 * notifications. scheduleUpdates is the entry point and takes a data key. For most keys the
 * matching method refreshes its widget, cancels its own block of request codes, parses the JSON
 * string from MasterDatabaseHelper.getResponse and sets one alarm for each future time through
 * scheduleWidgetUpdate. Android matches a PendingIntent by request code plus intent action, so
 * each data type gets its own action and block of codes. A later run replaces or cancels the
 * alarms of an earlier one. Notifications use the JSON "id" as their request code, and
 * cancelNotification and isScheduled rebuild that code to find the alarm.
 */
package selsazo.plugin.widgets_and_notifications.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;
import selsazo.plugin.widgets_and_notifications.widgetproviders.ChandrashtamaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.FestivalWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoraWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoroscopeWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.PanchangaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.TithiWidget;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetAlarmScheduler {

    private static final String TAG = "WidgetAlarmScheduler";
    /**
     * Each alarm kind has its own action, and these constants are package-private so other classes
     * in this package can compare against them. Two alarms with the same request code but
     * different actions do not replace each other.
     */
    static final String actionUpdatePanchanga = "com.selsazo.widgetplugin.updatePanchanga";
    static final String actionDataSync = "com.selsazo.widgetplugin.dailySync";
    static final String actionUpdateHora = "com.selsazo.widgetplugin.updateHora";
    static final String actionUpdateTithi = "com.selsazo.widgetplugin.updateTithi";
    static final String actionUpdateChandrashtama = "com.selsazo.widgetplugin.updateChandrashtama";
    static final String actionUpdateFestivals = "com.selsazo.widgetplugin.updateFestivals";
    static final String actionUpdateHoroscope = "com.selsazo.widgetplugin.updateHoroscope";
    static final String actionFetchPanchanga = "com.selsazo.widgetplugin.fetchPanchanga";
    static final String actionScheduledNotification = "com.selsazo.widgetplugin.scheduledNotification";

    /**
     * The instance fields serve the non-static methods. The static methods take a Context and get
     * their own AlarmManager and helper.
     */
    private MasterDatabaseHelper databaseHelper;
    private Context context;
    private AlarmManager alarmManager;

    public WidgetAlarmScheduler(Context context) {
        this.context = context;
        this.databaseHelper = new MasterDatabaseHelper(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * An unknown key matches no case and does nothing. "Panchanga" also books the sunrise data
     * sync. "Festival" only refreshes its widget and sets no alarm.
     */
    public void scheduleUpdates(String response){
        switch (response){
            case "Panchanga":
                schedulePanchangaUpdate(context);
                scheduleNextDataSync();
                break;
            case"Hora":
                scheduleHoraUpdate();
                break;
            case"Tithi":
                scheduleTithiUpdate();
                break;
            case "Chandrashtama":
                scheduleChandrashtamaUpdate();
                break;
            case"Horoscope":
                scheduleHoroscopeUpdate();
                break;
            case "Festival":
                AppUtils.updateWidget(context, FestivalWidget.class,"");
                break;
        }
    }

    /**
     * Refreshes the Hora widget and then clears request codes 510 to 534, which are 25 slots,
     * before it rebuilds the alarms.
     */
    private  void scheduleHoraUpdate(){
        String response = databaseHelper.getResponse("Hora");
        Log.e(TAG, "scheduleHoraUpdate - "+ response);
        AppUtils.updateWidget(context, HoraWidget.class,"");
        for(int i =510; i<535; i++){
            alarmManager.cancel(getAlarmIntent(context, actionUpdateHora, i));
        }
        if(response != null && !response.equals("")) {
            try {
                JSONArray hora = new JSONArray(response);
                // The request code is 510 plus the array index, not a count of scheduled alarms.
                // Entries already in the past therefore leave gaps; for example, if entries 0 to 3
                // are past, the first alarm gets code 514.
                for (int j = 0; j < hora.length(); j++) {
                    String startTime = hora.getJSONObject(j).getString("StartTime");
                    Date startDate = AppUtils.getDateFromString(context,AppUtils.timeFormatWithZone,startTime);
                    if(startDate!=null&& startDate.after(new Date())){
                        int alarmId = 510 + j;
                        scheduleWidgetUpdate(context, startDate, alarmId, actionUpdateHora);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "HoraExec: " + e.toString());
            }
        }
    }

    private  void scheduleTithiUpdate(){
        AppUtils.updateWidget(context, TithiWidget.class,"");
        String tithiResponse = databaseHelper.getResponse("Tithi");
        // Clears codes 550 to 554, though the loop below uses at most 550 to 552.
        for (int i = 550; i <555 ; i++) {
            alarmManager.cancel(getAlarmIntent(context, actionUpdateTithi, i));
        }
        if(tithiResponse!= null && !tithiResponse.equals("")) {
            try {
                JSONObject moonPhases = new JSONObject(tithiResponse);
                JSONArray tithi = moonPhases.getJSONArray("Moonphase");
                // number of alarms scheduled so far; at most three upcoming tithi changes
                int alarmID = 0;
                // Codes count only the alarms actually set, so they stay packed from 550. The
                // check after each entry stops once alarmID reaches 3, which means at most three
                // alarms. The check also runs on past entries, but it cannot fire until three
                // alarms are set.
                for (int i = 0; i < tithi.length(); i++) {
                    String startTime = tithi.getJSONObject(i).getString("startDate");
                    Date startDate = AppUtils.getDateFromString(context,AppUtils.timeFormatWithZone,startTime);
                    if (startDate != null && startDate.after(new Date())) {
                        scheduleWidgetUpdate(context, startDate, 550 + alarmID, actionUpdateTithi);
                        alarmID++;
                    }
                    if(alarmID >2) break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "TithiExec: " + e.toString());
            }
        }
    }

    private  void scheduleChandrashtamaUpdate(){
        AppUtils.updateWidget(context, ChandrashtamaWidget.class,"");
        String response = databaseHelper.getResponse("Chandrashtama");
        for(int i=650; i<655 ;i++){
            alarmManager.cancel(getAlarmIntent(context, actionUpdateChandrashtama, i));
        }
        if(response!= null && !response.equals("")) {
            try {
                JSONArray signArr = new JSONArray(response);
                // number of alarms scheduled so far; at most three upcoming changes
                int alarmID = 0;
                // Walks every "nakshatras" array inside each sign entry, in order, and treats them
                // as one list of change times.
                for (int i = 0; i < signArr.length(); i++) {
                    JSONObject signObj = signArr.getJSONObject(i);
                    JSONArray nakArr = signObj.getJSONArray("nakshatras");
                    for (int j = 0; j < nakArr.length(); j++) {
                        JSONObject nakObj = nakArr.getJSONObject(j);
                        String startTime = nakObj.getString("startDate");
                        Date startDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, startTime);
                        if (startDate != null && startDate.after(new Date())) {
                            scheduleWidgetUpdate(context, startDate, 650 + alarmID, actionUpdateChandrashtama);
                            alarmID++;
                        }
                        // A return is used instead of a break because it leaves both nested loops
                        // once three alarms (codes 650 to 652) are set.
                        if(alarmID >2) return;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "chandrashtamaExec: " + e.toString());
            }
        }
    }

    private  void scheduleHoroscopeUpdate(){
        AppUtils.updateWidget(context,HoroscopeWidget.class,"");
        String response = databaseHelper.getResponse("Horoscope");
        // Only codes 700 and 701 are cleared. The loop below increments alarmId with no upper
        // limit.
        alarmManager.cancel(getAlarmIntent(context, actionUpdateHoroscope, 700));
        alarmManager.cancel(getAlarmIntent(context, actionUpdateHoroscope, 701));
        if(response != null && !response.equals("")) {
            try {
                JSONArray horoscopeArr = new JSONArray(response);
                int alarmId = 700;
                for (int i = 0; i < horoscopeArr.length(); i++) {
                    String stringEndDate = horoscopeArr.getJSONObject(i).getString("EndDate");
                    // EndDate is parsed with its own fixed pattern, not the shared zoned pattern
                    // used by the other types.
                    Date endDate = AppUtils.getDateFromString(context,"yyyy-MM-dd HH:mm:ss",stringEndDate);
                    if (endDate != null && endDate.after(new Date())) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(endDate);
                        // Ten seconds here plus the three added in scheduleWidgetUpdate make the
                        // alarm fire 13 seconds after the end time. For example, an end time of
                        // 23:59:59 fires at 00:00:12.
                        calendar.add(Calendar.SECOND, 10);
                        scheduleWidgetUpdate(context, calendar.getTime(), alarmId, actionUpdateHoroscope);
                        alarmId++;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "HoroscopeExec: " + e.toString());
            }
        }
    }

    /**
     * This method is static, so it can be called with only a Context and no scheduler instance. It
     * makes its own MasterDatabaseHelper. The widget refresh at the end runs even when there is no
     * stored response.
     */
    static void schedulePanchangaUpdate(Context context){
        MasterDatabaseHelper databaseHelper = new MasterDatabaseHelper(context);
        String response = databaseHelper.getResponse("Panchanga");
        if(response != null && !response.equals("")) {
            HashMap<String,String> currentPanchanga = databaseHelper.getCurrentPanchanga(response);
            String nakshatraEnd = currentPanchanga.get("NakshatraEnd");
            Calendar nakshatraEndCalendar = Calendar.getInstance();
            nakshatraEndCalendar.setTime(AppUtils.getDateFromString(context,AppUtils.timeFormatWithZone,nakshatraEnd));
            nakshatraEndCalendar.add(Calendar.SECOND,30);
            String tithiEnd = currentPanchanga.get("TithiEnd");
            Calendar tithiEndCalendar = Calendar.getInstance();
            tithiEndCalendar.setTime(AppUtils.getDateFromString(context,AppUtils.timeFormatWithZone,tithiEnd));
            tithiEndCalendar.add(Calendar.SECOND,30);
            // The alarm targets whichever of the nakshatra and tithi ends comes first, with 30
            // seconds added. For example, a nakshatra end at 14:20:00 and a tithi end at 18:05:00
            // give 14:20:30, and the alarm fires at 14:20:33 after the extra 3 seconds.
            long firstEnd = Math.min(nakshatraEndCalendar.getTimeInMillis(),tithiEndCalendar.getTimeInMillis());

            Date date = new Date(firstEnd);
            // No alarm is set when the earlier end has already passed. Code 1001 is reused, so
            // calling this again replaces the pending Panchanga alarm.
            if(date.after(new Date())) {
                scheduleWidgetUpdate(context, date, 1001, actionUpdatePanchanga);
            }
        }
        AppUtils.updateWidget(context, PanchangaWidget.class,"");
    }

    private void scheduleNextDataSync(){

        String response = databaseHelper.getResponse("Panchanga");
        if(response != null && !response.equals("")) {
            try {
                JSONObject responseObj = new JSONObject(response);
                String sunriseTime = responseObj.getString("SunriseTime");
                Date currentSunriseTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,sunriseTime);
                Date nextSunriseTime = currentSunriseTime;
                // Uses today's SunriseTime while it is still ahead. If it has passed or could not
                // be parsed, NextSunriseTime is used instead.
                if (currentSunriseTime == null || currentSunriseTime.before(new Date())) {
                    String nextSunriseStr = responseObj.getString("NextSunriseTime");
                    nextSunriseTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,nextSunriseStr);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(nextSunriseTime);
                // Moves the time one minute on and then fixes the seconds at 10. For example, a
                // sunrise at 06:12:40 becomes 06:13:40 and then 06:13:10, and the alarm fires at
                // 06:13:13.
                calendar.add(Calendar.MINUTE, 1);
                calendar.set(Calendar.SECOND, 10);
                // Formats the time and parses it back with the same AppUtils pattern before
                // scheduling.
                String scheduledTime = AppUtils.getFormattedTime(context,calendar.getTime(), AppUtils.timeFormatWithZone);
                Date nextSunriseTimeWithExtTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,scheduledTime);

                scheduleWidgetUpdate(context, nextSunriseTimeWithExtTime, 999, actionDataSync);
            } catch (JSONException e) {
                Log.e(TAG , "HoroscopeExec: "+e.toString());
            }
        }
    }

    /**
     * Every widget alarm lands 3 seconds after the requested time. RTC_WAKEUP with setExact wakes
     * the device at that wall-clock moment. A later call with the same id and action matches the
     * same PendingIntent, so it replaces the earlier alarm instead of adding a second one.
     */
    private static void  scheduleWidgetUpdate(Context context, Date date, int id, String action){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, 3);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetAlarmReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        Log.e(TAG , "Scheduled - "+id+" - "+action +" - "+ calendar.getTime().toString());
    }

    /**
     * Sets a repeating daily alarm at 00:01:00 under code 1000. Only the hour, minute and second
     * are set, so the milliseconds of the current time carry over.
     */
    public static void scheduleDailyUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WidgetAlarmReceiver.class);
        intent.setAction(actionFetchPanchanga);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);

        // If the scheduled time has already passed for today, schedule for the next day
        if (calendar.getTimeInMillis() < new Date().getTime()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Builds a PendingIntent that matches the ones the scheduling methods create. Matching uses
     * only the request code and the intent's action and component, so flags and extras do not stop
     * alarmManager.cancel from finding the alarm. If no such PendingIntent exists yet, this call
     * creates one.
     */
    private static PendingIntent getAlarmIntent(Context context, String action, int id) {
        Intent intent = new Intent(context, WidgetAlarmReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context,id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Expects JSON with an integer-string "id" and a "trigger" object whose "at" field holds a
     * timestamp with milliseconds. The whole JSON string travels with the broadcast as the
     * "notificationData" extra. Any failure, whether bad JSON, a bad date or a non-numeric id, is
     * logged and no alarm is set.
     */
    public void scheduleNotification(Context context, String jsonData){
        try {
            JSONObject eventJson = new JSONObject(jsonData);
            String requestID = eventJson.getString("id");
            JSONObject trigger = eventJson.getJSONObject("trigger");
            String triggerTime = trigger.getString("at");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            // The SimpleDateFormat "Z" pattern reads numeric offsets such as +0000 but not a
            // literal trailing Z. A UTC value ending in Z is therefore rewritten to end in +0000
            // before parsing.
            triggerTime = triggerTime.replaceAll("Z$", "+0000");
            Date date = formatter.parse(triggerTime);
            long triggerTimestamps = date.getTime();
            Intent intent = new Intent(context, WidgetAlarmReceiver.class);
            intent.putExtra("notificationData", jsonData);
            intent.setAction(actionScheduledNotification);
            // The request code is the numeric id, so scheduling the same id again replaces the
            // earlier notification alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(requestID), intent, 0);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimestamps, pendingIntent);
            Log.e(TAG , "Scheduled - "+Integer.parseInt(requestID) +" - "+ actionScheduledNotification + " - "+ date.toString());
        } catch (Exception ex){
            Log.e(TAG, "ShceduleErr: " + ex.toString());
        }
    }

    /**
     * Clears the alarm first and then cancels the PendingIntent itself. This also lets
     * isScheduled's FLAG_NO_CREATE lookup return null afterwards. A non-numeric id throws
     * NumberFormatException, because nothing here catches it.
     */
    public void cancelNotification(String requestID){
        PendingIntent pendingIntent = getAlarmIntent(context, actionScheduledNotification, Integer.parseInt(requestID));
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates one, so
     * the result reports whether a notification with this id is pending.
     */
    public boolean isScheduled(String requestID) {
        Intent intent = new Intent(context, WidgetAlarmReceiver.class);
        intent.setAction(actionScheduledNotification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(requestID), intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }
}
