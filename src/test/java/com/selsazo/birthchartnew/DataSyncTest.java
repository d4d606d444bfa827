/*
 * Robolectric tests of the widgets-and-notifications sync, each run through AppHost as a new app
 * process against a local API server. The first group calls plug-in actions over the Cordova
 * bridge, then checks the master database, the scheduled alarms, the server's request log,
 * WorkManager and the broadcasts. The second group calls MasterDatabaseHelper directly with
 * hand-made rows and JSON to fix its rules. Those rules cover the schedule window, each kind's
 * freshness, closing database handles, choosing the current nakshatra and tithi, and the Moon's
 * sign.
 */
package com.selsazo.birthchartnew;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;
import selsazo.plugin.widgets_and_notifications.widgetproviders.ChandrashtamaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.FestivalWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoraWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoroscopeWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.PanchangaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.TithiWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    private static final String PLUGIN = "WidgetsAndNotifications";
    /**
     * The rule starts the server and sets api.service.url before each test, then stops it and
     * clears the property afterwards, so each test reads only its own request log.
     */
    @Rule
    public final AppHost.Api api = new AppHost.Api();
    private MasterDatabaseHelper db;

    @Before
    public void setUp() {
        // Resets singletons, WorkManager, the time zone and connectivity, so no queue or work
        // survives from an earlier test.
        AppHost.newProcess();
        db = new MasterDatabaseHelper(AppHost.context());
    }

    @Test
    public void initializeWidgetsStoresEveryKindAndSetsTheAlarms() {
        AppHost.synced();
        for (String kind : AppHost.KINDS) assertTrue(kind, db.isUptoDate(kind));
        // alarm() matches action and request code together, so an alarm registered under a
        // different code fails here even when its action is right.
        assertNotNull(AppHost.alarm("com.selsazo.widgetplugin.updateHora", 510 + 24));
        assertNotNull(AppHost.alarm("com.selsazo.widgetplugin.updateTithi", 550));
        assertNotNull(AppHost.alarm("com.selsazo.widgetplugin.updateChandrashtama", 650));
        assertNotNull(AppHost.alarm("com.selsazo.widgetplugin.updateHoroscope", 700));
        assertNotNull(AppHost.alarm("com.selsazo.widgetplugin.updatePanchanga", 1001));
        assertNotNull(AppHost.alarm("com.selsazo.widgetplugin.dailySync", 999));
    }

    @Test
    public void checkAndInitializeWithNoScheduleSetsTheDailyAlarmAndFetchesEverything() {
        AppHost.storeUser();
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        // The action answers at once; the fetching runs afterwards, and runUntilAllStored waits
        // for it.
        assertEquals("OK:Success", page.exec(PLUGIN, "checkAndInitializeWidgets", "[]"));

        ShadowAlarmManager.ScheduledAlarm daily = AppHost.alarm("com.selsazo.widgetplugin.fetchPanchanga", 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        // The default zone was set to Asia/Kolkata by newProcess, so 00:01 is checked on that
        // clock. The trigger must still lie ahead of now, so it is the next 00:01 to come.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, at.get(Calendar.MINUTE));
        assertTrue(daily.triggerAtTime > System.currentTimeMillis());

        // the scheduler fetch stores Panchanga, then its data check fetches the rest
        AppHost.runUntilAllStored();
        // The first recorded request is the panchanga fetch, which shows the scheduler's fetch
        // runs before the data check fetches the other kinds.
        assertTrue(api.server.requests().get(0).startsWith("/node/newpanchangam/"));
    }

    @Test
    public void checkAndInitializeWithACurrentScheduleRefetchesOnlyWhatIsStale() {
        AppHost.Page page = AppHost.synced();
        SQLiteDatabase master = AppHost.context().openOrCreateDatabase("MasterDatabase.db", 0, null);
        // Blanking only Tithi's nextUpdate makes it the single stale kind. The request count and
        // the cleared broadcasts are taken after this, so only what the next call causes is
        // counted.
        master.execSQL("UPDATE MASTER_DATA_TABLE SET nextUpdate = ? WHERE name = ?", new Object[]{"", "Tithi"});
        master.close();
        int before = api.server.requests().size();
        shadowOf(AppHost.context()).clearBroadcastIntents();

        assertEquals("OK:Success", page.exec(PLUGIN, "checkAndInitializeWidgets", "[]"));
        AppHost.runUntil(() -> db.isUptoDate("Tithi"), 30000);

        List<String> fetched = api.server.requests().subList(before, api.server.requests().size());
        // Exactly one new request is made, to the moon-phase path, so kinds still inside their
        // window are not fetched again.
        assertEquals(1, fetched.size());
        assertTrue(fetched.get(0).startsWith("/node/moonphase/"));
        List<String> waiting = new ArrayList<>();
        for (Intent broadcast : shadowOf(AppHost.context()).getBroadcastIntents()) {
            // Each "Please wait..." broadcast is recorded by its target component's class name.
            // The loop below expects every one of the six widgets to get it, though only Tithi is
            // fetched.
            if ("Please wait...".equals(broadcast.getStringExtra("msg"))) waiting.add(broadcast.getComponent().getClassName());
        }
        for (Class<?> widget : new Class<?>[]{HoraWidget.class, TithiWidget.class, FestivalWidget.class,
                HoroscopeWidget.class, PanchangaWidget.class, ChandrashtamaWidget.class}) {
            assertTrue(widget.getSimpleName(), waiting.contains(widget.getName()));
        }
    }

    @Test
    public void setDefualtLanguageStoresItAndResetsTheData() throws Exception {
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        // The action echoes the language in its success message, saves it in PrefManager and
        // enqueues the unique work "dataReset".
        assertEquals("OK:ta", page.exec(PLUGIN, "setDefualtLanguage", "[\"ta\"]"));
        assertEquals("ta", PrefManager.getInstance(AppHost.context()).getAppLanguage());
        List<WorkInfo> reset = WorkManager.getInstance(AppHost.context()).getWorkInfosForUniqueWork("dataReset").get();
        assertEquals(WorkInfo.State.ENQUEUED, reset.get(0).getState());

        // An empty string is rejected with this message, and the saved language stays "ta".
        assertEquals("ERROR:Expected one non-empty string argument.", page.exec(PLUGIN, "setDefualtLanguage", "[\"\"]"));
        assertEquals("ta", PrefManager.getInstance(AppHost.context()).getAppLanguage());
    }

    @Test
    public void withNoLocationNothingIsRequested() throws Exception {
        // Birth and horoscope data are stored, but deviceLocation is left out.
        AppHost.store("birthList", AppHost.BIRTH_LIST);
        AppHost.store("horoscopeList", AppHost.HOROSCOPE_LIST);
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        page.exec(PLUGIN, "initializeWidgets", "[]");
        WorkManager workManager = WorkManager.getInstance(AppHost.context());
        // Waits for the reset work to finish instead of a fixed time, then idles one more second
        // so any late request would still reach the server log.
        AppHost.runUntil(() -> {
            try {
                return workManager.getWorkInfosForUniqueWork("dataReset").get().get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000);
        AppHost.idle(1000);
        assertTrue(api.server.requests().isEmpty());
        assertFalse(db.isUptoDate("Panchanga"));
    }

    // ---- the rules the sync rests on ----

    private static final long NOW = System.currentTimeMillis();

    /** A time as the API writes it: the location's wall clock with a literal Z. */
    private static String at(int minutesFromNow) {
        // Writes the wall-clock time in the default zone (Asia/Kolkata after newProcess) followed
        // by a literal Z, not UTC time. For example, at(60) is NOW plus one hour on that local
        // clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        return format.format(new Date(NOW + minutesFromNow * 60000L));
    }

    @Test
    public void theScheduleWindowDecidesWhetherAnUpdateIsRequired() {
        AppHost.storeUser();
        // With no schedule stored yet, an update is required.
        assertTrue(db.isUpdateRequired());
        // A window from an hour ago to an hour ahead contains now, so no update is required and
        // the current panchanga counts as available.
        db.updateScheduleTime(at(-60), at(60));
        assertFalse(db.isUpdateRequired());
        assertTrue(db.isCurrentPanchangaAvailable());
        db.updateScheduleTime(at(-120), at(-60));
        assertTrue(db.isUpdateRequired());
        db.updateScheduleTime(at(60), at(120));
        assertTrue(db.isUpdateRequired());
        // A start that cannot be parsed is treated like a missing window, so an update is
        // required.
        db.updateScheduleTime("yesterday", at(60));
        assertTrue(db.isUpdateRequired());
    }

    @Test
    public void eachKindIsUpToDateOnlyInsideItsWindowAndWithItsRule() {
        AppHost.storeUser();
        SQLiteDatabase master = db.getWritableDatabase();
        // Each row's response, lastUpdated and nextUpdate are written straight into the table, so
        // the helper's rules are tested without any sync.
        String set = "UPDATE MASTER_DATA_TABLE SET responseText = ?, lastUpdated = ?, nextUpdate = ? WHERE name = ?";
        master.execSQL(set, new Object[]{"[\"2026-01-01\"]", at(-60), at(60), "Festival"});
        master.execSQL(set, new Object[]{"not json", at(-60), at(60), "Tithi"});
        master.execSQL(set, new Object[]{"not json", at(-60), at(60), "Auspicious"});
        master.execSQL(set, new Object[]{"{}", at(-120), at(-60), "Horoscope"});
        master.execSQL(set, new Object[]{"{}", at(-60), at(60), "Panchanga"});
        master.execSQL(set, new Object[]{"{}", "", at(60), "DasaBukti"});
        master.close();

        assertTrue(db.isUptoDate("Festival"));
        assertFalse(db.isUptoDate("Tithi"));        // the response must be JSON
        assertTrue(db.isUptoDate("Auspicious"));    // only the window counts
        assertFalse(db.isUptoDate("Horoscope"));    // the window has passed
        assertFalse(db.isUptoDate("DasaBukti"));    // never updated
        assertFalse(db.isUptoDate("Unknown"));
        assertFalse(db.isUptoDate("Panchanga"));    // follows the schedule, none stored yet
        // Panchanga's own row is already inside its window; it becomes up to date only once the
        // schedule window also contains now.
        db.updateScheduleTime(at(-60), at(60));
        assertTrue(db.isUptoDate("Panchanga"));
    }

    /**
     * Builds a panchanga response. The special kalas are fixed at 10 to 390 minutes from now.
     * There are two day Gowri entries (a–b, c–d) and one night entry. The nakshatra and tithi ends
     * come from the arguments, and each next-to-next end falls 1400 minutes after the next end.
     */
    private static String panchanga(int nakshatraEnd, int nextNakshatraEnd, int tithiEnd, int nextTithiEnd) {
        return "{\"specialKalas\":{\"GoodTimeStart\":\"" + at(10) + "\",\"GoodTimeEnd\":\"" + at(100)
                + "\",\"PoisonTimeStart\":\"" + at(200) + "\",\"PoisonTimeEnd\":\"" + at(290)
                + "\",\"DangerTimeStart\":\"" + at(300) + "\",\"DangerTimeEnd\":\"" + at(390) + "\"},"
                + "\"GowriTimes\":{\"DayTimes\":[{\"Name\":\"Good\",\"StartTime\":\"a\",\"EndTime\":\"b\"},"
                + "{\"Name\":\"Best\",\"StartTime\":\"c\",\"EndTime\":\"d\"}],\"NightTimes\":[{\"Name\":\"Bad\",\"StartTime\":\"e\",\"EndTime\":\"f\"}]},"
                + "\"nakshatra\":{\"NakshatraName\":\"Ashwini\",\"NakshatraEnd\":\"" + at(nakshatraEnd)
                + "\",\"NextNakshatraName\":\"Bharani\",\"NextNakshatraEnd\":\"" + at(nextNakshatraEnd)
                + "\",\"NextToNextNakshatraName\":\"Krittika\",\"NextToNextNakshatraEnd\":\"" + at(nextNakshatraEnd + 1400) + "\"},"
                + "\"tithi\":{\"TithiName\":\"ShuklaDvitiya\",\"TithiEnd\":\"" + at(tithiEnd)
                + "\",\"NextTithiName\":\"ShuklaTritiya\",\"NextTithiEnd\":\"" + at(nextTithiEnd)
                + "\",\"NextToNextTithiName\":\"ShuklaChaturti\",\"NextToNextTithiEnd\":\"" + at(nextTithiEnd + 1400) + "\"}}";
    }

    @Test
    public void eachLookupOfAStoredRowClosesTheDatabase() {
        AppHost.synced();
        for (Runnable lookup : new Runnable[]{db::isUpdateRequired, db::nextPanchangaUpdate,
                () -> db.isUptoDate("Hora"), () -> db.isUptoDate("Festival"), () -> db.getResponse("Festival")}) {
            // A handle is taken from the same helper before each lookup; checking that it is
            // closed afterwards shows the lookup closed the database it used.
            SQLiteDatabase handle = db.getReadableDatabase();
            lookup.run();
            assertFalse(handle.isOpen());
        }
    }

    @Test
    public void currentPanchangaFallsBackToTheNextNakshatraAndTithi() {
        AppHost.storeUser();
        // The nakshatra ends in 60 minutes and the tithi in 30, so the first entries are current.
        // With two day Gowri entries, Gowri1Start takes the second entry's start "c", and no
        // Gowri2Start is produced.
        HashMap<String, String> current = db.getCurrentPanchanga(panchanga(60, 1500, 30, 1450));
        assertEquals("Ashwini", current.get("NakshatraName"));
        assertEquals("ShuklaDvitiya", current.get("TithiName"));
        assertEquals("c", current.get("Gowri1Start"));
        assertFalse(current.containsKey("Gowri2Start"));

        // The first nakshatra ended 60 minutes ago and the next ends in 1300, so Bharani is chosen
        // with its own end time; the tithi steps forward in the same way.
        HashMap<String, String> next = db.getCurrentPanchanga(panchanga(-60, 1300, -30, 1400));
        assertEquals("Bharani", next.get("NakshatraName"));
        assertEquals(at(1300), next.get("NakshatraEnd"));
        assertEquals("ShuklaTritiya", next.get("TithiName"));

        // Both the current and next ends are past, so the next-to-next names are used.
        HashMap<String, String> afterNext = db.getCurrentPanchanga(panchanga(-1500, -60, -1500, -30));
        assertEquals("Krittika", afterNext.get("NakshatraName"));
        assertEquals("ShuklaChaturti", afterNext.get("TithiName"));

        // fields are filled in order: a broken part keeps what came before it
        HashMap<String, String> partial = db.getCurrentPanchanga("{\"specialKalas\":{\"GoodTimeStart\":\"x\"}}");
        assertEquals("x", partial.get("GoodTimeStart"));
        assertFalse(partial.containsKey("TithiName"));
        // Empty input gives an empty map rather than an exception.
        assertTrue(db.getCurrentPanchanga("").isEmpty());
    }

    @Test
    public void currentSignFollowsTheMoonsLongitude() {
        // Each sign spans 30 degrees: 21.44 falls in 0–30 (Aries), 215.7 in 210–240 (Scorpio) and
        // 359.9 in 330–360 (Pisces).
        assertEquals("Aries", db.getCurrentSign(positions("Moon", "21.4384915")));
        assertEquals("Scorpio", db.getCurrentSign(positions("Moon", "215.7")));
        assertEquals("Pisces", db.getCurrentSign(positions("Moon", "359.9")));
        // With no Moon entry, the result is the first sign.
        assertEquals("Aries", db.getCurrentSign(positions("Sun", "215.7")));   // no Moon entry
        assertEquals("", db.getCurrentSign(positions("Moon", "360.0")));       // past the last sign
        // Empty input gives an empty string.
        assertEquals("", db.getCurrentSign(""));
    }

    /**
     * Builds a PositionList with one planet; the longitude is inserted unquoted, so it is a JSON
     * number.
     */
    private static String positions(String planet, String longitude) {
        return "{\"PositionList\":[{\"PlanetPlanetName\":\"" + planet
                + "\",\"LongitudeCalculations\":{\"LongitudeValue\":" + longitude + "}}]}";
    }
}
