/*
 * Reads values that an Ionic storage layer saved as JSON in the SQLite table "_ionickv" of the
 * "_ionicstorage" database, and flattens them into string maps. getLocationData handles one stored
 * object. getBirthDetails joins the active "birthList" entry with its "horoscopeList" record by
 * id. Each lookup opens the database read-only, queries one key and closes it again. Missing data
 * or parse errors yield an empty string or a partly filled map rather than an exception.
 */
package selsazo.plugin.aiassistant.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/***
 * Database manager
 * */
public class DatabaseManager {
    private static final String TAG = "DatabaseManager:";

    /**
     * Checking ionic sqlite database
     * */
    private static SQLiteDatabase checkIonicDataBase(Context context) {
        // Stays null when the file is absent or opening fails, so callers must check for null.
        SQLiteDatabase sqlDatabase = null;
        String myPath = context.getApplicationInfo().dataDir + "/databases/";
        try {
            // The path is assembled by hand from dataDir. It has to name the same file that
            // getDatabasePath checks just below.
            String dbPath = myPath + "_ionicstorage";
            File file = context.getDatabasePath("_ionicstorage");
            if (file.exists()) {
                // Read-only, because this class never writes to the Ionic store.
                sqlDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            }
        } catch (Exception e) {
            Log.e("DB Error", e.toString() + "");
        }
        return sqlDatabase;
    }

    /**
     * Get local storage data
     * */
    private static String getLocalData(Context context, String keyName) {
        // The empty string is the "no data" marker that both public methods test for.
        String data = "";
        SQLiteDatabase ionicSQLiteDB = checkIonicDataBase(context);
        if (ionicSQLiteDB != null) {
            try {
                Cursor cursor = ionicSQLiteDB.query("_ionickv", null, "key=?",
                        new String[]{keyName}, null, null, null, null);
                if (cursor != null) {
                    // If several rows share the key, the last one read wins.
                    while (cursor.moveToNext()) {
                        data = cursor.getString(cursor.getColumnIndex("value"));
                        // nextValue unwraps a value stored as a JSON string literal. For example,
                        // the stored text "\"abc\"" becomes abc. An object or array is parsed and
                        // then re-serialised as text.
                        if(data != null && !data.equals("")) data = new JSONTokener(data).nextValue().toString();
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // A failure keeps whatever data held before the error, which is often the empty
                // string.
                Log.e(TAG, "DB Error: " + e.toString());
            }
            // The database is closed after every lookup, so each call reopens it.
            ionicSQLiteDB.close();
        }
        return data;
    }

    /***
     * get user location data from local storage
     * */
    public static HashMap<String, String> getLocationData(Context context){
        // An absent key gives an empty map. A missing field makes getString throw, which keeps the
        // entries already put and skips the rest.
        HashMap<String, String> locDetails = new HashMap<>();
        String localStoreData = getLocalData(context, "deviceLocation");
        if(!localStoreData.equals("")){
            try {
                Log.e(TAG, "Location Json: " + localStoreData);
                JSONObject jsonObject = new JSONObject(localStoreData);
                locDetails.put("Latitude", jsonObject.getString("Latitude"));
                locDetails.put("Longitude", jsonObject.getString("Longitude"));
                // TimeZone is sent as Base64 of its UTF-8 bytes with no line breaks. For example,
                // "UTC" becomes "VVRD".
                String encodedBytes = Base64.encodeToString(jsonObject.getString("TimeZone").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                Log.e(TAG, "Timezone: " + encodedBytes);
                locDetails.put("TimeZone", encodedBytes);
                locDetails.put("City", jsonObject.getString("City"));
                locDetails.put("StateorProvince", jsonObject.getString("StateorProvince"));
                locDetails.put("Country", jsonObject.getString("Country"));
            } catch (JSONException e) {
                Log.e(TAG, "Location json error: " + e.toString());
            }
        }
        return locDetails;
    }

    /***
     * get active birth details and matching horoscope data from local storage
     * */
    public static HashMap<String, String> getBirthDetails(Context context){
        HashMap<String, String> birthDetails = new HashMap<>();

        // The stored value must be a JSON array of birth entries.
        String localStoredata = getLocalData(context, "birthList");
        if(!localStoredata.equals("")){
            try {
                JSONArray arrayData  = new JSONArray(localStoredata);
                for (int i = 0; i < arrayData.length(); i++) {
                    JSONObject jsonObject = arrayData.getJSONObject(i);
                    // Entries without activeInd are skipped. If several entries are active, the
                    // later one overwrites the earlier keys.
                    if(jsonObject.has("activeInd")){
                        boolean activeInd = jsonObject.getBoolean("activeInd");
                        if(activeInd) {
                            birthDetails.put("Name", jsonObject.getString("name"));
                            birthDetails.put("BirthDate", jsonObject.getString("birthDate"));
                            birthDetails.put("BirthTime", jsonObject.getString("birthTime"));
                            birthDetails.put("Latitude", jsonObject.getString("lat"));
                            birthDetails.put("Longitude", jsonObject.getString("lng"));
                            birthDetails.put("TimeZone", jsonObject.getString("timeZone"));

                            // The horoscope list is read again, reopening the database, for each
                            // active entry. If it is empty, new JSONArray("") throws and the loop
                            // ends with only the birth fields filled.
                            String horoscopeData = getLocalData(context, "horoscopeList");
                          JSONArray horoscopeArray = new JSONArray(horoscopeData);
                          for (int index = 0; index < horoscopeArray.length(); index++){
                              JSONObject horoscope = horoscopeArray.getJSONObject(index);
                              // Ids are compared as strings, so a numeric id and its text form
                              // match.
                              if(horoscope.getString("id").equals(jsonObject.getString("id"))){
                                  birthDetails.put("MoonSign", horoscope.getString("moonSign"));
                                  birthDetails.put("Ascendant", horoscope.getString("ascendant"));

                                  // Nakshatra, karana, tithi and yoga are nested objects. A
                                  // missing one throws after the fields before it were already
                                  // stored.
                                  JSONObject nakshatra = horoscope.getJSONObject("nakshatra");
                                  birthDetails.put("Nakshatra", nakshatra.getString("NakshatraName"));

                                  birthDetails.put("Padam", horoscope.getString("padam"));
                                  birthDetails.put("Bird", horoscope.getString("bird"));

                                  JSONObject karana = horoscope.getJSONObject("karana");
                                  birthDetails.put("KaranaName", karana.getString("KaranaName"));

                                  JSONObject tithi = horoscope.getJSONObject("tithi");
                                  birthDetails.put("MoonPhase", tithi.getString("MoonPhase"));
                                  birthDetails.put("TithiName", tithi.getString("TithiName"));

                                  JSONObject yoga = horoscope.getJSONObject("yoga");
                                  birthDetails.put("YogaName", yoga.getString("YogaName"));
                              }
                          }
                        }
                    }
                }

            } catch (JSONException e) {
                // Any JSONException stops all remaining processing but keeps the entries already
                // put.
                Log.e(TAG, "Location json error: " + e.toString());
            }
        }
        return birthDetails;
    }

}
