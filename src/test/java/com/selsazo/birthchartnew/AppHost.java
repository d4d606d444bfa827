package com.selsazo.birthchartnew;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import selsazo.plugin.aiassistant.utils.AIAssistantActivity;
import selsazo.plugin.aiassistant.utils.TTS;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.datasync.ApiRequest;
import selsazo.plugin.widgets_and_notifications.datasync.VolleySingleton;
import standin.AstrologyApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone and the web app do around the plug-ins in a test: a fresh app process, the user's
 * data as the web app stores it, MainActivity with its page talking to the plug-ins the way
 * cordova.js does, and time passing.
 */
public final class AppHost {

    public static final String LOCATION = "{\"GeoNameID\":\"1264527\",\"CountryCode\":\"IN\",\"Country\":\"India\","
            + "\"StateorProvince\":\"Tamil Nadu\",\"City\":\"Chennai\",\"RegionName\":\"Chennai\","
            + "\"TimeZone\":\"Asia/Kolkata\",\"Latitude\":\"13.0878\",\"Longitude\":\"80.2785\"}";

    public static final String BIRTH_LIST = "[{\"id\":1,\"name\":\"Ravi\",\"birthDate\":\"1990-05-14\","
            + "\"birthTime\":\"12:30:00\",\"lat\":\"13.0878\",\"lng\":\"80.2785\",\"timeZone\":\"Asia/Kolkata\","
            + "\"activeInd\":true}]";

    public static final String HOROSCOPE_LIST = "[{\"id\":1,\"moonSign\":\"Leo\",\"ascendant\":\"Virgo\","
            + "\"nakshatra\":{\"NakshatraName\":\"Magha\"},\"padam\":\"2\",\"bird\":\"Crow\","
            + "\"karana\":{\"KaranaName\":\"Bava\"},\"tithi\":{\"MoonPhase\":\"Waxing\",\"TithiName\":\"ShuklaPanchami\"},"
            + "\"yoga\":{\"YogaName\":\"Siddhi\"}}]";

    /** What the sync stores, one row each. */
    public static final String[] KINDS = {"Panchanga", "Tithi", "Festival", "Horoscope", "Chandrashtama",
            "DasaBukti", "Transits", "Auspicious"};

    private AppHost() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The astrology API's stand-in running for a test, with the app pointed at it. */
    public static final class Api extends ExternalResource {
        public AstrologyApi server;

        @Override
        protected void before() throws IOException {
            server = AstrologyApi.start();
            System.setProperty("api.service.url", server.url());
        }

        @Override
        protected void after() {
            server.stop();
            System.clearProperty("api.service.url");
        }
    }

    /** Forgets what a new app process starts without, then starts the manifest's WorkManager provider. */
    public static void newProcess() {
        // the phone is where its user is, and its clock shows the time
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        setStatic(ApiRequest.class, "apiRequest", null);
        setStatic(VolleySingleton.class, "volleySingleton", null);
        setStatic(TTS.class, "textToSpeech", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        online(true);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.selsazo.birthchartnew.androidx-startup");
    }

    /** The phone's network: a validated Wi-Fi connection, or none. */
    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), connected ? capabilities : null);
    }

    /** The location, birth profile and horoscope the web app stores for its user. */
    public static void storeUser() {
        store("deviceLocation", LOCATION);
        store("birthList", BIRTH_LIST);
        store("horoscopeList", HOROSCOPE_LIST);
    }

    /** The phone has Google's recognition service, and the user lets the app record audio. */
    public static void phoneListens() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.serviceInfo.name = "com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        shadowOf(context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Taps the assistant's mic, the recogniser hears the question; answers what the assistant shows. */
    public static String ask(ActivityController<AIAssistantActivity> assistant, String question) {
        assistant.get().findViewById(R.id.micButton).performClick();
        idle(100);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(question)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        TextView answer = assistant.get().findViewById(R.id.resultText);
        runUntil(() -> answer.getText().length() > 0, 20000);
        return answer.getText().toString();
    }

    /** Writes one key of the web app's storage (_ionicstorage, table _ionickv), value as JSON text. */
    public static void store(String key, String json) {
        SQLiteDatabase db = context().openOrCreateDatabase("_ionicstorage", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS _ionickv (rowid INTEGER PRIMARY KEY, key unique, value)");
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", json);
        db.insertWithOnConflict("_ionickv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /** Runs the main looper, letting other threads work, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The alarm set for this action and request code, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            if (operation.getRequestCode() == requestCode && action.equals(operation.getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires an alarm as the system does, by sending its PendingIntent, and lets the receiver run. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        try {
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle(500);
    }

    /** The user's data, MainActivity, and initializeWidgets through the bridge until every kind is stored. */
    public static Page synced() {
        storeUser();
        return sync();
    }

    /** MainActivity, and initializeWidgets through the bridge until every kind is stored. */
    public static Page sync() {
        Page page = launch(new Intent(context(), MainActivity.class));
        page.exec("WidgetsAndNotifications", "initializeWidgets", "[]");
        runUntilAllStored();
        idle(500);
        return page;
    }

    /** Runs the app until every kind the sync stores is up to date. */
    public static void runUntilAllStored() {
        MasterDatabaseHelper db = new MasterDatabaseHelper(context());
        runUntil(() -> {
            for (String kind : KINDS) if (!db.isUptoDate(kind)) return false;
            return true;
        }, 60000);
    }

    /** Lets the main looper run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** MainActivity started by an intent, and its page. */
    public static Page launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return new Page(controller);
    }

    /** The web page in MainActivity's web view, talking to the plug-ins as cordova.js does. */
    public static final class Page {
        public final ActivityController<MainActivity> controller;
        public final PluginManager plugins;
        private final ExposedJsApi bridge;
        private final int secret;
        private int callbacks;

        Page(ActivityController<MainActivity> controller) {
            this.controller = controller;
            WebView webView = controller.get().findViewById(100);
            plugins = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager();
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            // cordova.js asks for the bridge secret with prompt("", "gap_init:<mode>"); mode 0 keeps
            // the answers queued until the page takes them.
            JsPromptResult result = new JsPromptResult(r -> { });
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView,
                    "file:///android_asset/www/index.html", "", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
        }

        /** cordova.exec(service, action, args): the answer as "OK:<message>" or "ERROR:<message>". */
        public String exec(String service, String action, String argsJson) {
            String callbackId = service + (++callbacks);
            try {
                String messages = bridge.exec(secret, service, action, callbackId, argsJson);
                return answer(messages, callbackId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** Decodes the bridge's queued messages ("<length> <S|F><keep><status> <id> s<text>"). */
        private static String answer(String messages, String callbackId) {
            while (messages != null && !messages.isEmpty()) {
                int space = messages.indexOf(' ');
                int length = Integer.parseInt(messages.substring(0, space));
                String message = messages.substring(space + 1, space + 1 + length);
                messages = messages.substring(space + 1 + length);
                String[] parts = message.split(" ", 3);
                if (parts[1].equals(callbackId)) {
                    String text = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
                    return (parts[0].charAt(0) == 'S' ? "OK:" : "ERROR:") + text;
                }
            }
            return null;
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
