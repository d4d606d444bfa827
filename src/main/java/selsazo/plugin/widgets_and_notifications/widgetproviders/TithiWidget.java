/*
 * Renders a widget with the current tithi, its end time, the next tithi and a moon-phase image, or
 * an error text when no current tithi can be derived. updateAppWidget reads the stored "Tithi"
 * response through MasterDatabaseHelper, derives the current and next tithi from it, and rebuilds
 * one instance completely, keeping nothing between calls. onReceive repeats the current-tithi
 * lookup to choose an error message and opens the app on a "click". It then lets the base class
 * dispatch update broadcasts to onUpdate and partially applies the message to every instance.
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
import selsazo.plugin.widgets_and_notifications.pojo.Tithi;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;

import com.selsazo.birthchartnew.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getBitmapFromAssets;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getDateFromString;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getLocalizedText;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getLocalizedTime;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.isNetworkAvailable;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.timeFormatWithZone;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.tithiMap;

public class TithiWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
        int appWidgetId) {

        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tithi_widget);
        
        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        String tithiResponse = masterDatabaseHelper.getResponse("Tithi");
        
        // Both the current and the next tithi come from the same stored response. An empty
        // next-tithi string later leaves the "Next" line blank.
        Tithi tithi = MasterDatabaseHelper.getCurrentTithi(context, tithiResponse);
        String nextTithi = masterDatabaseHelper.getNextTithi(tithiResponse);
        if(tithi != null) {
            views.setViewVisibility(R.id.errortext, View.GONE);
            views.setViewVisibility(R.id.detailLayout, View.VISIBLE);
            
            String label = "Up to";
            
            // Month names follow the app language; the formatted day also depends on the device's
            // default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd", new Locale(PrefManager.getInstance(context).getAppLanguage()));
            Date localDate = getDateFromString(context, timeFormatWithZone, tithi.getEndTime());
            String timeRange = dateFormat.format(localDate) + ", " + getLocalizedTime(context, localDate);

            String tithiName = tithi.getTithiName();
            // The raw tithi name is looked up in tithiMap before translation, and the mapped or
            // unmapped name is then translated once.
            views.setTextViewText(R.id.tithiText, getLocalizedText(context, tithiMap.containsKey(tithiName) ? tithiMap.get(tithiName) : tithiName));

            label = getLocalizedText(context, label);
            // An unchanged translation of "Up to" means English order, giving "Up to <month day>,
            // <time>". Any other translation follows the date.
            timeRange = label.equals("Up to") ? label + " " + timeRange : timeRange + " " + label;

            views.setTextViewText(R.id.timeRangeText, timeRange);
            // An empty next tithi leaves the line blank. Otherwise the line reads "<Next>:
            // <name>", with the name mapped through tithiMap and then translated.
            nextTithi = nextTithi.equals("") ? "" : getLocalizedText(context, "Next") + ": " + getLocalizedText(context, tithiMap.containsKey(nextTithi) ? tithiMap.get(nextTithi) : nextTithi);
            views.setTextViewText(R.id.nextTithiText, nextTithi);

            // The asset name is the lower-cased moon phase plus ".png"; a missing asset leaves the
            // layout's image in place.
            Bitmap bitmap = getBitmapFromAssets(context, "www/assets/imgs/moonPhases/" + tithi.getMoonPhase().toLowerCase() + ".png");
            if(bitmap != null) {
                views.setImageViewBitmap(R.id.imageView, bitmap);
            }
        }
        else {
            views.setViewVisibility(R.id.errortext, View.VISIBLE);
            views.setViewVisibility(R.id.detailLayout, View.GONE);
        }

        // Request code 22 sets this provider's click PendingIntent apart from the Horoscope (24)
        // and Panchanga (25) ones. It carries no widget id, so all instances share it, and with
        // flags 0 an existing one keeps its first extras.
        Intent intent = new Intent(context, TithiWidget.class);
        intent.putExtra("widget", "Thithi");
        intent.setAction("click");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 22, intent, 0);
        views.setOnClickPendingIntent(R.id.rootView, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Runs on every broadcast. The current tithi is looked up again here only to decide whether an
     * error message is needed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tithi_widget);
        
        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        String tithiResponse = masterDatabaseHelper.getResponse("Tithi");
        Tithi tithi = MasterDatabaseHelper.getCurrentTithi(context, tithiResponse);

        if ("click".equals(intent.getAction())) {
            WidgetsAndNotifications.launchApp(context, WidgetsAndNotifications.getJsonForPage("Tithi").toString());
        }

        // Messages are chosen in this order: no network, no saved location, a non-empty "msg"
        // extra, then the generic server message. When a current tithi exists nothing is set, and
        // the partial update changes nothing.
        if(tithi == null) {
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
        // Changes only what the views set, on every TithiWidget instance at once.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, TithiWidget.class);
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
