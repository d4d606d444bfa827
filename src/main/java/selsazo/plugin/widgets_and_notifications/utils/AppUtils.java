/*
 * Static helpers shared by the widgets and notifications: planet, sign and tithi lookup tables,
 * text translation from per-language JSON assets, date parsing and formatting, widget refresh
 * broadcasts, and asset loading. The text and date helpers read the language from PrefManager, and
 * the date helpers also read the zone from UsersDatabaseAdapter's location data, on every call, so
 * a change to either applies on the next call. getDateFromString parses in the same location zone
 * that getFormattedTime and getLocalizedTime format in, so a value parsed and then formatted keeps
 * its wall-clock time.
 */
package selsazo.plugin.widgets_and_notifications.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;

import com.selsazo.birthchartnew.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static final String CLICKED_WIDGET = "clickedWidget";
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String APP_LANGUAGE = "appLanguage";
    /**
     * Pattern for timestamps with a trailing offset; getDateFromString strips the Z from both
     * pattern and value whenever the value contains a z or Z.
     */
    public static String timeFormatWithZone = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Ordered from Aries to Pisces, so index 0 is Aries and index 11 is Pisces.
     */
    public static final String[] moonSigns = new String[]{
            "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces"};

    /**
     * Keyed by the seven planet names; any other name looks up as null.
     */
    public static final HashMap<String, String> horaAudios = new HashMap<String, String>() {{
        put("Sun", "sun.mp3");
        put("Mars", "mars.mp3");
        put("Venus", "venus.mp3");
        put("Jupiter", "jupiter.mp3");
        put("Moon", "moon.mp3");
        put("Mercury", "mercury.mp3");
        put("Saturn", "saturn.mp3");
    }};

    public static final HashMap<String, Integer> horaImages = new HashMap<String, Integer>() {{
        put("Sun", R.drawable.sun);
        put("Mars", R.drawable.mars);
        put("Venus", R.drawable.venus);
        put("Jupiter", R.drawable.jupiter);
        put("Moon", R.drawable.moon);
        put("Mercury", R.drawable.mercury);
        put("Saturn", R.drawable.saturn);
    }};

    /**
     * Thirty keys: fourteen Shukla, the full moon, fourteen Krishna and the new moon; display
     * values split name and paksha with " | ", while the two moon entries carry a single word.
     */
    public static final HashMap<String, String> tithiMap = new HashMap<String, String>() {{
        put("ShuklaPratipada", "Pratipada | Shukla Paksha");
        put("ShuklaDvitiya", "Dvitiya | Shukla Paksha");
        put("ShuklaTritiya", "Tritiya | Shukla Paksha");
        put("ShuklaChaturti", "Chaturti | Shukla Paksha");
        put("ShuklaPanchami", "Panchami | Shukla Paksha");
        put("ShuklaShashti", "Shashti | Shukla Paksha");
        put("ShuklaSaptami", "Saptami | Shukla Paksha");
        put("ShuklaAshtami", "Ashtami | Shukla Paksha");
        put("ShuklaNavami", "Navami | Shukla Paksha");
        put("ShuklaDasami", "Dasami | Shukla Paksha");
        put("ShuklaEkadasi", "Ekadasi | Shukla Paksha");
        put("ShuklaDvadasi", "Dvadasi | Shukla Paksha");
        put("ShuklaTrayodasi", "Trayodasi | Shukla Paksha");
        put("ShuklaChaturdasi", "Chaturdasi | Shukla Paksha");
        put("Paurnami", "Paurnami");

        put("KrishnaPratipada", "Pratipada | Krishna Paksha");
        put("KrishnaDvitiya", "Dvitiya | Krishna Paksha");
        put("KrishnaTritiya", "Tritiya | Krishna Paksha");
        put("KrishnaChaturti", "Chaturti | Krishna Paksha");
        put("KrishnaPanchami", "Panchami | Krishna Paksha");
        put("KrishnaShashti", "Shashti | Krishna Paksha");
        put("KrishnaSaptami", "Saptami | Krishna Paksha");
        put("KrishnaAshtami", "Ashtami | Krishna Paksha");
        put("KrishnaNavami", "Navami | Krishna Paksha");
        put("KrishnaDasami", "Dasami | Krishna Paksha");
        put("KrishnaEkadasi", "Ekadasi | Krishna Paksha");
        put("KrishnaDvadasi", "Dvadasi | Krishna Paksha");
        put("KrishnaTrayodasi", "Trayodasi | Krishna Paksha");
        put("KrishnaChaturdasi", "Chaturdasi | Krishna Paksha");
        put("Amavasya", "Amavasaya");
    }};

    public static void updateWidget(final Context context, final Class<?> clazz, final String msg) {
        // The broadcast runs on the main thread 100 ms after the call, not immediately.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, clazz);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra("msg", msg);
                // Every widget instance of the given provider class is included, so all of them
                // refresh together; the "msg" extra reaches the provider's update handling.
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, clazz));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }, 100L);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // False when the system service is unavailable, when no network is active, or when the
        // active one is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getLocalizedText(Context context, String text) {
        try {
            // The language file is opened and parsed on every call, not cached.
            JSONObject languageObject = loadLanguageJSONFromAsset(context);
            if (languageObject != null) {
                // The key itself is returned when the file is unreadable, the key is absent or its
                // value is JSON null, so English keys double as fallback text.
                if (languageObject.has(text) && !languageObject.isNull(text)) {
                    text = languageObject.getString(text);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

    private static JSONObject loadLanguageJSONFromAsset(Context context) {
        // The path uses the stored language code, which defaults to "en", so "ta" reads
        // www/assets/i18n/ta.json.
        return loadJSONFromAsset(context, "www/assets/i18n/" + PrefManager.getInstance(context).getAppLanguage() + ".json");
    }

    private static JSONObject loadJSONFromAsset(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getBitmapFromAssets(Context context, String name) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            InputStream inputStream = assetManager.open(name);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
        }
        // Null when the asset cannot be opened or its bytes cannot be decoded as an image.
        return bitmap;
    }

    public static String getLocalizedTime(Context context, Date date) {
        String timezone = UsersDatabaseAdapter.getLocationData(context).getTimeZoneString();

        // The hour is taken in the stored location zone; an unrecognised zone ID makes
        // TimeZone.getTimeZone fall back to GMT.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTime(date);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        String appLanguage = PrefManager.getInstance(context).getAppLanguage();

        // Tamil and Hindi use a 12-hour clock without an AM/PM marker and prefix a day-part word
        // chosen from the 24-hour value; a time of 21:30 gets the word for hours 19 to 23 followed
        // by "09:30".
        if (appLanguage.equals("ta")) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm", new Locale(appLanguage));
            try {
                formatter.setTimeZone(TimeZone.getTimeZone(timezone));
            } catch (Exception e) {
                Log.e("Location", "Timezone error");
            }

            return getTamilTime(hours) + " " + formatter.format(date);

        } else if (appLanguage.equals("hi")) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm", new Locale(appLanguage));
            try {
                formatter.setTimeZone(TimeZone.getTimeZone(timezone));
            } catch (Exception e) {
                Log.e("Location", "Timezone error");
            }
            return getHindiTime(hours) + " " + formatter.format(date);
        } else {
            // Other languages get the locale's own AM/PM marker, for example "09:30 PM" in
            // English.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", new Locale(appLanguage));
            try {
                formatter.setTimeZone(TimeZone.getTimeZone(timezone));
            } catch (Exception e) {
                Log.e("Location", "Timezone error");
            }
            return formatter.format(date);
        }
    }

    /**
     * currentSign must be a key of mainStars, or the JSONException is caught and an empty object
     * is returned. The star's index (0–2) in that sign's list selects the entry in
     * LuckyColor.json, under the user's stored moon sign and then currentSign. If the star is
     * not in the list, the result stays empty.
     */
    public static JSONObject getLuckyColor(Context context, String currentSign, String currentStar) {
        JSONObject luckyColor = new JSONObject();

        String appLanguage = PrefManager.getInstance(context).getAppLanguage();
        try {
            String mainStars = "{\"Aries\":[\"Ashwini\",\"Bharani\",\"Krittika\"],\"Taurus\":[\"Krittika\",\"Rohini\",\"Mrigasira\"]," +
                    "\"Gemini\":[\"Mrigasira\",\"Ardra\",\"Punarvasu\"],\"Cancer\":[\"Punarvasu\",\"Pushya\",\"Ashlesha\"]," +
                    "\"Leo\":[\"Magha\",\"PurvaPhalguni\",\"UttaraPhalguni\"],\"Virgo\":[\"UttaraPhalguni\",\"Hasta\",\"Chitra\"]," +
                    "\"Libra\":[\"Chitra\",\"Swati\",\"Vishakha\"],\"Scorpio\":[\"Vishakha\",\"Anuradha\",\"Jyeshta\"]," +
                    "\"Sagittarius\":[\"Moola\",\"Purvashada\",\"Uttarashada\"],\"Capricorn\":[\"Uttarashada\",\"Shravana\",\"Dhanishta\"]," +
                    "\"Aquarius\":[\"Dhanishta\",\"Shatabhisha\",\"Purvabhadra\"],\"Pisces\":[\"Purvabhadra\",\"Uttarabhadra\",\"Revati\"]}";

            JSONObject starsObject = new JSONObject(mainStars);

            // Each sign lists three stars, and a star on a sign boundary appears in two lists at
            // different positions: Krittika is index 2 under Aries and index 0 under Taurus, so
            // the same star selects different entries depending on currentSign.
            JSONArray starArray = starsObject.getJSONArray(currentSign);

            for (int loop = 0; loop < starArray.length(); loop++) {
                String star = starArray.getString(loop);
                if (star.equals(currentStar)) {

                    JSONObject luckyColors = loadJSONFromAsset(context, "www/assets/data/" + appLanguage + "/LuckyColor.json");
                    if (luckyColors != null) {
                        String sign = UsersDatabaseAdapter.getMoonSign(context);
                        // Any missing level, whether the stored moon sign, currentSign or the
                        // index, throws JSONException, leaving the empty object; for Taurus and
                        // Rohini this reads luckyColors[moonSign]["Taurus"][1].
                        luckyColor = luckyColors.getJSONObject(sign).getJSONArray(currentSign).getJSONObject(loop);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return luckyColor;
    }

    public static String getFormattedTime(Context context, String dateTime, String inputFormatText, String outputFormatText) {
        // Null or empty input returns "" without parsing.
        if (dateTime != null && !dateTime.equals("")) {
            SimpleDateFormat inputFormat;

            PrefManager prefManager = PrefManager.getInstance(context);
            // A value containing z or Z has that letter removed from both value and pattern and is
            // read as wall-clock time in the location zone; otherwise the input is read in the
            // device's default zone, while output is always in the location zone.
            if (dateTime.toLowerCase().contains("z")) {
                String formatWithoutLocal = inputFormatText.replace("z", "").replace("Z", "");
                dateTime = dateTime.replace("z", "").replace("Z", "");
                inputFormat = new SimpleDateFormat(formatWithoutLocal, new Locale(prefManager.getAppLanguage()));

                try {
                    inputFormat.setTimeZone(TimeZone.getTimeZone(UsersDatabaseAdapter.getLocationData(context).getTimeZoneString()));
                } catch (Exception e) {
                    Log.e("Location", "Timezone error");
                }
            } else {
                inputFormat = new SimpleDateFormat(inputFormatText, new Locale(prefManager.getAppLanguage()));
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat(outputFormatText, new Locale(prefManager.getAppLanguage()));
            try {
                outputFormat.setTimeZone(TimeZone.getTimeZone(UsersDatabaseAdapter.getLocationData(context).getTimeZoneString()));
            } catch (Exception e) {
                Log.e("Location", "Timezone error");
            }

            try {
                Date date = inputFormat.parse(dateTime);
                return outputFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                // On a parse failure the input string comes back unchanged, after any z removal,
                // so callers still get displayable text.
                return dateTime;
            }
        }

        return "";
    }

    /**
     * Returns null for an empty value or one that does not match the pattern; dateTime must not be
     * null, because it is lower-cased first.
     */
    public static Date getDateFromString(Context context, String inputFormatText, String dateTime) {
        Date date = null;

        SimpleDateFormat inputFormat;
        if (dateTime.toLowerCase().contains("z")) {
            // With timeFormatWithZone this leaves "yyyy-MM-dd'T'HH:mm:ss.SSS", matching a value
            // whose trailing Z has been dropped.
            String formatWithoutLocal = inputFormatText.replace("z", "").replace("Z", "");
            dateTime = dateTime.replace("z", "").replace("Z", "");
            inputFormat = new SimpleDateFormat(formatWithoutLocal, new Locale(PrefManager.getInstance(context).getAppLanguage()));
        } else {
            inputFormat = new SimpleDateFormat(inputFormatText, new Locale(PrefManager.getInstance(context).getAppLanguage()));
        }

        try {
            // Unlike getFormattedTime, this sets the location zone on the parser in both branches.
            inputFormat.setTimeZone(TimeZone.getTimeZone(UsersDatabaseAdapter.getLocationData(context).getTimeZoneString()));
        } catch (Exception e) {
            Log.e("Location", "Timezone error");
        }

        try {
            if (!dateTime.equals("")) {
                date = inputFormat.parse(dateTime);
            }
        } catch (ParseException e) {
            Log.e("AppUtils", "TimeFormat error");
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Formats in the location zone and the app language, with no null check on date.
     */
    public static String getFormattedTime(Context context, Date date, String outputFormatText) {
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputFormatText, new Locale(PrefManager.getInstance(context).getAppLanguage()));
        try {
            outputFormat.setTimeZone(TimeZone.getTimeZone(UsersDatabaseAdapter.getLocationData(context).getTimeZoneString()));
        } catch (Exception e) {
            Log.e("Location", "Timezone error");
        }

        return outputFormat.format(date);
    }

    /**
     * Null or empty input gives ""; otherwise the UTF-8 bytes are Base64-encoded with NO_WRAP, so
     * the result has no line breaks and fits in one URL path segment.
     */
    public static String encodeString(String tz) {
        String encode = "";
        if (tz != null && !tz.equals("")) {
            byte[] encodeByte = Base64.encode(tz.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            encode = new String(encodeByte, StandardCharsets.UTF_8);
        }
        return encode;
    }

    /**
     * Buckets by hour: 0 to 5, 6 to 11, 12 to 15, 16 to 18 and 19 to 23 each return one word;
     * values outside 0 to 23 return "".
     */
    private static String getHindiTime(int hours) {
        if (hours < 6) {
            return "सवेरे";
        } else if (hours < 12) {
            return "सुबह";
        } else if (hours < 16) {
            return "दोपहर";
        } else if (hours < 19) {
            return "शाम";
        } else if (hours < 24) {
            return "रात";
        }
        return "";
    }

    /**
     * Uses the same hour buckets as getHindiTime, returning Tamil words.
     */
    private static String getTamilTime(int hours) {
        if (hours < 6) {
            return "அதிகாலை";
        } else if (hours < 12) {
            return "காலை";
        } else if (hours < 16) {
            return "மதியம்";
        } else if (hours < 19) {
            return "மாலை";
        } else if (hours < 24) {
            return "இரவு";
        }
        return "";
    }
}
