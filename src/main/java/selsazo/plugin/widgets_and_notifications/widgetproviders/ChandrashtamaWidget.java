/*
 * Renders the Chandrashtama home-screen widget from a cached response string read through
 * MasterDatabaseHelper. The current period fills the top block and the next period fills an
 * optional lower block; when there is no current period, an error text replaces both. onUpdate
 * rebuilds every instance through updateAppWidget. onReceive handles every broadcast, including
 * the widget's own "click" broadcast, which opens the app's Chandrashtama page. It also picks an
 * error message from network, location and birth data checks, and pushes that message to all
 * instances as a partial update after the base class has dispatched the broadcast.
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
import selsazo.plugin.widgets_and_notifications.pojo.Chandrashtama;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import com.selsazo.birthchartnew.R;

import org.json.JSONObject;

import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class ChandrashtamaWidget extends AppWidgetProvider {

    /**
     * Builds a full RemoteViews for one instance and replaces that instance's views with it. The
     * current and next periods are both parsed from the same "Chandrashtama" response. When the
     * current one is null, the next one is never shown: only the error text becomes visible, and
     * its wording is set later in onReceive.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.chandrashtama_widget);

        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);

        String responseStr = masterDatabaseHelper.getResponse("Chandrashtama");
        Chandrashtama chandrashtama = MasterDatabaseHelper.getCurrentChandrashtama(context, responseStr);
        Chandrashtama nextChandrashtama = masterDatabaseHelper.getNextChandrashtama(responseStr);

        if (chandrashtama != null) {
            remoteViews.setViewVisibility(R.id.errortext, View.GONE);
            remoteViews.setViewVisibility(R.id.detailLayout, View.VISIBLE);

            // The localized "Up to" decides word order. If the lookup returns the English phrase
            // unchanged, it goes before the date and time, as "Up to " + date + time. Any other
            // translation is appended after them.
            String upTo = AppUtils.getLocalizedText(context, "Up to");

            remoteViews.setTextViewText(R.id.currentChLabel, AppUtils.getLocalizedText(context, "Today’s Chandrashtama"));

            remoteViews.setTextViewText(R.id.currentStar, AppUtils.getLocalizedText(context, chandrashtama.getStar()));
            remoteViews.setTextViewText(R.id.currentMoonSign, AppUtils.getLocalizedText(context, chandrashtama.getMoonSign()));

            // The end time string must match timeFormatWithZone. The same string is parsed once
            // for the localized clock part and reformatted separately to "MMMM dd, " for the month
            // and day part.
            Date date = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, chandrashtama.getEndTime());

            String endTime = AppUtils.getFormattedTime(context, chandrashtama.getEndTime(), AppUtils.timeFormatWithZone, "MMMM dd, ") + AppUtils.getLocalizedTime(context, date);

            if (upTo.equals("Up to")) {
                endTime = upTo + " " + endTime;
            } else {
                endTime += " " + upTo;
            }

            remoteViews.setTextViewText(R.id.currentChTime, endTime);

            // The image name is the lower-cased moon sign plus "-wh.png" under the assets folder.
            // A missing asset gives null, which leaves the layout's default image in place.
            Bitmap bitmap = AppUtils.getBitmapFromAssets(context, "www/assets/imgs/moonSigns/" + chandrashtama.getMoonSign().toLowerCase() + "-wh.png");

            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.currentChImage, bitmap);
            }

            // A null next period hides the lower block, so the widget shows only the current
            // period.
            if (nextChandrashtama == null) {
                remoteViews.setViewVisibility(R.id.userLayout, View.GONE);

            } else {

                remoteViews.setViewVisibility(R.id.userLayout, View.VISIBLE);

                remoteViews.setTextViewText(R.id.userChLabel, AppUtils.getLocalizedText(context, "Your Chandrashtama is on"));
                remoteViews.setTextViewText(R.id.userStarText, AppUtils.getLocalizedText(context, "Your Birth Star is") + " " + AppUtils.getLocalizedText(context, nextChandrashtama.getStar()));

                remoteViews.setTextViewText(R.id.userMoonSign, AppUtils.getLocalizedText(context, nextChandrashtama.getMoonSign()));

                Date nextStart = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, nextChandrashtama.getStartTime());
                Date nextEnd = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, nextChandrashtama.getEndTime());

                // Start and end are each rendered as month, day and localized time, then joined
                // with " - ".
                String nextTimeRange = AppUtils.getFormattedTime(context, nextChandrashtama.getStartTime(), AppUtils.timeFormatWithZone, "MMMM dd, ") + AppUtils.getLocalizedTime(context, nextStart) + " - " + AppUtils.getFormattedTime(context, nextChandrashtama.getEndTime(), AppUtils.timeFormatWithZone, "MMMM dd, ") + AppUtils.getLocalizedTime(context, nextEnd);

                remoteViews.setTextViewText(R.id.userChTime, nextTimeRange);

                Bitmap nextBitmap = AppUtils.getBitmapFromAssets(context, "www/assets/imgs/moonSigns/" + nextChandrashtama.getMoonSign().toLowerCase() + "-wh.png");

                if (nextBitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.userChImage, nextBitmap);
                }
            }

        } else {

            remoteViews.setViewVisibility(R.id.errortext, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.detailLayout, View.GONE);
        }


        // Clicks come back to this provider as a broadcast with action "click", handled in
        // onReceive. The request code 23 and the intent are the same for every instance, so all
        // instances share one PendingIntent.
        Intent intent = new Intent(context, ChandrashtamaWidget.class);
        intent.putExtra("widget", "Chandrashtama");
        intent.setAction("click");

        remoteViews.setOnClickPendingIntent(R.id.rootView, PendingIntent.getBroadcast(context, 23, intent, 0));

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Called by the base class for update broadcasts. Rebuilds each listed instance in turn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    /**
     * Runs for every broadcast delivered to this provider. It reloads the current period only to
     * decide whether an error message is needed. The birth star and moon sign are read up front
     * but are used only in that message choice. A "click" launches the app and then continues
     * through the same steps.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.chandrashtama_widget);
        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);

        String responseStr = masterDatabaseHelper.getResponse("Chandrashtama");
        Chandrashtama chandrashtama = MasterDatabaseHelper.getCurrentChandrashtama(context, responseStr);

        String star = UsersDatabaseAdapter.getBirthStar(context);
        String moonSign = UsersDatabaseAdapter.getMoonSign(context);

        if ("click".equals(intent.getAction())) {

            JSONObject jsonObject = WidgetsAndNotifications.getJsonForPage("Chandrashtama");
            WidgetsAndNotifications.launchApp(context, jsonObject.toString());
        }

        // Message precedence is: no network, then no stored location, then an empty birth star or
        // moon sign, then a non-empty "msg" extra, and finally a generic server message. For
        // example, with network and a location but an empty moon sign, the text asks for user
        // information even when a "msg" extra is present. Star and moonSign must be non-null here,
        // since equals is called on them.
        if (chandrashtama == null) {
            if (!AppUtils.isNetworkAvailable(context)) {
                remoteViews.setTextViewText(R.id.errortext, "No Internet Connection");
            } else if (UsersDatabaseAdapter.getLocationData(context) == null) {
                remoteViews.setTextViewText(R.id.errortext, "Please select user location");
            } else if (moonSign.equals("") || star.equals("")) {
                remoteViews.setTextViewText(R.id.errortext, "Please fill the user informations");
            } else {
                if (intent.hasExtra("msg") && !intent.getStringExtra("msg").equals("")) {
                    remoteViews.setTextViewText(R.id.errortext, intent.getStringExtra("msg"));
                } else {
                    remoteViews.setTextViewText(R.id.errortext, "Some technical issues in server.\n Please try later.");
                }
            }
        }

        // For an update broadcast onUpdate rebuilds each instance first, so the views built
        // above are applied over the full ones and their error text stays.
        super.onReceive(context, intent);

        // Applies these views to every instance of this provider, not only those named in the
        // intent. When a current period exists, no text was set above, so this partial update
        // changes nothing.
        ComponentName thisWidget = new ComponentName(context, ChandrashtamaWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }
}
