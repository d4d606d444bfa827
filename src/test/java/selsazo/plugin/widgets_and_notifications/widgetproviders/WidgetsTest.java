/*
 * Robolectric tests of the home-screen widgets and of the stored-data rules behind them. Each test
 * places a widget through ShadowAppWidgetManager after a fresh AppHost process, reads the views
 * the widget provider drew, and compares them with what the responses stored in
 * MasterDatabaseHelper say is current at test time. The tap helper clicks a view, redraws the
 * widget as after a rotation and returns the 'clicked' page of the started MainActivity, so each
 * check also proves that the click target survives a redraw. Other tests cover the error messages
 * shown in order as conditions are met, and the Hora audio service started and stopped through the
 * play button. They also cover how the opening page is kept for the web app, and the selection
 * rules for the lucky colour, festivals and the next Chandrashtama.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selsazo.birthchartnew.AppHost;
import com.selsazo.birthchartnew.MainActivity;
import com.selsazo.birthchartnew.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The error a widget shows when data is missing although the user is set and the update
     * message is empty.
     */
    private static final String SERVER = "Some technical issues in server.\n Please try later.";
    @Rule
    public final AppHost.Api api = new AppHost.Api();
    private ShadowAppWidgetManager widgets;
    private MasterDatabaseHelper db;

    @Before
    public void setUp() {
        AppHost.newProcess();
        // Widgets are placed through Robolectric's AppWidgetManager shadow, which keeps each
        // widget's drawn view for these tests to read.
        widgets = shadowOf(AppWidgetManager.getInstance(AppHost.context()));
        db = new MasterDatabaseHelper(AppHost.context());
    }

    private View view(int widgetId, int viewId) {
        // Finds a view in the widget's current drawing, so the result changes after each update or
        // redraw.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private boolean shown(int widgetId, int viewId) {
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps a view of the widget, then the home screen draws it anew from what it holds, as after
     * a rotation; answers the page the app was opened on.
     */
    private String tap(int widgetId, int viewId) throws Exception {
        // The click runs the widget's pending intent; 300 ms of idle time lets the resulting
        // activity start be recorded before the widget is rebuilt.
        view(widgetId, viewId).performClick();
        AppHost.idle(300);
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        // Fails unless the tap opened MainActivity; the clicked extra names the page.
        Intent started = shadowOf(AppHost.context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("clicked");
    }

    private static Date parse(String zoned) throws Exception {
        // Drops the 'Z' and parses in the default time zone; clock formats through this parse, so
        // expected times are in the default time zone too.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).parse(zoned.replace("Z", ""));
    }

    /** The entry of a stored list whose [start, end) holds the present. */
    private static JSONObject current(JSONArray entries, String start, String end) throws Exception {
        // Start must be strictly before now and end strictly after it, and the first match in list
        // order is returned.
        Date now = new Date();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (parse(entry.getString(start)).before(now) && parse(entry.getString(end)).after(now)) return entry;
        }
        // If no entry is running, the stored data does not cover the present, and the test fails
        // here rather than at a widget check.
        throw new AssertionError("nothing current");
    }

    private static String clock(String zoned, String pattern) throws Exception {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(parse(zoned));
    }

    private static int drawable(ImageView image) {
        // The resource id the drawable was made from, so image checks compare against R.drawable
        // ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void horaWidgetShowsTheCurrentHoraAndOpensItsPage() throws Exception {
        AppHost.synced();
        // createWidget runs the provider's update, so the view holds the Hora drawn for the
        // present.
        int id = widgets.createWidget(HoraWidget.class, R.layout.hora_widget);
        JSONObject hora = current(new JSONArray(db.getResponse("Hora")), "StartTime", "EndTime");
        String name = hora.getString("HoraName");
        assertEquals(name + " Hora", text(id, R.id.hora_text));
        // The expected text is built from the running Hora's EndTime with the same pattern, for
        // example 'Up to 04:15 PM'.
        assertEquals("Up to " + clock(hora.getString("EndTime"), "hh:mm a"), text(id, R.id.time_text));
        assertEquals(clock(hora.getString("EndTime"), "EEEE, dd MMMM yyyy"), text(id, R.id.day_text));
        // The image must be the one that horaImages maps the Hora name to.
        assertEquals((int) AppUtils.horaImages.get(name), drawable((ImageView) view(id, R.id.imageView)));
        assertEquals("{\"page\":\"Hora\"}", tap(id, R.id.rootView));
        // Read again after the redraw in tap, the widget still shows the same Hora.
        assertEquals(name + " Hora", text(id, R.id.hora_text));
    }

    @Test
    public void tithiWidgetShowsTheCurrentAndNextTithiAndOpensItsPage() throws Exception {
        AppHost.synced();
        int id = widgets.createWidget(TithiWidget.class, R.layout.tithi_widget);
        // Tithi entries sit under the response's Moonphase array, with their own startDate and
        // endDate keys.
        JSONArray tithis = new JSONObject(db.getResponse("Tithi")).getJSONArray("Moonphase");
        JSONObject tithi = current(tithis, "startDate", "endDate");
        assertEquals(AppUtils.tithiMap.get(tithi.getString("tithiName")), text(id, R.id.tithiText));
        assertEquals("Up to " + clock(tithi.getString("endDate"), "MMMM dd, hh:mm a"), text(id, R.id.timeRangeText));
        assertTrue(text(id, R.id.nextTithiText).startsWith("Next: "));
        // Only the presence of a tithi image is checked.
        assertNotNull(((ImageView) view(id, R.id.imageView)).getDrawable());
        assertEquals("{\"page\":\"Tithi\"}", tap(id, R.id.rootView));
        assertEquals(AppUtils.tithiMap.get(tithi.getString("tithiName")), text(id, R.id.tithiText));
    }

    @Test
    public void horoscopeWidgetShowsTodaysHoroscopeWithTheLuckyColourAndOpensItsPage() throws Exception {
        AppHost.synced();
        int id = widgets.createWidget(HoroscopeWidget.class, R.layout.horoscope_widget);
        // Today's text is the general prediction of the first stored horoscope entry.
        String today = new JSONArray(db.getResponse("Horoscope")).getJSONObject(0).getString("prediction_general");
        assertEquals(today, text(id, R.id.horoscopeText));
        assertEquals("Today's Horoscope", text(id, R.id.widgetTitle));
        assertEquals("Leo", text(id, R.id.signName));
        assertTrue(text(id, R.id.timeRangeText).startsWith("- Up to "));
        // The lucky colour row is shown for the stored data; the rule behind it is tested in
        // theLuckyColourShowsOnlyForAStarOfTheCurrentSign.
        assertTrue(shown(id, R.id.colorLayout));
        assertTrue(text(id, R.id.luckycolorText).startsWith("Today's Lucky Color is "));
        assertEquals("{\"page\":\"Horoscope\"}", tap(id, R.id.rootView));
        assertEquals(today, text(id, R.id.horoscopeText));
    }

    @Test
    public void panchangaWidgetShowsTodaysTimesAndTheAuspiciousDayAndOpensItsPage() throws Exception {
        AppHost.synced();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // Marking today as auspicious, with the next Panchanga update as its second value, makes
        // the widget show its auspicious-day row.
        db.updateDataString("Auspicious", "[\"" + today + "\"]", db.nextPanchangaUpdate());
        int id = widgets.createWidget(PanchangaWidget.class, R.layout.panchanga_widget);
        JSONObject panchanga = new JSONObject(db.getResponse("Panchanga"));
        JSONObject kalas = panchanga.getJSONObject("specialKalas");
        // Danger time shows start and end in hh:mm a, joined by ' - '.
        assertEquals(clock(kalas.getString("DangerTimeStart"), "hh:mm a") + " - "
                + clock(kalas.getString("DangerTimeEnd"), "hh:mm a"), text(id, R.id.dangerText));
        assertEquals(panchanga.getJSONObject("nakshatra").getString("NakshatraName"), text(id, R.id.starName));
        assertEquals(AppUtils.tithiMap.get(panchanga.getJSONObject("tithi").getString("TithiName")), text(id, R.id.tithiName));
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(new Date()), text(id, R.id.dateText));
        assertTrue(shown(id, R.id.asdLayout));
        assertEquals("Today is auspicious day", text(id, R.id.asdText));
        assertEquals("{\"page\":\"Panchanga\"}", tap(id, R.id.rootView));
        assertEquals("Today is auspicious day", text(id, R.id.asdText));
    }

    @Test
    public void chandrashtamaWidgetShowsTodaysAndTheUsersNextAndOpensItsPage() throws Exception {
        AppHost.synced();
        // the user is born under the star of a span still to come
        JSONObject sign = new JSONArray(db.getResponse("Chandrashtama")).getJSONObject(4);
        JSONObject next = null;
        JSONArray spans = sign.getJSONArray("nakshatras");
        // Walking backwards and keeping each span that starts after now leaves the earliest such
        // span in list order; with spans 2 and 3 still to come, 3 is kept first and then replaced
        // by 2.
        for (int i = spans.length() - 1; i >= 0; i--) {
            if (parse(spans.getJSONObject(i).getString("startDate")).after(new Date())) next = spans.getJSONObject(i);
        }
        // The user's star becomes that span's star; the Moon sign stays as the stored list has it.
        AppHost.store("horoscopeList", AppHost.HOROSCOPE_LIST.replace("Magha", next.getString("nakshatra")));
        int id = widgets.createWidget(ChandrashtamaWidget.class, R.layout.chandrashtama_widget);
        // The label uses a typographic apostrophe, so a plain one would not match.
        assertEquals("Today’s Chandrashtama", text(id, R.id.currentChLabel));
        assertTrue(text(id, R.id.currentChTime).startsWith("Up to "));
        assertTrue(shown(id, R.id.userLayout));
        assertEquals("Your Birth Star is " + next.getString("nakshatra"), text(id, R.id.userStarText));
        assertEquals("Leo", text(id, R.id.userMoonSign));
        // The user's span shows its start and end in 'MMMM dd, hh:mm a', joined by ' - '.
        assertEquals(clock(next.getString("startDate"), "MMMM dd, hh:mm a") + " - "
                + clock(next.getString("endDate"), "MMMM dd, hh:mm a"), text(id, R.id.userChTime));
        assertEquals("{\"page\":\"Chandrashtama\"}", tap(id, R.id.rootView));
        assertEquals("Your Birth Star is " + next.getString("nakshatra"), text(id, R.id.userStarText));
    }

    @Test
    public void festivalWidgetListsTheComingFestivalsAndOpensTheTappedOne() throws Exception {
        AppHost.synced();
        int id = widgets.createWidget(FestivalWidget.class, R.layout.festival_widget);
        Intent binding = new Intent(AppHost.context(), FestivalWidgetService.class);
        // The list rows come from FestivalWidgetService's factory, built here as the launcher
        // would bind it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(FestivalWidgetService.class, binding)
                .create().get().onGetViewFactory(binding);
        rows.onCreate();
        // There is one row per festival that getAllFestivals returns.
        assertEquals(db.getAllFestivals().size(), rows.getCount());
        View first = rows.getViewAt(0).apply(AppHost.context(), null);
        String today = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(new Date());
        // The first row's date is today's, formatted 'MMMM dd, yyyy'.
        assertEquals(today, ((TextView) first.findViewById(R.id.timeRangeText)).getText().toString());
        // The first row's image is the placeholder drawable.
        assertEquals(R.drawable.placeholder, drawable((ImageView) first.findViewById(R.id.festivalImage)));

        // the launcher sends the list's template with the tapped row's fill-in
        PendingIntent template = (PendingIntent) view(id, R.id.event_stack_view).getTag();
        // The date and url extras of the fill-in intent join the template's page, so the started
        // MainActivity gets page Festival together with them.
        template.send(AppHost.context(), 0, new Intent("click").putExtra("date", "2026-12-25").putExtra("url", "festivals/x"));
        AppHost.idle(300);
        JSONObject page = new JSONObject(shadowOf(AppHost.context()).getNextStartedActivity().getStringExtra("clicked"));
        assertEquals("Festival", page.getString("page"));
        assertEquals("2026-12-25", page.getString("date"));
        assertEquals("festivals/x", page.getString("url"));
    }

    @Test
    public void withNothingStoredEachWidgetShowsItsErrorsInOrder() {
        int hora = widgets.createWidget(HoraWidget.class, R.layout.hora_widget);
        int tithi = widgets.createWidget(TithiWidget.class, R.layout.tithi_widget);
        int horoscope = widgets.createWidget(HoroscopeWidget.class, R.layout.horoscope_widget);
        int panchanga = widgets.createWidget(PanchangaWidget.class, R.layout.panchanga_widget);
        int chandrashtama = widgets.createWidget(ChandrashtamaWidget.class, R.layout.chandrashtama_widget);
        int festival = widgets.createWidget(FestivalWidget.class, R.layout.festival_widget);
        // The festival widget is kept out of all because its message goes to event_empty_view
        // instead of errortext.
        int[] all = {hora, tithi, horoscope, panchanga, chandrashtama};

        // Being offline takes precedence over every other missing piece.
        AppHost.online(false);
        update("");
        for (int id : all) assertEquals("No Internet Connection", text(id, R.id.errortext));
        assertEquals("No Internet Connection", text(festival, R.id.event_empty_view));

        // Online but with no device location, every widget asks for it.
        AppHost.online(true);
        update("");
        for (int id : all) assertEquals("Please select user location", text(id, R.id.errortext));
        assertEquals("Please select user location", text(festival, R.id.event_empty_view));

        AppHost.store("deviceLocation", AppHost.LOCATION);
        // With a location, the update message shows on the widgets that need only the place, while
        // Horoscope and Chandrashtama still want the user's details and the festival list reports
        // no events.
        update("Please wait...");
        for (int id : new int[]{hora, tithi, panchanga}) assertEquals("Please wait...", text(id, R.id.errortext));
        assertEquals("Please fill the user informations", text(horoscope, R.id.errortext));
        assertEquals("Please fill the user informations", text(chandrashtama, R.id.errortext));
        assertEquals("No Events Found.", text(festival, R.id.event_empty_view));

        AppHost.storeUser();
        // With user and location but no stored responses, an empty message gives the server error,
        // while 'Please wait...' replaces it and stays visible.
        update("");
        for (int id : all) assertEquals(SERVER, text(id, R.id.errortext));
        update("Please wait...");
        for (int id : all) assertEquals("Please wait...", text(id, R.id.errortext));
        for (int id : all) assertTrue(shown(id, R.id.errortext));
    }

    /**
     * Sends the same message to each widget class in turn, idling 300 ms after each so its update
     * is drawn before the next.
     */
    private void update(String message) {
        for (Class<?> widget : new Class<?>[]{HoraWidget.class, TithiWidget.class, HoroscopeWidget.class,
                PanchangaWidget.class, ChandrashtamaWidget.class, FestivalWidget.class}) {
            AppUtils.updateWidget(AppHost.context(), widget, message);
            AppHost.idle(300);
        }
    }

    @Test
    public void horaPlayButtonLoopsTheHorasSoundUntilTappedAgainOrTheHoraChanges() throws Exception {
        AppHost.synced();
        // Every media source reports a 1000 ms duration and no preparation delay, so the player
        // can prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        int id = widgets.createWidget(HoraWidget.class, R.layout.hora_widget);
        String name = current(new JSONArray(db.getResponse("Hora")), "StartTime", "EndTime").getString("HoraName");

        ServiceController<HoraAudioService> audio = play(id);
        // The sound file is the Hora name in lower case followed by .mp3.
        assertEquals(name.toLowerCase() + ".mp3", audio.getIntent().getStringExtra("fileName"));
        assertEquals(R.drawable.ic_pause_circle, drawable((ImageView) view(id, R.id.playButton)));
        ShadowMediaPlayer player = shadowOf(audio.get().player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(audio.get().player.isLooping());

        // The widget is redrawn before the second tap, so the pause state and its click target
        // must survive a redraw.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        view(id, R.id.playButton).performClick();
        AppHost.idle(300);
        stopped(audio);
        // After stopping, the button shows play again.
        assertEquals(R.drawable.ic_play_circle, drawable((ImageView) view(id, R.id.playButton)));

        audio = play(id);
        // A nextHora refresh also stops a sound that is playing.
        AppUtils.updateWidget(AppHost.context(), HoraWidget.class, "nextHora");
        AppHost.idle(300);
        stopped(audio);
    }

    /** Taps play and runs the service the widget started, as the system would. */
    private ServiceController<HoraAudioService> play(int id) {
        // The tap only asks for the service; the system's start is imitated below by building
        // HoraAudioService with the recorded intent and running onStartCommand.
        view(id, R.id.playButton).performClick();
        AppHost.idle(300);
        Intent start = shadowOf(AppHost.context()).getNextStartedService();
        ServiceController<HoraAudioService> audio = Robolectric.buildService(HoraAudioService.class, start).create().startCommand(0, 1);
        // Listing the service as running lets the widget's next tap or refresh find it and stop
        // it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(AppHost.context(), HoraAudioService.class);
        shadowOf((ActivityManager) AppHost.context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return audio;
    }

    private void stopped(ServiceController<HoraAudioService> audio) {
        Intent stop = shadowOf(AppHost.context()).getNextStoppedService();
        assertEquals(HoraAudioService.class.getName(), stop.getComponent().getClassName());
        ShadowMediaPlayer player = shadowOf(audio.get().player);
        // Destroying the service is what moves the player to END.
        audio.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // The service is removed from the running list, so a later tap starts it again.
        shadowOf((ActivityManager) AppHost.context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        AppHost.idle(300);
    }

    @Test
    public void theOpeningPageIsKeptForTheWebAppAtAColdStartAndWhenRunning() {
        // At a cold start, the page passed in the launch intent is what getClickedWidget answers.
        Intent cold = WidgetsAndNotifications.getClickedIntent(AppHost.context(), "{\"page\":\"Tithi\"}");
        AppHost.Page page = AppHost.launch(cold);
        assertEquals("OK:{\"page\":\"Tithi\"}", page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));

        // A new intent that carries a page replaces the kept one.
        page.controller.newIntent(WidgetsAndNotifications.getClickedIntent(AppHost.context(), "{\"page\":\"Hora\"}"));
        assertEquals("OK:{\"page\":\"Hora\"}", page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));
        // A new intent without a page leaves the kept page as it was.
        page.controller.newIntent(new Intent(AppHost.context(), MainActivity.class));
        assertEquals("OK:{\"page\":\"Hora\"}", page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));

        // Only clearClickedWidget empties it.
        assertEquals("OK:cleared", page.exec("WidgetsAndNotifications", "clearClickedWidget", "[]"));
        assertEquals("OK:", page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));
    }

    // ---- the rules the widgets rest on ----

    private void storePanchanga(String star, double moonLongitude) {
        // Writes a minimal Panchanga response straight into the table, holding only the star and
        // the Moon's longitude; the value is bound through the ? placeholder.
        db.getWritableDatabase().execSQL("UPDATE MASTER_DATA_TABLE SET responseText = ? WHERE name = 'Panchanga'",
                new Object[]{"{\"nakshatra\":{\"NakshatraName\":\"" + star + "\"},\"PositionList\":"
                        + "[{\"PlanetPlanetName\":\"Moon\",\"LongitudeCalculations\":{\"LongitudeValue\":" + moonLongitude + "}}]}"});
    }

    @Test
    public void theLuckyColourShowsOnlyForAStarOfTheCurrentSign() throws Exception {
        AppHost.storeUser();
        db.updateDataString("Horoscope", "[{\"prediction_general\":\"Calm\",\"EndDate\":\"2999-01-01 00:00:00\"}]", "");
        storePanchanga("Magha", 125.0);    // Leo, whose stars are Magha, PurvaPhalguni, UttaraPhalguni
        int id = widgets.createWidget(HoroscopeWidget.class, R.layout.horoscope_widget);
        // The expected colour comes from getLuckyColor for Leo and Magha, so the widget text must
        // name that colour.
        JSONObject colour = new JSONObject(AppUtils.getLuckyColor(AppHost.context(), "Leo", "Magha").toString());
        assertEquals("Today's Lucky Color is " + colour.getString("name"), text(id, R.id.luckycolorText));
        assertTrue(shown(id, R.id.colorLayout));
        assertNotNull(((ImageView) view(id, R.id.luckycolorImage)).getDrawable());

        storePanchanga("Ashwini", 125.0);  // not a star of Leo
        // A new widget is placed after each change, so the provider draws from the Panchanga just
        // stored.
        id = widgets.createWidget(HoroscopeWidget.class, R.layout.horoscope_widget);
        assertEquals(View.GONE, view(id, R.id.colorLayout).getVisibility());

        storePanchanga("Magha", 400.0);    // no sign for the longitude
        id = widgets.createWidget(HoroscopeWidget.class, R.layout.horoscope_widget);
        assertEquals(View.GONE, view(id, R.id.colorLayout).getVisibility());
    }

    @Test
    public void festivalsRunFromTodayAndTodaysComeFromItsFirstDayWithEvents() {
        AppHost.storeUser();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        String yesterday = day.format(new Date(now - 86400000L));
        String today = day.format(new Date(now));
        String tomorrow = day.format(new Date(now + 86400000L));
        // Old yesterday, an empty entry for today, First and Second today in separate entries, and
        // Next tomorrow.
        String festivals = "[" + dayOf(yesterday, "Old") + "," + "{\"CurrentDate\":\"" + today + "\",\"Events\":[]},"
                + dayOf(today, "First") + "," + dayOf(today, "Second") + "," + dayOf(tomorrow, "Next") + "]";
        db.updateDataString("Festival", festivals, "");

        StringBuilder all = new StringBuilder();
        for (selsazo.plugin.widgets_and_notifications.pojo.Festival festival : db.getAllFestivals()) all.append(festival.getEventName()).append(' ');
        // getAllFestivals starts from today, which drops Old, and keeps list order.
        assertEquals("First Second Next ", all.toString());
        // Today's festivals come from the first entry for today that has events: the empty entry
        // is passed over, and Second, in a later entry, is left out.
        assertEquals(1, MasterDatabaseHelper.getTodayFestivals(AppHost.context(), festivals).size());
        assertEquals("First", MasterDatabaseHelper.getTodayFestivals(AppHost.context(), festivals).get(0).getEventName());
        // The event url is read from the url field.
        assertEquals("festivals/First", MasterDatabaseHelper.getTodayFestivals(AppHost.context(), festivals).get(0).getEventUrl());
    }

    private static String dayOf(String date, String name) {
        return "{\"CurrentDate\":\"" + date + "\",\"Events\":[{\"EventName\":\"" + name
                + "\",\"Description\":\"" + name + " day\",\"url\":\"festivals/" + name + "\"}]}";
    }

    @Test
    public void theUsersNextChandrashtamaIsTheFirstLaterSpanOfTheirSignAndStar() {
        AppHost.storeUser();   // Leo, Magha
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        // Leo spans: one running now, a later PurvaPhalguni, a later lower-case magha, and a later
        // Magha ending 'c'; a Magha span under Cancer starts sooner than any of them.
        String running = span("Magha", format.format(new Date(now - 3600000L)), format.format(new Date(now + 3600000L)));
        String otherStar = span("PurvaPhalguni", format.format(new Date(now + 7200000L)), "a");
        String lowerCase = span("magha", format.format(new Date(now + 8000000L)), "b");
        String next = span("Magha", format.format(new Date(now + 9000000L)), "c");
        String response = "[{\"sign\":\"Cancer\",\"nakshatras\":[" + span("Magha", format.format(new Date(now + 100000L)), "x") + "]},"
                + "{\"sign\":\"Leo\",\"nakshatras\":[" + running + "," + otherStar + "," + lowerCase + "," + next + "]}]";
        // Only the later Leo span named exactly 'Magha' counts, so the answer ends in 'c'; the
        // running span, the other star, the lower-case name and the Cancer entry are all passed
        // over.
        assertEquals("c", db.getNextChandrashtama(response).getEndTime());
        // The running span is the current Chandrashtama.
        assertEquals("Magha", MasterDatabaseHelper.getCurrentChandrashtama(AppHost.context(), response).getStar());
        AppHost.store("horoscopeList", "[]");
        // With an empty horoscope list the user has no star, so there is no next span.
        assertEquals(null, db.getNextChandrashtama(response));
    }

    /**
     * End values such as 'a' or 'c' are marker strings that only tell spans apart.
     */
    private static String span(String star, String start, String end) {
        return "{\"nakshatra\":\"" + star + "\",\"startDate\":\"" + start + "\",\"endDate\":\"" + end + "\"}";
    }
}
