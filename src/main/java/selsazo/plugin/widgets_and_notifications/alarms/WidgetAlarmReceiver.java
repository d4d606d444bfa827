/*
 * Turns alarm broadcasts scheduled by WidgetAlarmScheduler into widget refreshes, notifications
 * and sync jobs. Each incoming action is matched against a scheduler constant. For hora, tithi and
 * chandrashtama, the stored entity response must yield a current period before the widget is
 * refreshed and the notification sent. Horoscope refreshes its widget whenever a current horoscope
 * exists but notifies only when its entity is enabled. The remaining actions reschedule panchanga
 * alarms, start the plugin's scheduler or reset sync, or fire a prepared notification from the
 * intent extra.
 */
package selsazo.plugin.widgets_and_notifications.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.notifications.NotificationBuilder;
import selsazo.plugin.widgets_and_notifications.pojo.Entity;
import selsazo.plugin.widgets_and_notifications.pojo.Horoscope;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;
import selsazo.plugin.widgets_and_notifications.widgetproviders.ChandrashtamaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.FestivalWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoraWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoroscopeWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.TithiWidget;

public class WidgetAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "WidgetAlarmReceiver";
    /**
     * Reassigned at the start of every onReceive and used only within that call.
     */
    MasterDatabaseHelper databaseHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG,"Received: "+intent.getAction());
        databaseHelper = new MasterDatabaseHelper(context);
        // Each comparison calls equals on the constant, so a null action matches no branch and the
        // broadcast only produces the log line.
        if (WidgetAlarmScheduler.actionUpdateHora.equals(intent.getAction())) {
            Entity entity = databaseHelper.getEntity("Hora");
            // When the stored response gives no current hora, neither the widget nor the
            // notification is touched; the hora widget is the only one given the "nextHora"
            // message rather than an empty string.
            if(MasterDatabaseHelper.getCurrentHora(context,entity.getResponse()) != null){
                AppUtils.updateWidget(context, HoraWidget.class,"nextHora");
                NotificationBuilder.sendHoraNotification(context, entity);
            }
        } else if (WidgetAlarmScheduler.actionUpdateTithi.equals(intent.getAction())) {
            Entity entity = databaseHelper.getEntity("Tithi");
            if(MasterDatabaseHelper.getCurrentTithi(context,entity.getResponse()) != null) {
                AppUtils.updateWidget(context, TithiWidget.class,"");
                NotificationBuilder.sendTithiNotification(context,entity);
            }
        }
        else if (WidgetAlarmScheduler.actionUpdateChandrashtama.equals(intent.getAction())) {
            Entity entity = databaseHelper.getEntity("Chandrashtama");
            if(MasterDatabaseHelper.getCurrentChandrashtama(context,entity.getResponse()) != null){
                AppUtils.updateWidget(context, ChandrashtamaWidget.class,"");
                NotificationBuilder.sendChandrashtamaNotification(context,entity);
            }
        }
        else if (WidgetAlarmScheduler.actionUpdateHoroscope.equals(intent.getAction())) {
            Entity entity = databaseHelper.getEntity("Horoscope");
            Horoscope horoscope = databaseHelper.getCurrentHoroscope();
            if(horoscope != null){
                AppUtils.updateWidget(context, HoroscopeWidget.class,"");
                // The widget refresh above does not depend on this flag; only the notification
                // does.
                if(entity.isEnabled())
                    NotificationBuilder.sendHoroscopeNotification(context, horoscope);
            }
        }
        else if (WidgetAlarmScheduler.actionUpdateFestivals.equals(intent.getAction())) {
            AppUtils.updateWidget(context, FestivalWidget.class,"");
        }
        else if (WidgetAlarmScheduler.actionUpdatePanchanga.equals(intent.getAction())) {
            // Here the panchanga alarms are rescheduled, while actionFetchPanchanga below queues
            // the scheduler sync job.
            WidgetAlarmScheduler.schedulePanchangaUpdate(context);
        }
        else if (WidgetAlarmScheduler.actionFetchPanchanga.equals(intent.getAction())) {
            WidgetsAndNotifications.updateScheduler();
        }
        else if (WidgetAlarmScheduler.actionDataSync.equals(intent.getAction())) {
            Entity festival = databaseHelper.getEntity("Festival");
            Entity fasting = databaseHelper.getEntity("FastingDays");
            // Both notifications are built from entities read before resetData, whose job starts
            // no sooner than 5 seconds later and only with a network.
            NotificationBuilder.sendFestivalNotification(context,festival);
            NotificationBuilder.sendFastingNotification(context,fasting);
            WidgetsAndNotifications.resetData();
        }
        else if (WidgetAlarmScheduler.actionScheduledNotification.equals(intent.getAction())) {
            // A scheduled-notification broadcast without the extra is only logged and sends
            // nothing.
            if(intent.hasExtra("notificationData")) {
                String data = intent.getStringExtra("notificationData");
                Log.e(TAG,"Has extra: "+data);
                NotificationBuilder.triggerScheduledNotification(context, data);
            }
            else{
                Log.e(TAG,"No extra");
            }

        }

    }

}
