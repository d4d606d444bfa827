/*
 * Bridges Cordova JavaScript calls to on-device notification settings, alarm scheduling and
 * background sync jobs. When a widget is tapped, the launch intent carries a "clicked" extra. That
 * extra is read at plugin initialize or on a new intent and saved in preferences, so the page can
 * later fetch it with getClickedWidget and reset it with clearClickedWidget. Every sync request
 * goes through startWorker, which enqueues a one-time SyncWorker job named after its type string,
 * so a newer request of the same type replaces a pending one rather than stacking.
 * getClickedIntent builds the launch intent that carries the clicked extra back into this flow.
 */
package selsazo.plugin.widgets_and_notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import selsazo.plugin.widgets_and_notifications.alarms.WidgetAlarmScheduler;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.datasync.SyncWorker;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;
import selsazo.plugin.widgets_and_notifications.widgetproviders.ChandrashtamaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.FestivalWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoraWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.HoroscopeWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.PanchangaWidget;
import selsazo.plugin.widgets_and_notifications.widgetproviders.TithiWidget;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetsAndNotifications extends CordovaPlugin {
    private static final String TAG = "WidgetsAndNotifications";

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG,"OnNewIntent");
        processIntent(intent);

    }

    /**
     * Saves the tap marker only when the extra is present; an intent without it leaves the earlier
     * stored value in place until clearClickedWidget empties it.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("clicked")) {
                Log.e(TAG,"Clicked: "+intent.getStringExtra("clicked"));
                PrefManager.getInstance(cordova.getActivity()).setString(AppUtils.CLICKED_WIDGET,intent.getStringExtra("clicked"));
            }
        }
        else {
            Log.e(TAG,"Null intent");
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e(TAG,"OnIntialize");
        // Reading the activity's own launch intent here covers a cold start from a widget tap;
        // taps while the activity is already running arrive through onNewIntent instead.
        Intent intent = cordova.getActivity().getIntent();
        processIntent(intent);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The database helper and scheduler are built on every call, including for actions that
        // never use them.
        Context context = cordova.getActivity().getApplicationContext();
        MasterDatabaseHelper databaseHelper = new MasterDatabaseHelper(context);
        WidgetAlarmScheduler alarm = new WidgetAlarmScheduler(context);
        String type;
        Log.e(TAG, "Action: " + action);
        // Cases that break fall through to the final return true; an unknown action returns false,
        // telling Cordova the action was not handled.
        switch (action) {
            case "initializeWidgets":
                initializeWidgets(callbackContext);
                return true;
            case "checkAndInitializeWidgets":
                checkAndInitialize(callbackContext);
                return true;
            case "setDefualtLanguage":
                setDefaultLanguage(context, args.getString(0), callbackContext);
                return true;
            case "getClickedWidget":
                // Returns whatever processIntent last stored, or the empty string after
                // clearClickedWidget.
                callbackContext.success(PrefManager.getInstance(context).getString(AppUtils.CLICKED_WIDGET));
                break;
            case "clearClickedWidget":
                PrefManager.getInstance(context).setString(AppUtils.CLICKED_WIDGET,"");
                callbackContext.success("cleared");
                break;
            case "enableNotification":
                type = args.getString(0);
                String time = args.getString(1);
                Log.e(TAG, "Enabled: " + type + " - " + time);
                // args index 0 is the notification type and index 1 its time string; disabling
                // stores an empty time instead. A missing argument makes args.getString throw
                // JSONException out of execute.
                databaseHelper.updateNotificationStatus(type, true, time);
                callbackContext.success();
                break;
            case "disableNotification":
                type = args.getString(0);
                Log.e(TAG, "disabled: " + type);
                databaseHelper.updateNotificationStatus(type, false, "");
                callbackContext.success("cleared");
                break;
            case "scheduleNotification":
                type = args.getString(0);
                Log.e(TAG, "Scheduled: " + type);
                alarm.scheduleNotification(context,type);
                callbackContext.success();
                break;
            case "cancelNotification":
                type = args.getString(0);
                Log.e(TAG, "disabled: " + type);
                alarm.cancelNotification(type);
                callbackContext.success("cleared");
                break;
            case "isScheduled":
                type = args.getString(0);
                Log.e(TAG, "IScsch: " + type +" - "+alarm.isScheduled(type));
                // The answer is sent as the string "true" or "false", not as a JSON boolean.
                callbackContext.success(alarm.isScheduled(type) ? "true" : "false");
                break;
            default:
                return false;
        }

        return true;
    }

    private void initializeWidgets(CallbackContext callbackContext) {
        Log.e(TAG,"Intialized");
        resetData();
        callbackContext.success("Success");
    }

    /**
     * The daily update alarm is scheduled on every call; after that, either a full scheduler sync
     * or, when the database reports no update is needed, a lighter data check is started.
     */
    private void checkAndInitialize(CallbackContext callbackContext) {
        MasterDatabaseHelper databaseHelper = new MasterDatabaseHelper(cordova.getActivity());
        WidgetAlarmScheduler.scheduleDailyUpdate(cordova.getActivity());
        if(databaseHelper.isUpdateRequired())
            updateScheduler();
        else
            checkAndUpdate(cordova.getActivity());
        callbackContext.success("Success");
    }

    private void setDefaultLanguage(Context context, String lang,
            CallbackContext callbackContext) {
        // A null or empty language is rejected with an error; otherwise it is saved and a full
        // data reset is queued so stored content is rebuilt for that language.
        if (lang != null && lang.length() > 0) {
            PrefManager.getInstance(context).setString(AppUtils.APP_LANGUAGE, lang);
            resetData();
            callbackContext.success(lang);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    public static void updateScheduler(){
        Log.e(TAG,"Panchanga Update");
        startWorker(SyncWorker.updateScheduler);
    }

    public static void resetData(){
        Log.e(TAG,"Data Reset");
        startWorker(SyncWorker.dataReset);
    }

    public static void checkAndUpdate(Context context){
        Log.e(TAG,"Data Check");
        // Each of the six widgets is set to a waiting message before the check job is queued.
        AppUtils.updateWidget(context, HoraWidget.class, "Please wait...");
        AppUtils.updateWidget(context, TithiWidget.class, "Please wait...");
        AppUtils.updateWidget(context, FestivalWidget.class,"Please wait...");
        AppUtils.updateWidget(context, HoroscopeWidget.class,"Please wait...");
        AppUtils.updateWidget(context, PanchangaWidget.class,"Please wait...");
        AppUtils.updateWidget(context, ChandrashtamaWidget.class,"Please wait...");
        startWorker(SyncWorker.checkData);
    }

    private static void startWorker(String type){
        // The job runs only with a connected network; without one it stays pending in WorkManager.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("type",type)
                .build();

        // The 5-second delay plus unique naming below lets close repeated calls collapse: two
        // resetData calls 2 seconds apart leave only the second job, which runs about 5 seconds
        // after it was queued.
        OneTimeWorkRequest syncRequest =
                new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setInitialDelay(5, TimeUnit.SECONDS)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .build();


        // The unique work name is the type string, and REPLACE cancels any unfinished job of that
        // name before enqueuing this one, so each sync type has at most one job queued.
        WorkManager
                .getInstance()
                .beginUniqueWork( type, ExistingWorkPolicy.REPLACE, syncRequest)
                .enqueue();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    /**
     * Builds {"page": page}; a JSONException from put is only printed, and the object is returned
     * either way.
     */
    public static JSONObject getJsonForPage(String page){
        JSONObject object = new JSONObject();
        try {
            object.put("page",page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void launchApp(Context context,String data){
        context.startActivity(getClickedIntent(context,data));
    }

    /**
     * Returns null when the package has no launch intent. Otherwise REORDER_TO_FRONT with
     * SINGLE_TOP brings an existing activity instance forward, so the clicked extra reaches it
     * through onNewIntent.
     */
    public static Intent getClickedIntent(Context context,String data) {
        String pkg = context.getPackageName();
        Intent i =  context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("clicked",data);
        }
        return i;
    }
}
