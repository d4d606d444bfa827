/*
 * Shows upcoming festivals in a collection view whose rows come from FestivalWidgetService. This
 * provider sets the adapter, an empty-state message and a click template. A row click comes back
 * here as a "click" broadcast carrying that row's date and url extras, which are added to the page
 * JSON before the app is launched.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import com.selsazo.birthchartnew.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class FestivalWidget extends AppWidgetProvider {

    /**
     * Binds one instance to the festival adapter service, chooses the empty-view text and pushes
     * the views.
     */
    static void updateAppWidget(Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {

        Intent adapter = new Intent(context, FestivalWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Storing the intent as its own data URI makes intents with different widget ids unequal
        // under Intent.filterEquals. Each instance therefore gets its own adapter binding instead
        // of sharing one.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.festival_widget);

        remoteViews.setRemoteAdapter(R.id.event_stack_view, adapter);

        // Empty-text precedence is: no network, then no location, otherwise a plain "no events"
        // message. The text shows only when the adapter reports zero items.
        if (!AppUtils.isNetworkAvailable(context)) {
            remoteViews.setTextViewText(R.id.event_empty_view, "No Internet Connection");
        } else if (UsersDatabaseAdapter.getLocationData(context) == null) {
            remoteViews.setTextViewText(R.id.event_empty_view, "Please select user location");
        } else {
            remoteViews.setTextViewText(R.id.event_empty_view, "No Events Found.");
        }

        remoteViews.setEmptyView(R.id.event_stack_view, R.id.event_empty_view);

        Intent intent = new Intent(context, FestivalWidget.class);
        // Template for row clicks. Each row's fill-in intent supplies the action and extras, so
        // this base intent only names the provider.
        remoteViews.setPendingIntentTemplate(R.id.event_stack_view, PendingIntent.getBroadcast(context, 27, intent, 0));

        // Asks the bound factory to run onDataSetChanged, so the list re-reads the festivals.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.event_stack_view);

        // The same views are sent again as a partial update 100 ms later, on the calling thread's
        // looper. The full update below runs first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
            }
        }, 100);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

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

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only "click" broadcasts open the app. Every broadcast still reaches the base class,
        // which dispatches update broadcasts to onUpdate.
        if ("click".equals(intent.getAction())) {

            JSONObject jsonObject = WidgetsAndNotifications.getJsonForPage("Festival");

            // A JSONException from put is printed, and the app still launches with whatever fields
            // were set.
            try {
                jsonObject.put("date", intent.getStringExtra("date"));
                jsonObject.put("url", intent.getStringExtra("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            WidgetsAndNotifications.launchApp(context, jsonObject.toString());
        }

        super.onReceive(context, intent);
    }
}
