/*
 * Handles alarm broadcasts whose action is "Notification_Transit_" followed by a planet name. It
 * strips the prefix and enqueues a one-time TransitNotificationWorker with the planet as input
 * data. That work needs a connected network and waits at least 10 seconds before it runs.
 * Broadcasts with any other action, or none, are only logged.
 */
package selsazo.plugin.widgets_and_notifications.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class TransitAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifyAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Received - " + intent.getAction());
        if (intent.getAction() != null && intent.getAction().startsWith("Notification_Transit_")) {
            // Removing the prefix leaves the planet name, so "Notification_Transit_Mars" becomes
            // "Mars".
            String planet = intent.getAction().replace("Notification_Transit_", "");
            Log.e(TAG, "Received Transit: " + planet);
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Data data = new Data.Builder()
                    .putString("planet", planet)
                    .build();
            // Network work is held until a connection exists, so the notification can come later
            // than the alarm time plus 10 seconds.
            OneTimeWorkRequest transitRequest = new OneTimeWorkRequest.Builder(TransitNotificationWorker.class)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .build();
            // The unique name "transit_<planet>" with REPLACE cancels only that planet's pending
            // work, so planets whose alarms fire within the delay are each processed.
            WorkManager.getInstance().beginUniqueWork("transit_" + planet, ExistingWorkPolicy.REPLACE, transitRequest).enqueue();
        }
    }
}
