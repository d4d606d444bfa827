/*
 * Caches server JSON responses in SQLite for widgets and notifications, and answers questions
 * about what is current now. The scheduler table holds one row with a single update window, and
 * the master table holds one row per named feed with its response text, enabled flag, arguments
 * and its own update window. Writers store a response and then schedule alarms or transit
 * notifications. Readers load the stored text, parse it and pick the entry whose time range
 * contains the present moment. Every database method opens its own handle and closes it before
 * returning.
 */
package selsazo.plugin.widgets_and_notifications.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.alarms.WidgetAlarmScheduler;
import selsazo.plugin.widgets_and_notifications.notifications.TransitNotificationScheduler;
import selsazo.plugin.widgets_and_notifications.pojo.Chandrashtama;
import selsazo.plugin.widgets_and_notifications.pojo.Entity;
import selsazo.plugin.widgets_and_notifications.pojo.Festival;
import selsazo.plugin.widgets_and_notifications.pojo.Hora;
import selsazo.plugin.widgets_and_notifications.pojo.Horoscope;
import selsazo.plugin.widgets_and_notifications.pojo.Tithi;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database helper:
 * Store all the configuration data in database to be used in widgets and notifications
 */

public class MasterDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag shared by every parse-error branch below, each of which logs and then falls back to
     * a null, empty or false result.
     */
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "MasterDatabase.db";
    /**
     * Raising this value makes the platform call onUpgrade, which drops both tables, so all cached
     * responses and enabled flags are lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Each method reassigns it before use, so no method may rely on a handle opened by another. It
     * belongs to the instance, so helpers on different threads (the sync worker, the main thread)
     * never write through each other's handle.
     */
    private SQLiteDatabase db;

    /**
     * Holds exactly one row, inserted in onCreate; updates use a null where clause, so they
     * rewrite that single row.
     */
    private static final String schedulerTable = "UPDATE_SCHEDULER_TABLE";
    /**
     * Keyed by name, and only the ten names seeded in onCreate have rows, so an update for any
     * other name changes nothing.
     */
    private static final String masterTable = "MASTER_DATA_TABLE";

    /**
     * These ten strings are both the primary keys of the master table rows and the switch values
     * checked in isUptoDate and updateDataString.
     */
    public static final String Hora = "Hora";
    public static final String Tithi = "Tithi";
    public static final String Festival = "Festival";
    public static final String FastingDays = "FastingDays";
    public static final String Chandrashtama = "Chandrashtama";
    public static final String Horoscope = "Horoscope";
    public static final String DasaBukti = "DasaBukti";
    public static final String Auspicious = "Auspicious";
    public static final String Panchanga = "Panchanga";
    public static final String Transits = "Transits";

    /**
     * Needed for date parsing and formatting through AppUtils and handed on to the alarm and
     * notification schedulers.
     */
    private Context context;


    /**
     * Nothing is opened here; SQLiteOpenHelper creates or opens the file lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public MasterDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs once when the file is first created; it seeds every row that later updates depend on,
     * because the update methods never insert rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //create fields
        //scheduler table - to schedule when notification should be checked
        db.execSQL("create table " + schedulerTable
                + "(lastUpdated text, nextUpdate text, status INTEGER DEFAULT 0); ");

        //initial data
        db.execSQL("INSERT INTO " + schedulerTable + "(lastUpdated, nextUpdate, status) VALUES ('', '', 0)");

        //master table
        db.execSQL("create table " + masterTable
                + "(name text primary key, responseText text, status INTEGER DEFAULT 0, args text, lastUpdated text, nextUpdate text); ");

        // The ten master inserts go into one transaction, so either all feed rows exist or none
        // do; every seeded row starts disabled with empty text and an empty update window.
        db.beginTransaction();

        //initial data
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Hora + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Tithi + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Festival + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + FastingDays + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Chandrashtama + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Horoscope + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + DasaBukti + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Transits + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Auspicious + "', '', 0, '','')");
        db.execSQL("INSERT INTO " + masterTable + "(name, responseText, status, lastUpdated, nextUpdate) "
                + "VALUES ('" + Panchanga + "', '', 0, '','')");
        // Without marking the transaction successful, endTransaction would roll back all ten
        // inserts.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A version change does not migrate data: both tables are dropped and rebuilt with fresh empty
     * seed rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + masterTable);
        db.execSQL("DROP TABLE IF EXISTS " + schedulerTable);
        // Reuses onCreate, so the rebuilt schema always matches a fresh install.
        onCreate(db);
    }

    /**
     * Returns false only when the stored window strictly contains the present, that is lastUpdated
     * is before now and nextUpdate is after now. With a window from 06:00 to 06:00 the next day
     * and a current time of 14:00, the result is false; a missing row, an unparsable value or a
     * time outside the window all give true.
     */
    public boolean isUpdateRequired() {

        db = getReadableDatabase();

        Cursor cursor = db.query(schedulerTable,
                new String[]{"lastUpdated", "nextUpdate"},
                null, null, null, null, null);

        // The table holds a single row, so reading only the first row is enough.
        if (cursor.moveToFirst()) {
            Date lastUpdateTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,
                    cursor.getString(cursor.getColumnIndex("lastUpdated")));
            Date nextUpdateTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,
                    cursor.getString(cursor.getColumnIndex("nextUpdate")));

            // A null from either parse, for example after the seeded empty strings, skips the
            // window test and falls through to true.
            if (lastUpdateTime != null && nextUpdateTime != null) {

                // Both ends are strict comparisons, so a time exactly equal to either end counts
                // as outside the window.
                if (lastUpdateTime.before(new Date()) && nextUpdateTime.after(new Date())) {
                    cursor.close();
                    db.close();
                    return false;
                }
            }
        }

        // The early return path closes the cursor and database itself; this path covers no row, a
        // null parse and a time outside the window.
        cursor.close();
        db.close();
        return true;
    }

    /**
     * Returns the raw nextUpdate text without parsing it, or an empty string when the table has no
     * row.
     */
    public String nextPanchangaUpdate() {

        db = getReadableDatabase();

        Cursor cursor = db.query(schedulerTable,
                new String[]{"lastUpdated", "nextUpdate"},
                null, null, null, null, null);

        String nextUpdate = "";
        if (cursor.moveToFirst()) {
            nextUpdate = cursor.getString(cursor.getColumnIndex("nextUpdate"));
        }

        cursor.close();
        db.close();
        return nextUpdate;
    }

    /**
     * Records a new global update window; isUpdateRequired, isCurrentPanchangaAvailable and the
     * Panchanga and Hora cases of isUptoDate all read this window.
     */
    public void updateScheduleTime(String lastUpdated, String nextUpdate) {

        db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("lastUpdated", lastUpdated);
        values.put("nextUpdate", nextUpdate);
        // Also sets the scheduler status flag to 1 whenever a window is written.
        values.put("status", 1);

        // A null where clause targets every row, which is the one seeded row.
        db.update(schedulerTable, values, null, null);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Stores a fresh response for one feed, stamps lastUpdated with the current time, and then
     * schedules the follow-up work for that feed. The name must match a seeded row, or the update
     * touches zero rows, though scheduling still runs.
     */
    public void updateDataString(String name, String responseText, String nextUpdate) {

        db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("responseText", responseText);
        // lastUpdated is always the moment of writing, in the same zoned format that isUptoDate
        // later parses.
        values.put("lastUpdated", AppUtils.getFormattedTime(context, new Date(), AppUtils.timeFormatWithZone));
        values.put("nextUpdate", nextUpdate);

        db.update(masterTable, values, "name=?", new String[]{name});

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // The database is closed before this point, so getEntity opens its own handle and reads
        // the just-committed row, including the enabled flag and args that
        // updateNotificationStatus set.
        if (name.equals(Transits)) {
            Entity entity = getEntity(Transits);
            TransitNotificationScheduler.scheduleTransitNotifications(context,entity);
        } else {
            // Every other feed name, Panchanga and Hora included, goes to the widget alarm
            // scheduler keyed by that name.
            new WidgetAlarmScheduler(context).scheduleUpdates(name);
        }
    }

    /**
     * Writes the enabled flag as 1 or 0 together with its argument string; getEntity reads the
     * flag back as enabled only when it equals 1.
     */
    public void updateNotificationStatus(String name, boolean status, String param) {

        db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        // Any value other than 1 reads back as disabled in getEntity, so only true maps to
        // enabled.
        values.put("status", (status) ? 1 : 0);
        values.put("args", param);

        db.update(masterTable, values, "name=?", new String[]{name});

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Decides whether a feed's cached data can still be used, and the rule depends on the feed.
     * Panchanga and Hora use the global scheduler window, Auspicious uses its own row window, and
     * every other feed also needs responseText to parse as a JSON object or array. A missing row
     * or an empty timestamp gives false.
     */
    public boolean isUptoDate(String name) {

        db = getReadableDatabase();
        String responseText, lastUpdate, nextUpdate;

        Cursor cursor = db.query(masterTable,
                new String[]{"responseText", "lastUpdated", "nextUpdate"},
                "name=?", new String[]{name}, null, null, null);

        if (cursor.moveToFirst()) {
            responseText = cursor.getString(cursor.getColumnIndex("responseText"));
            lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdated"));
            nextUpdate = cursor.getString(cursor.getColumnIndex("nextUpdate"));
            // The cursor and database are closed before any branch runs, because isUpdateRequired
            // reassigns the shared db field and closes its own handle.
            cursor.close();
            db.close();

            // The seeded rows hold empty strings, so a feed that has never been written is
            // reported as out of date here before any parsing happens.
            if (nextUpdate == null || nextUpdate.equals("") || lastUpdate == null || lastUpdate.equals(""))
                return false;

            Date lastUpdateTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, lastUpdate);
            Date nextUpdateTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, nextUpdate);

            //compare if till date time interval is valid and response is valid
            if (name.equals(Panchanga) || name.equals(Hora)) {
                // For these two feeds the row's own timestamps are read but not used; only the
                // scheduler window decides.
                return !isUpdateRequired();
            } else if (name.equals(Auspicious)) {
                // Auspicious data is treated as current from its window alone, without the JSON
                // validity check that the other feeds need.
                return (nextUpdateTime != null && lastUpdateTime != null &&
                        nextUpdateTime.after(new Date()) && lastUpdateTime.before(new Date()));
            } else
                return (nextUpdateTime != null && lastUpdateTime != null &&
                        nextUpdateTime.after(new Date()) && lastUpdateTime.before(new Date()) &&
                        isJSONValid(responseText));
        }

        // Reached only when no row matches the name.
        cursor.close();
        db.close();
        return false;
    }

    /**
     * Returns the stored text for a feed, or an empty string when no row matches; a seeded but
     * never-updated feed also returns an empty string.
     */
    public String getResponse(String name) {

        db = getReadableDatabase();

        Cursor cursor = db.query(masterTable,
                new String[]{"responseText"},
                "name=?", new String[]{name}, null, null, null);

        // This default is returned when the query finds no row.
        String responseText = "";
        if (cursor.moveToFirst()) {
            responseText = cursor.getString(cursor.getColumnIndex("responseText"));
        }

        cursor.close();
        db.close();
        return responseText;
    }

    /**
     * Builds an Entity from one master row. When the name has no row, a freshly constructed Entity
     * with no setters applied is returned.
     */
    public Entity getEntity(String name) {

        db = getReadableDatabase();

        Entity entity = new Entity();

        Cursor cursor = db.query(masterTable,
                new String[]{"name", "responseText", "status", "args"},
                "name=?", new String[]{name}, null, null, null);

        if (cursor.moveToFirst()) {
            entity.setName(cursor.getString(cursor.getColumnIndex("name")));
            entity.setResponse(cursor.getString(cursor.getColumnIndex("responseText")));
            // The status column maps to a boolean by equality with 1, mirroring
            // updateNotificationStatus.
            entity.setEnabled(cursor.getInt(cursor.getColumnIndex("status")) == 1);
            entity.setParameters(cursor.getString(cursor.getColumnIndex("args")));
        }

        cursor.close();
        db.close();
        return entity;
    }

    /**
     * Static, so callers can pass stored text without a helper instance. It expects a JSON array
     * of objects with StartTime, EndTime and HoraName, and returns the first slot whose range
     * strictly contains now, or null when there is no match or the JSON is malformed. response
     * must not be null.
     */
    public static Hora getCurrentHora(Context context, String response) {
        try {
            // An empty string means nothing has been cached yet, and the method returns null
            // without parsing.
            if (!response.equals("")) {
                JSONArray responseArray = new JSONArray(response);

                // Entries are tested in array order, so if slots overlap, the earlier one wins.
                for (int i = 0; i < responseArray.length(); i++) {

                    String startTime = responseArray.getJSONObject(i).getString("StartTime");
                    String endTime = responseArray.getJSONObject(i).getString("EndTime");

                    Date startDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, startTime);
                    Date endDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, endTime);

                    // With slots from 10:00 to 11:00 and 11:00 to 12:00 and a current time of
                    // 10:30, the first matches; at exactly 11:00 neither strict test holds for the
                    // first slot, and the second matches only after 11:00.
                    if (startDate != null && endDate != null && startDate.before(new Date()) && endDate.after(new Date())) {

                        Hora hora = new Hora();
                        hora.setHoraName(responseArray.getJSONObject(i).getString("HoraName"));
                        hora.setStartTime(startTime);
                        hora.setEndTime(endTime);
                        return hora;
                    }
                }
            }
        } catch (JSONException e) {

            Log.e(TAG, "HoraExec: " + e.toString());
        }
        // Reached on empty input, when no slot contains now, or after a logged JSON error.
        return null;
    }

    /**
     * Same scan as getCurrentHora, but the array sits under the Moonphase key of a top-level
     * object, and each entry adds tithiName and moonPhase. It returns null when nothing matches
     * and needs a non-null response.
     */
    public static Tithi getCurrentTithi(Context context, String response) {
        try {
            if (!response.equals("")) {
                // A response that is a bare array, or an object without Moonphase, throws here and
                // ends in the catch, which returns null.
                JSONArray responseArray = new JSONObject(response).getJSONArray("Moonphase");

                for (int i = 0; i < responseArray.length(); i++) {

                    //convert to date
                    String startTime = responseArray.getJSONObject(i).getString("startDate");
                    String endTime = responseArray.getJSONObject(i).getString("endDate");

                    Date startDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, startTime);
                    Date endDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, endTime);

                    if (startDate != null && endDate != null && startDate.before(new Date()) && endDate.after(new Date())) {
                        String tithiName = responseArray.getJSONObject(i).getString("tithiName");

                        Tithi tithi = new Tithi();
                        tithi.setTithiName(tithiName);
                        tithi.setMoonPhase(responseArray.getJSONObject(i).getString("moonPhase"));
                        tithi.setStartTime(startTime);
                        tithi.setEndTime(endTime);
                        return tithi;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "TithiExec: " + e.toString());
        }

        return null;
    }

    /**
     * Finds the entry whose range contains now and returns the tithiName of the entry right after
     * it. In a three-entry array where entry 1 is current, it returns entry 2's name. It returns
     * an empty string when nothing is current, when the current entry is the last one, or on a
     * parse error.
     */
    public String getNextTithi(String response) {
        try {
            if (!response.equals("")) {
                JSONArray responseArray = new JSONObject(response).getJSONArray("Moonphase");

                for (int i = 0; i < responseArray.length(); i++) {

                    //convert to date
                    String startTime = responseArray.getJSONObject(i).getString("startDate");
                    String endTime = responseArray.getJSONObject(i).getString("endDate");

                    Date startDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, startTime);
                    Date endDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, endTime);

                    if (startDate != null && endDate != null && startDate.before(new Date()) &&
                            endDate.after(new Date())) {

                        // The bounds check stops the lookahead from reading past the array; when
                        // the current entry is last, the loop simply ends.
                        if (i < responseArray.length()-1) {
                            i++;
                            return responseArray.getJSONObject(i).getString("tithiName");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "TithiExec: " + e.toString());
        }

        // This empty string stands for both no next entry and a parse error.
        return "";
    }

    /**
     * Reads the Festival row itself and returns every event on days dated today or later, in array
     * order, with one Festival per event. Each day object needs CurrentDate and Events, and each
     * event needs EventName and Description. A JSON error keeps the festivals added before the
     * error and drops the rest.
     */
    public ArrayList<Festival> getAllFestivals() {
        String response = getResponse(Festival);
        ArrayList<Festival> list = new ArrayList<>();

        // Unlike the static variant, a null from the database is also tolerated here.
        if(response == null || response.equals(""))
            return list;

        try {
            //{"CurrentDate":"2019-04-03","Events":[{"EntryType":2,"From":"19:20:00","EventName":"Morning Fast End and Thushti_03","To":"01:47:00",
            // "InvSubCategory":0,"ShortName":"Morning Fast End and Thushti_03","Description":"Morning Fast...","Id":3,"THId":2}]}]
            JSONArray responseArray = new JSONArray(response);
            Festival festival;

            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject object = responseArray.getJSONObject(i);
                String currentDate = object.getString("CurrentDate");
                Date fest_date = AppUtils.getDateFromString(context, "yyyy-MM-dd", currentDate);

                // The date is parsed as day only, so it falls at midnight; a plain after(now)
                // check would drop today, which is why isToday is tested as well.
                if (fest_date != null && (DateUtils.isToday(fest_date.getTime()) || fest_date.after(new Date()))) {
                    JSONArray events = object.getJSONArray("Events");
                    for (int e = 0; e < events.length(); e++) {
                        JSONObject event = events.getJSONObject(e);
                        String title = event.getString("EventName");
                        String desc = event.getString("Description");
                        String img_url = "";
                        // url is optional; an event without it gets an empty image URL instead of
                        // throwing.
                        if (event.has("url")){
                            img_url = event.getString("url");
                        }

                        festival = new Festival(title, currentDate, img_url, desc);
                        list.add(festival);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "FestError: " + e.toString());
        }
        return list;
    }


    /**
     * Static variant that takes the response directly and returns only the events of the first day
     * that is today and has at least one event. response must not be null, because it is compared
     * with equals before any null check.
     */
    public static ArrayList<Festival> getTodayFestivals(Context context, String response) {
        ArrayList<Festival> list = new ArrayList<>();

        // An empty response gives an empty list; a null response would throw here.
        if(response.equals(""))
            return list;

        try {
            //{"CurrentDate":"2019-04-03","Events":[{"EntryType":2,"From":"19:20:00","EventName":"Morning Fast End and Thushti_03","To":"01:47:00",
            // "InvSubCategory":0,"ShortName":"Morning Fast End and Thushti_03","Description":"Morning Fast...","Id":3,"THId":2}]}]
            JSONArray responseArray = new JSONArray(response);
            Festival festival;

            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject object = responseArray.getJSONObject(i);
                String currentDate = object.getString("CurrentDate");
                Date fest_date = AppUtils.getDateFromString(context, "yyyy-MM-dd", currentDate);

                JSONArray events = object.getJSONArray("Events");

                // Events is read before the date test, so a day missing that key throws even if it
                // is not today, and the catch then returns what has been collected.
                if (fest_date != null && (DateUtils.isToday(fest_date.getTime()) && (events.length() > 0))) {
                    for (int e = 0; e < events.length(); e++) {
                        JSONObject event = events.getJSONObject(e);
                        String title = event.getString("EventName");
                        String desc = event.getString("Description");
                        String img_url = "";
                        if (event.has("url")){
                            img_url = event.getString("url");
                        }

                        festival = new Festival(title, currentDate, img_url, desc);
                        list.add(festival);
                    }
                    // Stops after the first matching day, so a duplicate entry for today would not
                    // add its events twice.
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "FestError: " + e.toString());
        }
        return list;
    }

    /**
     * Walks signs and then their nakshatra ranges in array order and returns the first range that
     * strictly contains now, carrying the enclosing sign. It returns null for null or empty input,
     * when nothing matches, or on malformed JSON.
     */
    public static Chandrashtama getCurrentChandrashtama(Context context, String response) {
        if (response == null || response.equals(""))
            return null;

        try {
            //[{"sng":15,"sign":"Cancer","nakshatras":[{"nkt":2,"nakshatra":"Mrigasira","startDate":"2019-04-03 10:50:00",
            // "endDate":"2019-04-05 12:01:00"},{"nkt":3,"nakshatra":"Ardra","startDate":"2019-04-05 12:02:00","endDate":"2019-04-07 13:13:00"},
            // {"nkt":4,"nakshatra":"Punarvasu","startDate":"2019-04-07 13:14:00","endDate":"2019-04-09 14:25:00"},{"nkt":5,"nakshatra":"Pushya",
            // "startDate":"2019-04-09 14:26:00","endDate":"2019-04-11 15:37:00"},{"nkt":6,"nakshatra":"Aslesha","startDate":"2019-04-11 15:38:00",
            // "endDate":"2019-04-13 16:49:00"},{"nkt":7,"nakshatra":"Makha","startDate":"2019-04-13 16:50:00","endDate":"2019-04-15 18:01:00"},
            JSONArray responseArray = new JSONArray(response);

            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject object = responseArray.getJSONObject(i);
                String sign = object.getString("sign");
                JSONArray nakshatras = object.getJSONArray("nakshatras");

                // The inner loop covers every nakshatra of a sign before the outer loop moves to
                // the next sign, so an earlier sign wins over a later one with an overlapping
                // range.
                for (int nk = 0; nk < nakshatras.length(); nk++) {
                    String nakshatra_name = nakshatras.getJSONObject(nk).getString("nakshatra");
                    String start_date = nakshatras.getJSONObject(nk).getString("startDate");
                    String end_date = nakshatras.getJSONObject(nk).getString("endDate");

                    Date startDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, start_date);
                    Date endDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, end_date);

                    // Only the range is compared; the user's sign and star play no part here,
                    // unlike in getNextChandrashtama.
                    if (startDate != null && endDate != null && startDate.before(new Date()) && endDate.after(new Date())) {

                        return new Chandrashtama(nakshatra_name, sign, start_date, end_date);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "ChandrashtamaExec: " + e.toString());
        }

        return null;
    }

    /**
     * Looks ahead for the user's own period: the first entry whose sign equals the stored moon
     * sign, whose nakshatra equals the stored birth star, and whose start is strictly after now.
     * The match is exact and case-sensitive.
     */
    public Chandrashtama getNextChandrashtama(String response) {

        // Both values come from the users store and are compared with equals, so they must not be
        // null.
        String moonSign = UsersDatabaseAdapter.getMoonSign(context);
        String birthStar = UsersDatabaseAdapter.getBirthStar(context);

        if (response == null || response.equals(""))
            return null;

        try {
            //[{"sng":15,"sign":"Cancer","nakshatras":[{"nkt":2,"nakshatra":"Mrigasira","startDate":"2019-04-03 10:50:00",
            // "endDate":"2019-04-05 12:01:00"},{"nkt":3,"nakshatra":"Ardra","startDate":"2019-04-05 12:02:00","endDate":"2019-04-07 13:13:00"},
            // {"nkt":4,"nakshatra":"Punarvasu","startDate":"2019-04-07 13:14:00","endDate":"2019-04-09 14:25:00"},{"nkt":5,"nakshatra":"Pushya",
            // "startDate":"2019-04-09 14:26:00","endDate":"2019-04-11 15:37:00"},{"nkt":6,"nakshatra":"Aslesha","startDate":"2019-04-11 15:38:00",
            // "endDate":"2019-04-13 16:49:00"},{"nkt":7,"nakshatra":"Makha","startDate":"2019-04-13 16:50:00","endDate":"2019-04-15 18:01:00"},
            JSONArray responseArray = new JSONArray(response);

            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject object = responseArray.getJSONObject(i);
                String sign = object.getString("sign");
                JSONArray nakshatras = object.getJSONArray("nakshatras");

                for (int nk = 0; nk < nakshatras.length(); nk++) {
                    String nakshatra_name = nakshatras.getJSONObject(nk).getString("nakshatra");
                    String start_date = nakshatras.getJSONObject(nk).getString("startDate");
                    String end_date = nakshatras.getJSONObject(nk).getString("endDate");

                    Date startDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, start_date);
                    // A period that has already started, including one in progress now, is
                    // skipped; only future starts qualify. endDate is never parsed, so it is
                    // passed through as text.
                    if (moonSign.equals(sign) && birthStar.equals(nakshatra_name) && (startDate != null && startDate.after(new Date()))) {
                        return new Chandrashtama(nakshatra_name, sign, start_date, end_date);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "ChandrashtamaExec: " + e.toString());
        }

        return null;
    }

    /**
     * Reads the Horoscope row itself and returns the first prediction whose EndDate is after now,
     * or null when there is none.
     */
    public Horoscope getCurrentHoroscope() {
        Entity entity = getEntity(Horoscope);
        if (entity.getResponse().equals(""))
            return null;

        try {
            //[{"GroupId":"1","sno":"1","Rashi":"'ARIES'","outlook":"'N'","Prediction_1":"'Health is bound to improve'",
            // "Prediction_2":"'Avoid worry and anxiety'","Prediction_3":"'Minor health problems possible, so, be careful.'","Prediction_4":"'Defeat over challenging opponents'",
            // "StartDate":"'2019-01-05'","EndDate":"'2019-01-18'","prediction_general":"'Health is bound to improve - Avoid worry and anxiety - Minor health problems possible, so, be careful. - Defeat over challenging opponents  \r\n<br><br><b>LOVE</b> : Marriage/engagement, family matters, children prominent. \r\n<br><b>CAREER</b> : Contract work, CA,  agent, trainer, travell\r\n<br><b>FINANCE</b> : Start new ventures  \r\n<br><br><b>LUCKY DAYS</b> : Wednesday, Thursday, Friday, Saturday \r\n<b>LUCKY COLORS</b> : Red, Orange, Pink, Magenta \r\n<b>LUCKY NUMBERS</b> : 8, 9 \r\n<br><br>"}]
            JSONArray responseArray = new JSONArray(entity.getResponse());
            // Entries are scanned in order, and the first one not yet expired is returned,
            // whatever its start date.
            for (int i = 0; i < responseArray.length(); i++) {

                Horoscope horoscope = new Horoscope();
                horoscope.setHoroscope(responseArray.getJSONObject(i).getString("prediction_general"));

                String end_date = responseArray.getJSONObject(i).getString("EndDate");
                horoscope.setEndTime(end_date);

                // This parse uses a plain date-time pattern instead of the zoned format used for
                // the other feeds, so EndDate must match that pattern; if it does not, the result
                // is null and the entry is skipped.
                Date endDate = AppUtils.getDateFromString(context, "yyyy-MM-dd HH:mm:ss", end_date);
                // An entry whose end cannot be parsed is skipped rather than accepted.
                if (endDate != null && endDate.after(new Date())) {
                    return horoscope;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "HoroscopeExec: " + e.toString());
        }

        return null;
    }

    /**
     * Returns NakshatraName from the nakshatra object of a panchanga response, with no time check.
     * getCurrentPanchanga instead moves on to the next name once the end time has passed. Any
     * failure gives an empty string.
     */
    public String getCurrentStar(String response) {
        if (response == null || response.equals(""))
            return "";

        //retrieve nakshatra from panchang response {"nakshatra":{"NakshatraName":"ASWINI","NakshatraEnd":"2019-04-24 13:52:00","NakshatraLord":{"__enum":"Ketu"},
        // "NakshatraDegree":"361.31 ","NakshatraQuarter":"0","NextNakshatraName":"BHARANI","NextNakshatraEnd":"2019-04-25 11:24:00",
        // "NextToNextNakshatraName":"KRITTIKA","NextToNextNakshatraEnd":"2019-04-26 09:50:00"},
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONObject nakshatraObj = responseObject.getJSONObject("nakshatra");
            // The broad Exception catch also covers a non-object response or a missing key.
            return nakshatraObj.getString("NakshatraName");

        } catch (Exception e) {
            Log.e(TAG, "PanchangaExec: " + e.toString());
        }

        return "";
    }

    /**
     * Derives the moon sign from the Moon's longitude in PositionList. Each 30 degrees selects one
     * entry of AppUtils.moonSigns, so a longitude of 95.7 truncates to 95, and 95 divided by 30
     * gives index 3.
     */
    public String getCurrentSign(String response)
    {
        if (response == null || response.equals(""))
            return "";

        try {
            //{ "PositionList":[{ "PlanetPlanetName":"Sun", "LongitudeCalculations":{"LongitudeValue":21.4384915},
            JSONObject responseObject = new JSONObject(response);
            JSONArray positionArray = responseObject.getJSONArray("PositionList");

            // If no Moon entry exists, the string 0 stays in place and the first sign is returned
            // instead of an error.
            String moonLocation = "0";
            for (int p=0; p<positionArray.length(); p++)
            {
                if (positionArray.getJSONObject(p).getString("PlanetPlanetName").equals("Moon"))
                {
                    moonLocation = positionArray.getJSONObject(p).getJSONObject("LongitudeCalculations").getString("LongitudeValue");
                    break;
                }
            }
            // intValue truncates toward zero before the integer division. Any failure from a
            // non-numeric value or an index outside the array is caught below and returns an empty
            // string.
            int moonPos = Double.valueOf(moonLocation).intValue() / 30;
            return AppUtils.moonSigns[moonPos];
        } catch (Exception e) {
            Log.e(TAG, "PanchangaExec: " + e.toString());
        }

        return "";
    }

    /**
     * Has the same meaning as the scheduler window check: true only while the stored window
     * contains now.
     */
    public boolean isCurrentPanchangaAvailable() {
        return !isUpdateRequired();
    }

    /**
     * Flattens a panchanga response into string keys: the good, poison and danger time bounds, the
     * Best day and night Gowri slots, and the nakshatra and tithi in force now. Keys are added in
     * that order, so an exception partway through returns a partly filled map; empty input returns
     * an empty map.
     */
    public HashMap<String, String> getCurrentPanchanga(String response) {
        HashMap<String, String> values = new HashMap<>();
        // Callers get an empty map instead of null, so a key lookup simply returns null.
        if (response == null || response.equals(""))
            return values;
        try {
            JSONObject responseObject = new JSONObject(response);

            //GOOD_POOR_BAD TIME
            values.put("GoodTimeStart", responseObject.getJSONObject("specialKalas").getString("GoodTimeStart"));
            values.put("GoodTimeEnd", responseObject.getJSONObject("specialKalas").getString("GoodTimeEnd"));
            values.put("PoisonTimeStart", responseObject.getJSONObject("specialKalas").getString("PoisonTimeStart"));
            values.put("PoisonTimeEnd", responseObject.getJSONObject("specialKalas").getString("PoisonTimeEnd"));
            values.put("DangerTimeStart", responseObject.getJSONObject("specialKalas").getString("DangerTimeStart"));
            values.put("DangerTimeEnd", responseObject.getJSONObject("specialKalas").getString("DangerTimeEnd"));

            //GOWRI TIME
            //"GowriTimes":{"DayTimes":[{"Name":"Worst","Quality":"Bad","StartTime":"2019-04-24 06:26:00","EndTime":"2019-04-24 07:54:00"},
            // {"Name":"Bad","Quality":"Bad","StartTime":"2019-04-24 07:54:00","EndTime":"2019-04-24 09:24:00"},
            // {"Name":"Good","Quality":"Best","StartTime":"2019-04-24 09:24:00","EndTime":"2019-04-24 10:54:00"},
            // {"Name":"Poor","Quality":"Poor","StartTime":"2019-04-24 10:54:00","EndTime":"2019-04-24 12:24:00"},
            // {"Name":"Excellent","Quality":"Good","StartTime":"2019-04-24 12:24:00","EndTime":"2019-04-24 13:54:00"},
            // {"Name":"Best","Quality":"Good","StartTime":"2019-04-24 13:54:00","EndTime":"2019-04-24 15:24:00"}],
            // "NightTimes":[{"Name":"Worst","Quality":"Bad","StartTime":"2019-04-24 18:54:00","EndTime":"2019-04-24 20:25:00"},
            // {"Name":"Bad","Quality":"Bad","StartTime":"2019-04-24 20:25:00","EndTime":"2019-04-24 21:56:00"},
            // {"Name":"Good","Quality":"Best","StartTime":"2019-04-24 21:56:00","EndTime":"2019-04-24 23:27:00"},
            // {"Name":"Poor","Quality":"Poor","StartTime":"2019-04-24 23:27:00","EndTime":"2019-04-25 00:59:00"},
            // {"Name":"Excellent","Quality":"Good","StartTime":"2019-04-25 00:59:00","EndTime":"2019-04-25 02:31:00"},
            // {"Name":"Best","Quality":"Good","StartTime":"2019-04-25 02:31:00","EndTime":"2019-04-25 04:03:00"}]}
            JSONArray dayTimes = responseObject.getJSONObject("GowriTimes").getJSONArray("DayTimes");
            JSONArray nightTimes = responseObject.getJSONObject("GowriTimes").getJSONArray("NightTimes");

            // Only the first slot named Best is used for each half; if none exists, the Gowri1 or
            // Gowri2 keys are absent.
            for (int d = 0; d < dayTimes.length(); d++) {
                if (dayTimes.getJSONObject(d).getString("Name").equals("Best")) {
                    values.put("Gowri1Start", dayTimes.getJSONObject(d).getString("StartTime"));
                    values.put("Gowri1End", dayTimes.getJSONObject(d).getString("EndTime"));
                    break;
                }
            }
            for (int n = 0; n < nightTimes.length(); n++) {
                if (nightTimes.getJSONObject(n).getString("Name").equals("Best")) {
                    values.put("Gowri2Start", nightTimes.getJSONObject(n).getString("StartTime"));
                    values.put("Gowri2End", nightTimes.getJSONObject(n).getString("EndTime"));
                    break;
                }
            }

            //NAKSHATRA
            //"nakshatra":{"NakshatraName":"ASWINI","NakshatraEnd":"2019-04-24 13:52:00","NakshatraLord":{"__enum":"Ketu"},
            // "NakshatraDegree":"361.31 ","NakshatraQuarter":"0","NextNakshatraName":"BHARANI","NextNakshatraEnd":"2019-04-25 11:24:00",
            // "NextToNextNakshatraName":"KRITTIKA","NextToNextNakshatraEnd":"2019-04-26 09:50:00"},
            Date nk_current_end = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,
                    responseObject.getJSONObject("nakshatra").getString("NakshatraEnd"));
            Date nk_next_end = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,
                    responseObject.getJSONObject("nakshatra").getString("NextNakshatraEnd"));

            // The response carries three consecutive nakshatras. With a current end at 13:52, a
            // next end the following day and a current time of 15:00, the first test fails, the
            // second holds, and the next nakshatra is reported.
            if (nk_current_end != null && nk_current_end.after(new Date())) {
                values.put("NakshatraName", responseObject.getJSONObject("nakshatra").getString("NakshatraName"));
                values.put("NakshatraEnd", responseObject.getJSONObject("nakshatra").getString("NakshatraEnd"));
            } else if (nk_next_end != null && nk_next_end.after(new Date())) {
                values.put("NakshatraName", responseObject.getJSONObject("nakshatra").getString("NextNakshatraName"));
                values.put("NakshatraEnd", responseObject.getJSONObject("nakshatra").getString("NextNakshatraEnd"));
            } else {
                // The third entry is chosen without checking its end, so a response older than all
                // three ranges still reports the last one.
                values.put("NakshatraName", responseObject.getJSONObject("nakshatra").getString("NextToNextNakshatraName"));
                values.put("NakshatraEnd", responseObject.getJSONObject("nakshatra").getString("NextToNextNakshatraEnd"));
            }

            //TITHI
            //"tithi":{"TithiName":"Bahula Pournami","NextTithiName":"Sukla Padyami","NextToNextTithiName":"Sukla Dwadasi","Paksha":"Bahula",
            // "TithiNo":"16","TithiEnd":"2019-04-24 15:59:00","NextTithiEnd":"2019-04-25 13:31:00","NextToNextTithiEnd":"2019-04-26 11:51:00"
            Date t_current_end = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,
                    responseObject.getJSONObject("tithi").getString("TithiEnd"));
            Date t_next_end = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone,
                    responseObject.getJSONObject("tithi").getString("NextTithiEnd"));

            // Tithi selection follows the same three-step fallback as the nakshatra selection
            // above, using TithiEnd, NextTithiEnd and NextToNextTithiEnd.
            if (t_current_end != null && t_current_end.after(new Date())) {
                values.put("TithiName", responseObject.getJSONObject("tithi").getString("TithiName"));
                values.put("TithiEnd", responseObject.getJSONObject("tithi").getString("TithiEnd"));
            } else if (t_next_end != null && t_next_end.after(new Date())) {
                values.put("TithiName", responseObject.getJSONObject("tithi").getString("NextTithiName"));
                values.put("TithiEnd", responseObject.getJSONObject("tithi").getString("NextTithiEnd"));
            } else {
                values.put("TithiName", responseObject.getJSONObject("tithi").getString("NextToNextTithiName"));
                values.put("TithiEnd", responseObject.getJSONObject("tithi").getString("NextToNextTithiEnd"));
            }

        } catch (Exception e) {
            // The broad catch means any missing key or bad value stops filling the map at that
            // point instead of failing the caller.
            Log.e(TAG, "PanchangaExec: " + e.toString());
        }

        return values;
    }


    /**
     * Reads the Auspicious row, a JSON array of day strings, and returns true when any of them is
     * today; the comparison uses the device's local calendar through DateUtils.isToday.
     */
    public boolean isAuspiciousDay() {
        String response = getResponse(Auspicious);

        if (response == null || response.equals(""))
            return false;

        //[ "2019-04-16"]
        try {
            JSONArray responseArray = new JSONArray(response);
            for (int i = 0; i < responseArray.length(); i++) {

                String aus_date = responseArray.getString(i);
                Date aus = AppUtils.getDateFromString(context, "yyyy-MM-dd", aus_date);

                // Days that cannot be parsed are skipped rather than ending the scan.
                if (aus != null && DateUtils.isToday(aus.getTime())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "AuspiciousExec: " + e.toString());
        }

        return false;
    }

    //function to check if json string is valid
    private boolean isJSONValid(String testJSONString) {
        // Accepts text that parses either as a JSON object or, failing that, as a JSON array;
        // isUptoDate uses the result so that a stored response that is not JSON counts as stale.
        try {
            new JSONObject(testJSONString);
        } catch (JSONException e) {
            try {
                new JSONArray(testJSONString);
            } catch (JSONException ne) {
                return false;
            }
        }
        return true;
    }
}
