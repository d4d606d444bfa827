/*
 * Robolectric tests that drive the app's notifications end to end: each test starts a fresh
 * AppHost process, sets a notification's status and chosen parameters through MasterDatabaseHelper
 * or the WidgetsAndNotifications plug-in on a launched page, fires the alarm the code scheduled,
 * and reads back what the NotificationManager shadow holds. The posted, title, text, custom and
 * opens helpers read one notification by id: its extras, its big custom layout and the page its
 * content intent opens MainActivity on. Alarms are found by ACTION plus an action name and a
 * request code. Several tests rely on AppHost.synced() leaving stored responses in the database.
 * Where the expected result depends on the clock, the test works it out from the same stored data
 * and the present time, so the check holds on any day.
 */
package com.selsazo.birthchartnew;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.pojo.Entity;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Service name that the page's exec calls are sent to.
     */
    private static final String PLUGIN = "WidgetsAndNotifications";
    /**
     * Prefix of every alarm action the plug-in schedules; a test appends the action's own name to
     * find its alarm.
     */
    private static final String ACTION = "com.selsazo.widgetplugin.";
    /**
     * AppHost.Api runs as a JUnit rule around each test in this class.
     */
    @Rule
    public final AppHost.Api api = new AppHost.Api();
    private MasterDatabaseHelper db;

    @Before
    public void setUp() {
        // A fresh app process per test, so no stored status, alarm or notification carries over
        // from another test.
        AppHost.newProcess();
        db = new MasterDatabaseHelper(AppHost.context());
    }

    /**
     * Returns the notification posted under this id, or null when there is none; the assertNull
     * checks below rest on that null.
     */
    private static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification notification) {
        // The text extra is read as a CharSequence because it may carry styling; toString gives
        // the plain text compared below.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A text of the notification's own layout. */
    private static String custom(Notification notification, int viewId) {
        // Inflates the big custom layout against the app context, so only notifications built with
        // a custom big view can be read this way.
        View view = notification.bigContentView.apply(AppHost.context(), null);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /** The page the notification opens the app on. */
    private static String opens(Notification notification) {
        // Fails unless the tap would open MainActivity; the returned 'clicked' extra is the page
        // description the web app reads later.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("clicked");
    }

    private static Date parse(String zoned) throws Exception {
        // Drops the 'Z' and reads the rest in the formatter's default time zone; the tests only
        // compare these dates with new Date().
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).parse(zoned.replace("Z", ""));
    }

    @Test
    public void enableAndDisableStoreTheStatusAndParameters() {
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        // The second argument is itself a JSON string holding the chosen names; exec answers the
        // status and the message joined by a colon, so OK:OK means success.
        assertEquals("OK:OK", page.exec(PLUGIN, "enableNotification", "[\"Hora\",\"[\\\"Sun\\\",\\\"Moon\\\"]\"]"));
        Entity hora = db.getEntity("Hora");
        assertTrue(hora.isEnabled());
        assertEquals("[\"Sun\",\"Moon\"]", hora.getParameters());

        assertEquals("OK:cleared", page.exec(PLUGIN, "disableNotification", "[\"Hora\"]"));
        hora = db.getEntity("Hora");
        assertFalse(hora.isEnabled());
        // Disabling keeps the row but empties its parameters, so a later enable must pass its
        // choices again.
        assertEquals("", hora.getParameters());
    }

    @Test
    public void aScheduledNotificationIsPostedAtItsTimeUntilCancelled() throws Exception {
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        // The data field is a JSON string nested inside the event; it comes back unchanged as the
        // notification's opening page.
        String event = "{\"id\":\"5\",\"title\":\"Puja\",\"text\":\"Light the lamp\",\"data\":\"{\\\"page\\\":\\\"Home\\\"}\","
                + "\"trigger\":{\"at\":\"2030-01-02T03:04:05.000Z\"}}";
        assertEquals("OK:OK", page.exec(PLUGIN, "scheduleNotification", new JSONArray().put(event).toString()));
        assertEquals("OK:true", page.exec(PLUGIN, "isScheduled", "[\"5\"]"));
        // The alarm's request code is the event id, 5.
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarm(ACTION + "scheduledNotification", 5);
        // The trigger is read as UTC: 2030-01-01T00:00Z is 1893456000 s, plus one day (86400 s)
        // and 03:04:05 (11045 s) gives 1893553445 s, that is 1893553445000 ms.
        assertEquals(1893553445000L, alarm.triggerAtTime);

        AppHost.fire(alarm);
        // The notification for event 5 is expected under id 10005, not 5.
        Notification notification = posted(10005);
        assertEquals("Puja", title(notification));
        assertEquals("Light the lamp", text(notification));
        assertEquals("{\"page\":\"Home\"}", opens(notification));

        assertEquals("OK:cleared", page.exec(PLUGIN, "cancelNotification", "[\"5\"]"));
        // Cancelling removes the alarm, so isScheduled turns false.
        assertEquals("OK:false", page.exec(PLUGIN, "isScheduled", "[\"5\"]"));

        // a trigger that does not parse sets nothing
        page.exec(PLUGIN, "scheduleNotification", new JSONArray().put(event.replace("\"5\"", "\"6\"")
                .replace("2030-01-02T03:04:05.000Z", "tomorrow")).toString());
        assertEquals("OK:false", page.exec(PLUGIN, "isScheduled", "[\"6\"]"));
    }

    @Test
    public void horaChangeRefreshesTheWidgetAndNotifiesForAChosenHora() throws Exception {
        AppHost.synced();
        // The stored Hora list is scanned for the entry whose start is before now and whose end is
        // after it.
        JSONArray horas = new JSONArray(db.getResponse("Hora"));
        String current = null;
        for (int i = 0; i < horas.length(); i++) {
            JSONObject hora = horas.getJSONObject(i);
            if (parse(hora.getString("StartTime")).before(new Date()) && parse(hora.getString("EndTime")).after(new Date())) {
                current = hora.getString("HoraName");
            }
        }
        // A Hora that is not the running one, so choosing only it must not notify.
        String other = current.equals("Sun") ? "Moon" : "Sun";
        // The Hora change alarm, request code 534, is fired three times below with different
        // stored settings.
        ShadowAlarmManager.ScheduledAlarm change = AppHost.alarm(ACTION + "updateHora", 534);

        // Enabled, but with only the other Hora chosen: nothing is posted under 510, yet the
        // widget is still told to refresh with the nextHora message.
        db.updateNotificationStatus("Hora", true, "[\"" + other + "\"]");
        AppHost.fire(change);
        assertNull(posted(510));
        boolean refreshed = false;
        for (Intent broadcast : shadowOf(AppHost.context()).getBroadcastIntents()) {
            refreshed |= "nextHora".equals(broadcast.getStringExtra("msg"));
        }
        assertTrue(refreshed);

        // Disabled with the running Hora chosen: the status alone blocks the notification.
        db.updateNotificationStatus("Hora", false, "[\"" + current + "\"]");
        AppHost.fire(change);
        assertNull(posted(510));

        // Enabled with the running Hora among two choices: notification 510 shows its name and end
        // time in the custom layout.
        db.updateNotificationStatus("Hora", true, "[\"" + other + "\",\"" + current + "\"]");
        AppHost.fire(change);
        Notification notification = posted(510);
        assertEquals(current + " Hora", custom(notification, R.id.titleText));
        assertTrue(custom(notification, R.id.contentText).startsWith("Up to "));
        assertEquals("{\"page\":\"Hora\"}", opens(notification));
    }

    @Test
    public void tithiChangeNotifiesForAChosenTithi() throws Exception {
        AppHost.synced();
        // The current tithi is worked out from the same stored response the alarm reads.
        String current = MasterDatabaseHelper.getCurrentTithi(AppHost.context(), db.getResponse("Tithi")).getTithiName();
        // A choice that is not the current tithi, so the first firing posts nothing under 511.
        db.updateNotificationStatus("Tithi", true, "[\"Amavasya_\"]");
        AppHost.fire(AppHost.alarm(ACTION + "updateTithi", 550));
        assertNull(posted(511));

        db.updateNotificationStatus("Tithi", true, "[\"" + current + "\"]");
        AppHost.fire(AppHost.alarm(ACTION + "updateTithi", 550));
        Notification notification = posted(511);
        // The title is the display name that tithiMap gives for the stored name.
        assertEquals(AppUtils.tithiMap.get(current), title(notification));
        assertTrue(text(notification).startsWith("Up to "));
        assertEquals("{\"page\":\"Tithi\"}", opens(notification));
    }

    @Test
    public void chandrashtamaNotifiesWhenTheSpanIsTheUsersStarAndSign() throws Exception {
        AppHost.synced();
        // Chandrashtama takes no parameters; whether it notifies depends on the user's stored star
        // and Moon sign.
        db.updateNotificationStatus("Chandrashtama", true, "");
        AppHost.fire(AppHost.alarm(ACTION + "updateChandrashtama", 650));
        selsazo.plugin.widgets_and_notifications.pojo.Chandrashtama now =
                MasterDatabaseHelper.getCurrentChandrashtama(AppHost.context(), db.getResponse("Chandrashtama"));
        // The first firing notifies only when the running span's star and sign equal the Magha and
        // Leo of the stored horoscope list.
        boolean users = now.getStar().equals("Magha") && now.getMoonSign().equals("Leo");
        assertEquals(users, posted(512) != null);

        // Rewriting the user's star and sign to those of the running span makes the second firing
        // notify in every case.
        AppHost.store("horoscopeList", AppHost.HOROSCOPE_LIST.replace("Magha", now.getStar()).replace("Leo", now.getMoonSign()));
        AppHost.fire(AppHost.alarm(ACTION + "updateChandrashtama", 650));
        Notification notification = posted(512);
        assertEquals("You have chandrashtama today", title(notification));
        assertEquals("{\"page\":\"Chandrashtama\"}", opens(notification));
    }

    @Test
    public void horoscopeChangeNotifiesWhenEnabled() throws Exception {
        AppHost.synced();
        // Horoscope is off until enabled, so the first firing posts nothing.
        AppHost.fire(AppHost.alarm(ACTION + "updateHoroscope", 700));
        assertNull(posted(514));

        db.updateNotificationStatus("Horoscope", true, "");
        AppHost.fire(AppHost.alarm(ACTION + "updateHoroscope", 700));
        Notification notification = posted(514);
        assertEquals("Today's Horoscope", title(notification));
        // The text is the general prediction of the first stored horoscope entry.
        assertEquals(new JSONArray(db.getResponse("Horoscope")).getJSONObject(0).getString("prediction_general"), text(notification));
        assertEquals("{\"page\":\"Horoscope\"}", opens(notification));
    }

    @Test
    public void panchangaFestivalAndDailyFetchAlarmsDoTheirWork() throws Exception {
        AppHost.Page page = AppHost.synced();
        // The Panchanga boundary alarm is cancelled and then fired by hand; afterwards an alarm
        // with the same action and request code 1001 exists again, so firing it sets the next one.
        ShadowAlarmManager.ScheduledAlarm boundary = AppHost.alarm(ACTION + "updatePanchanga", 1001);
        ((android.app.AlarmManager) AppHost.context().getSystemService(Context.ALARM_SERVICE)).cancel(boundary.operation);
        AppHost.fire(boundary);
        assertNotNull(AppHost.alarm(ACTION + "updatePanchanga", 1001));

        // Earlier broadcasts are cleared so that only those sent by the festival update are
        // counted.
        shadowOf(AppHost.context()).clearBroadcastIntents();
        // An explicit broadcast to WidgetAlarmReceiver; ShadowExplicitBroadcasts delivers it to
        // that receiver alone on the main looper, which idle(500) then runs.
        AppHost.context().sendBroadcast(new Intent(AppHost.context(),
                selsazo.plugin.widgets_and_notifications.alarms.WidgetAlarmReceiver.class).setAction(ACTION + "updateFestivals"));
        AppHost.idle(500);
        boolean festivalRefreshed = false;
        for (Intent broadcast : shadowOf(AppHost.context()).getBroadcastIntents()) {
            festivalRefreshed |= broadcast.getComponent().getClassName().endsWith("FestivalWidget");
        }
        assertTrue(festivalRefreshed);

        // Widget set-up may enqueue the updateScheduler work itself; cancelling it first means the
        // ENQUEUED state below can only come from the fetchPanchanga alarm.
        page.exec(PLUGIN, "checkAndInitializeWidgets", "[]");
        WorkManager.getInstance(AppHost.context()).cancelUniqueWork("updateScheduler");
        AppHost.fire(AppHost.alarm(ACTION + "fetchPanchanga", 1000));
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(AppHost.context())
                .getWorkInfosForUniqueWork("updateScheduler").get().get(0).getState());
    }

    @Test
    public void dailySyncNotifiesTodaysFestivalsAndTheFastingDayThenResets() throws Exception {
        AppHost.storeUser();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        // Tomorrow's weekday, 86400000 ms (24 hours) ahead, is chosen first so that this fasting
        // day alone does not notify.
        String tomorrow = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L));
        // Three events for today; the test expects notifications 520 and 521 only, for Ekadasi
        // Vratam and Pongal, with nothing under 522.
        db.updateDataString("Festival", "[{\"CurrentDate\":\"" + today + "\",\"Events\":["
                + "{\"EventName\":\"ShuklaEkadasi\",\"Description\":\"Shukla Ekadasi\"},"
                + "{\"EventName\":\"Ekadasi Vratam\",\"Description\":\"Ekadasi Vratam\",\"url\":\"festivals/ekadasi\"},"
                + "{\"EventName\":\"Pongal\",\"Description\":\"Pongal\"}]}]", "");
        db.updateNotificationStatus("Festival", true, "");
        db.updateNotificationStatus("FastingDays", true, "[\"" + tomorrow + "\"]");
        dailySync();
        assertNull(posted(513));

        // Adding today's weekday makes the fasting notification 513 appear on the second sync.
        db.updateNotificationStatus("FastingDays", true, "[\"" + tomorrow + "\",\"" + weekday + "\"]");
        dailySync();
        assertEquals("Ekadasi Vratam", title(posted(520)));
        // The festival notification opens the Festival page with today's date and the event's url.
        JSONObject opens = new JSONObject(opens(posted(520)));
        assertEquals("Festival", opens.getString("page"));
        assertEquals(today, opens.getString("date"));
        assertEquals("festivals/ekadasi", opens.getString("url"));
        assertEquals("Pongal", title(posted(521)));
        assertNull(posted(522));
        assertEquals("Fasting Day", title(posted(513)));
        assertEquals("Today is your fasting day (" + weekday + ")", text(posted(513)));
        // A daily sync also enqueues the dataReset unique work.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(AppHost.context())
                .getWorkInfosForUniqueWork("dataReset").get().get(0).getState());
    }

    /** The daily sync alarm, as the Panchanga schedule sets it, fires. */
    private void dailySync() {
        // Sends the dailySync action straight to WidgetAlarmReceiver and lets the main looper run
        // for 500 ms so its work completes.
        AppHost.context().sendBroadcast(new Intent(AppHost.context(),
                selsazo.plugin.widgets_and_notifications.alarms.WidgetAlarmReceiver.class).setAction(ACTION + "dailySync"));
        AppHost.idle(500);
    }

    @Test
    public void aTransitEndingAlarmNotifiesThePlanetsRunningTransit() throws Exception {
        // Transits are enabled before syncing, so the sync sets one end-of-transit alarm per
        // planet.
        db.updateNotificationStatus("Transits", true, "");
        AppHost.synced();
        // Nine alarms, Sun to Ketu, use request codes 800 to 808 in this order; Saturn is 806.
        for (int planet = 0; planet < 9; planet++) {
            assertNotNull(AppHost.alarm("Notification_Transit_" + new String[]{"Sun", "Moon", "Venus", "Mars", "Mercury",
                    "Jupiter", "Saturn", "Rahu", "Ketu"}[planet], 800 + planet));
        }
        // Rahu and Ketu always end together: both alarms fire within the work's delay
        AppHost.fire(AppHost.alarm("Notification_Transit_Rahu", 807));
        AppHost.fire(AppHost.alarm("Notification_Transit_Ketu", 808));
        AppHost.fire(AppHost.alarm("Notification_Transit_Saturn", 806));
        // Eleven seconds of idle time let the delayed work run; runUntil then waits up to 30000 ms
        // for all three notifications.
        AppHost.idle(11000);
        AppHost.runUntil(() -> posted(806) != null && posted(807) != null && posted(808) != null, 30000);
        Notification notification = posted(806);
        assertEquals("Saturn Transit", custom(notification, R.id.titleText));
        assertTrue(custom(notification, R.id.contentText).startsWith("Saturn transits the "));
        assertTrue(custom(notification, R.id.timeRangeText).startsWith("- Up to "));
        assertEquals("{\"page\":\"Transits\"}", opens(notification));
    }

    @Test
    public void aDasaAndBhuktiStartingTodayAreNotified() {
        db.updateNotificationStatus("DasaBukti", true, "");
        AppHost.storeUser();
        // born 360 days before a minute ago: a Dasa and its first Bhukti start today
        Date birth = new Date(System.currentTimeMillis() - 60000L - 360L * 86400000L);
        // The stored birth profile's date and time are replaced with those of the computed birth
        // moment.
        AppHost.store("birthList", AppHost.BIRTH_LIST
                .replace("1990-05-14", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(birth))
                .replace("12:30:00", new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(birth)));
        AppHost.sync();
        // Only the Bhukti notification 751 is waited for, up to 10000 ms; the Dasa notification
        // 750 is then expected as well.
        AppHost.runUntil(() -> posted(751) != null, 10000);
        assertEquals("Dasa Changed", title(posted(750)));
        assertTrue(text(posted(750)).startsWith("Your current Dasa is "));
        assertEquals("Bhukti Changed", title(posted(751)));
        assertEquals("{\"page\":\"DasaBukti\"}", opens(posted(751)));
    }
}
