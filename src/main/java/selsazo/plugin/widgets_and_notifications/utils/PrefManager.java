/*
 * Reads and writes string settings, including the app language, in the private "WidgetPreferences"
 * store.
 */
package selsazo.plugin.widgets_and_notifications.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private static final String PREF_NAME = "WidgetPreferences";
    private SharedPreferences preferences;

    public static PrefManager getInstance(Context context) {
        // A new wrapper is built on every call, but Android returns the same SharedPreferences
        // object for one name within a process, so all wrappers see the same data.
        return new PrefManager(context);
    }

    private PrefManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so a value is stored by the time setString
        // returns.
        editor.commit();
    }

    public String getString(final String key) {
        return preferences.getString(key, "");
    }

    public String getAppLanguage() {
        // Defaults to "en" when no language has been stored; the language JSON paths and every
        // Locale in AppUtils depend on this code.
        return preferences.getString(AppUtils.APP_LANGUAGE, "en");
    }
}
