/*
 * Shows the current hora with its end time, day and image, plus a button that toggles looping
 * audio for that hora through HoraAudioService. updateAppWidget builds each instance from the
 * cached "Hora" response. onReceive handles three cases: the play button, the "click" that opens
 * the app, and every other broadcast. For other broadcasts it chooses an error text, stops audio
 * when the "msg" extra is "nextHora", and sets the button icon from whether the service is
 * running. The views built in onReceive go to all instances as a partial update after the base
 * class dispatches the broadcast.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.pojo.Hora;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import com.selsazo.birthchartnew.R;

import org.json.JSONObject;

import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class HoraWidget extends AppWidgetProvider {

    /**
     * Action of the play button broadcast, which onReceive handles as a play/stop toggle.
     */
    private static final String PLAY_AUDIO = "PLAY_AUDIO";

    /**
     * Builds full views for one instance. The play button's PendingIntent is attached only when a
     * current hora exists. Without one, only the error text shows, and its wording comes from
     * onReceive.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.hora_widget);

        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);

        String responseStr = masterDatabaseHelper.getResponse("Hora");
        Hora hora = MasterDatabaseHelper.getCurrentHora(context, responseStr);

        if (hora != null) {
            // The hora name plus " Hora" is localized as one phrase.
            String currentHora = AppUtils.getLocalizedText(context, hora.getHoraName() + " Hora");
            remoteViews.setViewVisibility(R.id.errortext, View.GONE);
            remoteViews.setViewVisibility(R.id.detailLayout, View.VISIBLE);

            // End time strings must match timeFormatWithZone, where Z is a numeric
            // offset such as +0530. The day line uses the end time's date.
            String day = AppUtils.getFormattedTime(context, hora.getEndTime(), AppUtils.timeFormatWithZone, "EEEE, dd MMMM yyyy");

            Date date = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, hora.getEndTime());
            String time = AppUtils.getLocalizedTime(context, date);

            remoteViews.setTextViewText(R.id.hora_text, currentHora);

            String upTo = AppUtils.getLocalizedText(context, "Up to");

            // If localization returns the English phrase unchanged, the time follows it ("Up to "
            // + time). Otherwise the time comes before the translated phrase.
            if(upTo.equals("Up to")){
                upTo = upTo + " " + time;
            }else {
                upTo = time + " " + upTo;
            }

            remoteViews.setTextViewText(R.id.time_text, upTo);
            remoteViews.setTextViewText(R.id.day_text, day);

            // An image is set only for names present in horaImages; other names keep the layout's
            // image.
            if (AppUtils.horaImages.containsKey(hora.getHoraName())) {
                remoteViews.setImageViewResource(R.id.imageView, AppUtils.horaImages.get(hora.getHoraName()));
            }

            Intent soundIntent = new Intent(context, HoraWidget.class);
            soundIntent.setAction(PLAY_AUDIO);

            // The PLAY_AUDIO action makes this intent differ from the root "click" intent, so the
            // two PendingIntents stay distinct.
            remoteViews.setOnClickPendingIntent(R.id.playButton, PendingIntent.getBroadcast(context, 0, soundIntent, 0));

        } else {

            remoteViews.setViewVisibility(R.id.errortext, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.detailLayout, View.GONE);
        }

        Intent intent = new Intent(context, HoraWidget.class);
        intent.putExtra("widget", "Hora");
        intent.setAction("click");

        // A click anywhere on the root view opens the app's Hora page through the "click" branch
        // in onReceive.
        remoteViews.setOnClickPendingIntent(R.id.rootView, PendingIntent.getBroadcast(context, 21, intent, 0));

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * Stops the audio when the last instance is removed, so playback does not continue without a
     * widget.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled

        //kill Service
        if (isAudioServiceRunning(context)) {
            final Intent audioService = new Intent(context, HoraAudioService.class);
            context.stopService(audioService);
        }
    }

    /**
     * Runs for every broadcast to this provider. It reloads the current hora first, because both
     * the play toggle and the error text depend on it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.hora_widget);

        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        String responseStr = masterDatabaseHelper.getResponse("Hora");

        Hora hora = MasterDatabaseHelper.getCurrentHora(context, responseStr);
        // An empty string stands for "no current hora" in the checks below.
        String currentHoraName = hora == null ? "" : hora.getHoraName();

        if (PLAY_AUDIO.equals(intent.getAction())) {

            final Intent audioService = new Intent(context, HoraAudioService.class);

            // The toggle works as follows. When the service is not running and the current hora
            // has an entry in horaAudios, it starts playback and shows the pause icon. When the
            // service is running, it stops it and shows the play icon. With no current hora or no
            // audio entry, nothing starts and the icon is left unchanged.
            if (!isAudioServiceRunning(context)) {
                if (!currentHoraName.equals("") && AppUtils.horaAudios.containsKey(currentHoraName)) {
                    audioService.putExtra("fileName", AppUtils.horaAudios.get(currentHoraName));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A service started this way must call startForeground soon after
                        // starting, which HoraAudioService does in onCreate.
                        context.startForegroundService(audioService);
                    } else {
                        context.startService(audioService);
                    }
                    remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_pause_circle);
                }
            } else {
                context.stopService(audioService);
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_play_circle);
            }

        } else if ("click".equals(intent.getAction())) {

            JSONObject jsonObject = WidgetsAndNotifications.getJsonForPage("Hora");
            WidgetsAndNotifications.launchApp(context, jsonObject.toString());
        } else {

            String msg = "";
            if (intent.hasExtra("msg")) {
                msg = intent.getStringExtra("msg");
            }

            // Error precedence is: no network, then no stored location, then a non-empty "msg"
            // extra, then a generic server message.
            if (hora == null) {
                if (!AppUtils.isNetworkAvailable(context)) {
                    remoteViews.setTextViewText(R.id.errortext, "No Internet Connection");
                } else if (UsersDatabaseAdapter.getLocationData(context) == null) {
                    remoteViews.setTextViewText(R.id.errortext, "Please select user location");
                } else {
                    if (intent.hasExtra("msg") && !intent.getStringExtra("msg").equals("")) {
                        remoteViews.setTextViewText(R.id.errortext, intent.getStringExtra("msg"));
                    } else {
                        remoteViews.setTextViewText(R.id.errortext, "Some technical issues in server.\n Please try later.");
                    }
                }
            }

            // "nextHora" stops the running audio, so the old hora's sound does not carry over into
            // the new one.
            if (msg.equals("nextHora") && isAudioServiceRunning(context)) {
                context.stopService(new Intent(context, HoraAudioService.class));
            }

            // The icon follows the service state as checked after any stop above.
            if (isAudioServiceRunning(context)) {
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_pause_circle);
            } else {
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_play_circle);
            }
        }

        // For an update broadcast onUpdate rebuilds each instance first, so the views built
        // above are applied over the full ones and their error text stays.
        super.onReceive(context, intent);

        ComponentName thisWidget = new ComponentName(context, HoraWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Detects playback by scanning running services for this class name. Only this app's own
     * services need to be visible for the check to work.
     */
    private static boolean isAudioServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HoraAudioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
