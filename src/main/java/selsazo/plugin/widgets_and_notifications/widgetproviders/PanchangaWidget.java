/*
 * Renders a widget with the current day's panchang, or an error text when no current panchanga is
 * stored. The panchang view has five time-window rows, the tithi and nakshatra with their end
 * times, an auspicious-day notice and today's date. updateAppWidget rebuilds one instance entirely
 * from the stored "Panchanga" response through MasterDatabaseHelper on every call, and nothing is
 * kept between calls. onReceive handles every broadcast: a "click" opens the app's Panchanga page
 * and a missing panchanga produces an error message. The base class then dispatches to onUpdate,
 * and the message is finally applied to all instances as a partial update.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;

import com.selsazo.birthchartnew.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getBitmapFromAssets;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getDateFromString;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getFormattedTime;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getLocalizedText;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getLocalizedTime;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.isNetworkAvailable;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.timeFormatWithZone;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.tithiMap;

public class PanchangaWidget extends AppWidgetProvider {

    /**
     * Builds and pushes the full layout for one instance. The title is set before the availability
     * check, so it is written in both the data and the error state.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
        int appWidgetId) {

        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panchanga_widget);
        
        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        String panchangaResponse = masterDatabaseHelper.getResponse("Panchanga");
        
        views.setTextViewText(R.id.widgetTitle, getLocalizedText(context, "Today's Panchang"));
        // Availability is asked of the helper separately from the response string. The response is
        // parsed into the key/value map only when the helper reports true.
        if(masterDatabaseHelper.isCurrentPanchangaAvailable()) {
            HashMap<String, String> panchanga = masterDatabaseHelper.getCurrentPanchanga(panchangaResponse);
            views.setViewVisibility(R.id.errortext, View.GONE);
            views.setViewVisibility(R.id.detailLayout, View.VISIBLE);
            
            views.setTextViewText(R.id.gulikaiLabel, getLocalizedText(context, "Gulikai"));
            views.setTextViewText(R.id.poisonLabel, getLocalizedText(context, "Poison Time"));
            views.setTextViewText(R.id.dangerLabel, getLocalizedText(context, "Danger Time"));
            views.setTextViewText(R.id.gowriLabel, getLocalizedText(context, "Good Time") + "(" + getLocalizedText(context, "Gowri") + ")");

            // Each row pairs a start key and an end key, parsed with timeFormatWithZone. A value
            // that does not parse gives null and leaves that side empty, so a missing end shows
            // "<start> - " and both missing show " - ".
            Date start = getDateFromString(context, timeFormatWithZone, panchanga.get("GoodTimeStart"));
            Date end = getDateFromString(context, timeFormatWithZone, panchanga.get("GoodTimeEnd"));
            views.setTextViewText(R.id.gulikaiText, (start == null ? "" : getLocalizedTime(context, start))+" - "+(end == null ? "" : getLocalizedTime(context, end)));

            start = getDateFromString(context, timeFormatWithZone, panchanga.get("PoisonTimeStart"));
            end = getDateFromString(context, timeFormatWithZone, panchanga.get("PoisonTimeEnd"));
            views.setTextViewText(R.id.poisonText, (start == null ? "" : getLocalizedTime(context, start))+" - "+(end == null ? "" : getLocalizedTime(context, end)));

            start = getDateFromString(context, timeFormatWithZone, panchanga.get("Gowri1Start"));
            end = getDateFromString(context, timeFormatWithZone, panchanga.get("Gowri1End"));
            views.setTextViewText(R.id.gowriText1, (start == null ? "" : getLocalizedTime(context, start))+" - "+(end == null ? "" : getLocalizedTime(context, end)));

            start = getDateFromString(context, timeFormatWithZone, panchanga.get("Gowri2Start"));
            end = getDateFromString(context, timeFormatWithZone, panchanga.get("Gowri2End"));
            views.setTextViewText(R.id.gowriText2, (start == null ? "" : getLocalizedTime(context, start))+" - "+(end == null ? "" : getLocalizedTime(context, end)));

            start = getDateFromString(context, timeFormatWithZone, panchanga.get("DangerTimeStart"));
            end = getDateFromString(context, timeFormatWithZone, panchanga.get("DangerTimeEnd"));
            views.setTextViewText(R.id.dangerText, (start == null ? "" : getLocalizedTime(context, start))+" - "+(end == null ? "" : getLocalizedTime(context, end)));

            // The untranslated key, compared with its translation below to choose the word order.
            String upto = getLocalizedText(context, "Up to");

            Date localDate = getDateFromString(context, timeFormatWithZone, panchanga.get("TithiEnd"));
            // The tithi name is translated first, and that translated name is what gets looked up
            // in tithiMap. The mapped or unmapped result is then passed through getLocalizedText
            // again.
            String tithiName = getLocalizedText(context, panchanga.get("TithiName"));
            views.setTextViewText(R.id.tithiName, getLocalizedText(context, tithiMap.containsKey(tithiName) ? tithiMap.get(tithiName) : tithiName));

            // Without a parseable end time, the end-time line is cleared instead of showing a
            // partial date.
            if(localDate != null) {
                String endTime = getFormattedTime(context, panchanga.get("TithiEnd"), timeFormatWithZone, "MMMM dd") + ", " + getLocalizedTime(context, localDate);
                // An unchanged translation of "Up to" means English order, giving "Up to <month
                // day>, <time>". Any other translation is placed after the date.
                endTime = upto.equals("Up to") ? upto + " " + endTime : endTime + " " + upto;
                views.setTextViewText(R.id.tithiTime, endTime);
            }
            else {
                views.setTextViewText(R.id.tithiTime, "");
            }

            // localDate is reused for the nakshatra end, which goes through the same
            // parse-and-format steps as the tithi.
            localDate = getDateFromString(context, timeFormatWithZone, panchanga.get("NakshatraEnd"));
            views.setTextViewText(R.id.starName, getLocalizedText(context, panchanga.get("NakshatraName")));

            if(localDate != null) {
                String endTime = getFormattedTime(context, panchanga.get("NakshatraEnd"), timeFormatWithZone, "MMMM dd") + ", " + getLocalizedTime(context, localDate);
                endTime = upto.equals("Up to") ? upto + " " + endTime : endTime + " " + upto;
                views.setTextViewText(R.id.starTime, endTime);
            }
            else {
                views.setTextViewText(R.id.starTime, "");
            }

            // The notice row is shown only on auspicious days. The image is replaced only when the
            // asset loads; otherwise the layout's own image remains.
            if(masterDatabaseHelper.isAuspiciousDay()) {
                views.setViewVisibility(R.id.asdLayout, View.VISIBLE);
                Bitmap bitmap = getBitmapFromAssets(context, "www/assets/imgs/home/home-auspicious-days.png");
                if(bitmap != null) {
                    views.setImageViewBitmap(R.id.asdImage, bitmap);
                }
                views.setTextViewText(R.id.asdText, getLocalizedText(context, "Today is auspicious day"));
            }
            else {
                views.setViewVisibility(R.id.asdLayout, View.GONE);
            }

            // Month names follow the app language setting rather than the device locale. The date
            // itself comes from the device clock in the default time zone.
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("MMMM dd, yyyy", new Locale(PrefManager.getInstance(context).getAppLanguage()));
            String currentDate = currentDateFormat.format(new Date());

            views.setTextViewText(R.id.dateText, currentDate);
        }
        else {
            // Only the visibility changes here; the wording comes from the layout or from the
            // partial update in onReceive.
            views.setViewVisibility(R.id.errortext, View.VISIBLE);
            views.setViewVisibility(R.id.detailLayout, View.GONE);
        }

        // The click broadcasts back to this provider with action "click" and request code 25. The
        // intent has no widget id, so one PendingIntent serves every instance, and with flags 0 an
        // existing one is reused with its first extras.
        Intent intent = new Intent(context, PanchangaWidget.class);
        intent.putExtra("widget", "Panchanga");
        intent.setAction("click");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 25, intent, 0);
        views.setOnClickPendingIntent(R.id.rootView, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Invoked through the base onReceive for update broadcasts; each id is rebuilt fully and
        // on its own.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Handles every broadcast for this provider; the views built here carry at most an error text.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.panchanga_widget);
        // The app is launched first, so a click opens the Panchanga page whether or not data is
        // available.
        if ("click".equals(intent.getAction())) {
            WidgetsAndNotifications.launchApp(context, WidgetsAndNotifications.getJsonForPage("Panchanga").toString());
        }

        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        // Error causes are checked in this order: no network, no saved location, a non-empty "msg"
        // extra from the sender, then a generic server message. No moon-sign check is made here.
        // When data is available nothing is set, and the partial update leaves the instances
        // unchanged.
        if(!masterDatabaseHelper.isCurrentPanchangaAvailable()) {
            if(!isNetworkAvailable(context)) {
                views.setTextViewText(R.id.errortext, "No Internet Connection");
            }
            else if(UsersDatabaseAdapter.getLocationData(context) == null) {
                views.setTextViewText(R.id.errortext, "Please select user location");
            }
            else {
                if(intent.hasExtra("msg") && !intent.getStringExtra("msg").equals(""))
                    views.setTextViewText(R.id.errortext, intent.getStringExtra("msg"));
                else
                    views.setTextViewText(R.id.errortext, "Some technical issues in server.\n Please try later.");
            }
        }
        // For an update broadcast onUpdate rebuilds each instance first, so the views built
        // above are applied over the full ones and their error text stays.
        super.onReceive(context, intent);
        // Changes only what the views set, on every instance of this provider at once.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, PanchangaWidget.class);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
