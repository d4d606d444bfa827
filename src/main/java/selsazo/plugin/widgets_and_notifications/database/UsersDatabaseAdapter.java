/*
 * Reads the app's key-value SQLite store in read-only mode and turns its JSON entries into
 * location and birth-profile data for the plugin. getLocalData opens the database through
 * checkIonicDataBase, looks up one key in the _ionickv table and unwraps the stored JSON text.
 * getLocationData and getBirthDetails parse that text, and getMoonSign and getBirthStar pick
 * single fields out of getBirthDetails. Every lookup opens and closes its own connection, so calls
 * share no state. Database and JSON errors are caught and logged, and leave an empty string, a
 * null or a partly filled map.
 */
package selsazo.plugin.widgets_and_notifications.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.pojo.LocationData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UsersDatabaseAdapter {

    private static final String TAG = "UsersDatabaseAdapter:";

    /**
     * Returns a read-only handle, or null when the file does not exist or opening it throws.
     * Existence is checked through getDatabasePath, but the open uses a path built from dataDir,
     * so both must resolve to the same databases folder.
     */
    private static SQLiteDatabase checkIonicDataBase(Context context){
        SQLiteDatabase db = null;
        String path = context.getApplicationInfo().dataDir + "/databases/";
        try {
            String myPath = path + "_ionicstorage";
            File dbFile = context.getDatabasePath("_ionicstorage");
            if (dbFile.exists())
                db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {
            Log.e("DB Error", ""+e.toString());
        }
        return db;
    }

    /**
     * Returns the value stored under key as plain text. It returns the empty string when the
     * database is absent, no row matches or the query fails. If several rows match, the last one
     * read wins. The database is opened and closed inside this method, so the caller holds no
     * handle.
     */
    private static String getLocalData(Context context, String key){
        SQLiteDatabase db = checkIonicDataBase(context);
        String value = "";
        if (db != null) {
            try {
                Cursor c = db.query("_ionickv",
                        null,
                        "key=?",
                        new String[]{key},
                        null, null, null, null);

                if (c != null) {
                    while (c.moveToNext()) {

                        value = c.getString(c.getColumnIndex("value"));
                        if(value !=null && !value.equals("")){
                            // The stored text is itself JSON. nextValue unwraps one layer, so a
                            // quoted JSON string comes back as its inner text, while an object or
                            // array is re-serialized by toString. If parsing throws, the raw text
                            // assigned just before stays as the result.
                            value = new JSONTokener(value).nextValue().toString();
                        }
                    }
                    c.close();
                }

            } catch (Exception e) {
                Log.e(TAG, "DB Error: "+ e.toString());
            }
            // Runs after the cursor is closed, and also after a query error, because the catch
            // sits inside this block.
            db.close();
        }
        return value;
    }

    /**
     * Get Location Details
     *
     * @return Location Details {GeoNameId, CountryCode, Country, StateorProvince, City, RegionName, TimeZone, Latitude, Longitude}
     */
    public static LocationData getLocationData(Context context) {
        String deviceLocation = getLocalData(context, "deviceLocation");
        LocationData locationData = null;
        // An empty string means no stored location, and null is returned. The fetch methods in
        // ApiRequest test for null to skip their requests.
        if(!deviceLocation.equals("")){
            try {
                JSONObject locationJson = new JSONObject(deviceLocation);
                locationData = new LocationData();
                // getString throws JSONException for any missing field, so a single absent key
                // makes the whole result null through the catch below.
                locationData.setGeoNameId(locationJson.getString("GeoNameID"));
                locationData.setCountryId(locationJson.getString("CountryCode"));
                locationData.setCountry(locationJson.getString("Country"));
                locationData.setState(locationJson.getString("StateorProvince"));
                locationData.setCity(locationJson.getString("City"));
                locationData.setRegion(locationJson.getString("RegionName"));
                locationData.setLatitude(locationJson.getString("Latitude"));
                locationData.setLongitude(locationJson.getString("Longitude"));
                String timeZone = locationJson.getString("TimeZone");
                // The time zone is kept in two forms: setTimeZone gets its UTF-8 bytes as Base64
                // without line breaks, and setTimeZoneString gets the raw name.
                locationData.setTimeZone(Base64.encodeToString(timeZone.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                locationData.setTimeZoneString(timeZone);
            }catch(JSONException e) {
                Log.e(TAG, "Location json error: "+ e.toString());
                locationData = null;
            }
        }
        return locationData;
    }

    /**
     * Get Birth Details of the active birth profile
     *
     * @return Joined Birth Details {Name, BirthDate, BirthTime, Latitude, Longitude, TimeZone, MoonSign, Ascendant, Nakshatra, Padam, Bird, KaranaName,
     * MoonPhase, TithiName, YogaName}
     */

    public static HashMap<String, String> getBirthDetails(Context context){
        // Never null. Callers test for keys instead, because each piece that fails to load simply
        // leaves its keys out.
        HashMap<String, String> birthDetails = new HashMap<>();

        String birthList = getLocalData(context, "birthList");
        Log.e(TAG, "blist from DB: "+ birthList);

        if(!birthList.equals("")){
            try {
                JSONArray birthArray = new JSONArray(birthList);
                for (int i = 0; i < birthArray.length(); i++) {
                    JSONObject birthProfile = birthArray.getJSONObject(i);
                    // Profiles without activeInd, or with it set to false, are skipped. If several
                    // profiles are active, a later one overwrites the earlier values.
                    if (birthProfile.has("activeInd") && birthProfile.getBoolean("activeInd")){
                        birthDetails.put("Name", birthProfile.getString("name"));
                        birthDetails.put("BirthDate", birthProfile.getString("birthDate"));
                        birthDetails.put("BirthTime", birthProfile.getString("birthTime"));
                        birthDetails.put("Latitude", birthProfile.getString("lat"));
                        birthDetails.put("Longitude", birthProfile.getString("lng"));
                        // TimeZone is the last birth field put, so its presence means all six
                        // birth fields were read without error.
                        birthDetails.put("TimeZone", birthProfile.getString("timeZone"));

                        // The horoscope list is read only once an active profile is found. An
                        // empty or non-array value throws JSONException, which ends the whole loop
                        // and leaves only the birth fields in the map.
                        String horoscope = getLocalData(context, "horoscopeList");
                        JSONArray horoscopeArray = new JSONArray(horoscope);
                        for (int j = 0; j < horoscopeArray.length(); j++) {
                            JSONObject horoscopeEntry = horoscopeArray.getJSONObject(j);
                            // Entries are matched to the profile by equal id strings. With no
                            // match, none of the horoscope keys are added.
                            if(horoscopeEntry.getString("id").equals(birthProfile.getString("id"))){
                                birthDetails.put("MoonSign", horoscopeEntry.getString("moonSign"));
                                birthDetails.put("Ascendant", horoscopeEntry.getString("ascendant"));
                                JSONObject nakshatra = horoscopeEntry.getJSONObject("nakshatra");
                                birthDetails.put("Nakshatra", nakshatra.getString("NakshatraName"));
                                birthDetails.put("Padam", horoscopeEntry.getString("padam"));
                                birthDetails.put("Bird", horoscopeEntry.getString("bird"));
                                JSONObject karana = horoscopeEntry.getJSONObject("karana");
                                birthDetails.put("KaranaName", karana.getString("KaranaName"));
                                JSONObject tithi = horoscopeEntry.getJSONObject("tithi");
                                birthDetails.put("MoonPhase", tithi.getString("MoonPhase"));
                                birthDetails.put("TithiName", tithi.getString("TithiName"));
                                JSONObject yoga = horoscopeEntry.getJSONObject("yoga");
                                birthDetails.put("YogaName", yoga.getString("YogaName"));

                            }
                        }
                    }
                }
            }catch(JSONException e) {
                Log.e(TAG, "Location json error: "+ e.toString());
            }
        }
        return birthDetails;
    }

    /**
     * Re-reads both stored lists on every call. Returns the empty string when no active profile,
     * or no matching horoscope entry, supplies a moon sign.
     */
    public static String getMoonSign(Context context){
        String moonSign = "";
        HashMap<String, String> birthDetails = getBirthDetails(context);
        if(birthDetails.containsKey("MoonSign")){
            moonSign = birthDetails.get("MoonSign");
        }
        return moonSign;
    }

    /**
     * Follows the same pattern as getMoonSign, for the nakshatra name stored under Nakshatra.
     */
    public static String getBirthStar(Context context){
        String birthStar = "";
        HashMap<String, String> birthDetails = getBirthDetails(context);
        if(birthDetails.containsKey("Nakshatra")){
            birthStar = birthDetails.get("Nakshatra");
        }
        return birthStar;
    }
}
