/*
 * Builds and posts Android notifications for each astrology data kind. Most senders take an
 * Entity, check isEnabled and, where used, a JSON-array parameters string of user choices. They
 * look up the current record through MasterDatabaseHelper from the entity response and post only
 * when that record matches a choice or the user's stored birth data. Hora, horoscope and transit
 * use custom RemoteViews layouts, and the rest go through the shared sendNotification. Each kind
 * uses a fixed request ID, so a newer post of that kind replaces the older one, while festivals
 * take consecutive IDs from 520 and scheduled notifications are offset by 10000.
 */
package selsazo.plugin.widgets_and_notifications.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.pojo.Chandrashtama;
import selsazo.plugin.widgets_and_notifications.pojo.Entity;
import selsazo.plugin.widgets_and_notifications.pojo.Festival;
import selsazo.plugin.widgets_and_notifications.pojo.Hora;
import selsazo.plugin.widgets_and_notifications.pojo.Horoscope;
import selsazo.plugin.widgets_and_notifications.pojo.Tithi;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;
import selsazo.plugin.widgets_and_notifications.utils.PrefManager;

import com.selsazo.birthchartnew.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBuilder {
    private static final String TAG = "NotificationBuilder";
    /**
     * Tithi names with their spaces removed; sendFestivalNotification strips spaces from each
     * festival description before checking membership, so "Krishna Ekadasi" becomes
     * "KrishnaEkadasi" and matches here, and no notification is posted for it.
     */
    private static final List<String> tithiNames = Arrays.asList(
            "ShuklaPratipada",
            "ShuklaDvitiya",
            "ShuklaTritiya",
            "ShuklaChaturti",
            "ShuklaPanchami",
            "ShuklaShashti",
            "ShuklaSaptami",
            "ShuklaAshtami",
            "ShuklaNavami",
            "ShuklaDasami",
            "ShuklaEkadasi",
            "ShuklaDvadasi",
            "ShuklaTrayodasi",
            "ShuklaChaturdasi",
            "Paurnami",
            "KrishnaPratipada",
            "KrishnaDvitiya",
            "KrishnaTritiya",
            "KrishnaChaturti",
            "KrishnaPanchami",
            "KrishnaShashti",
            "KrishnaSaptami",
            "KrishnaAshtami",
            "KrishnaNavami",
            "KrishnaDasami",
            "KrishnaEkadasi",
            "KrishnaDvadasi",
            "KrishnaTrayodasi",
            "KrishnaChaturdasi",
            "Amavasya"
    );

    /**
     * The parameters are a JSON array of hora names the user selected, and a notification is
     * posted only when the current hora's name is in that array. A JSON error or an unparseable
     * end time inside the try is logged, and nothing is posted.
     */
    public static void sendHoraNotification(Context context, Entity hora) {
        if (hora.isEnabled() && !hora.getParameters().equals("")) {
            Hora currentHora = MasterDatabaseHelper.getCurrentHora(context, hora.getResponse());
            try {
                JSONArray horaParams = new JSONArray(hora.getParameters());
                ArrayList<String> parameters = new ArrayList<>();

                // The JSONArray is copied into a list so that contains can be used for the match.
                for (int i = 0; i < horaParams.length(); i++) {
                    parameters.add(horaParams.getString(i));
                }

                if (currentHora != null && parameters.contains(currentHora.getHoraName())) {
                    Date endDate = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, currentHora.getEndTime());
                    String endTime = AppUtils.getLocalizedTime(context, endDate);
                    String upto = AppUtils.getLocalizedText(context, "Up to");
                    // When the localized "Up to" equals the English text, it goes before the time,
                    // as in "Up to 5:30 PM". Any other translation t goes after it, as in "5:30 PM
                    // t". The other senders place it the same way.
                    if (upto.equals("Up to")) {
                        endTime = upto + " " + endTime;
                    } else {
                        endTime = endTime + " " + upto;
                    }
                    // The lookup key is the hora name followed by " Hora"; a hora named X is
                    // looked up as "X Hora".
                    String title = AppUtils.getLocalizedText(context, currentHora.getHoraName() + " Hora");
                    RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout_hora);
                    notificationLayout.setTextViewText(R.id.titleText, title);
                    notificationLayout.setTextViewText(R.id.contentText, endTime);
                    // The image is set only when horaImages has an entry for this name; otherwise
                    // the layout keeps its default image.
                    if (AppUtils.horaImages.containsKey(currentHora.getHoraName())) {
                        notificationLayout.setImageViewBitmap(R.id.horaImage,
                                BitmapFactory.decodeResource(context.getResources(), Objects.requireNonNull(AppUtils.horaImages.get(currentHora.getHoraName()))));
                    }
                    // Fixed IDs 510 to 514, one per kind, serve as both the notification ID and
                    // the PendingIntent request code. A repost therefore replaces the previous
                    // notification of that kind, and FLAG_UPDATE_CURRENT refreshes only that
                    // kind's intent.
                    int requestID = 510;
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            requestID, WidgetsAndNotifications.getClickedIntent(context,
                                    Objects.requireNonNull(WidgetsAndNotifications.getJsonForPage("Hora")).toString()),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = "default";
                    // Every sender creates the same "default" channel before posting on Android O
                    // and later; creating a channel with an existing ID does not add a second
                    // channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
                        Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
                    }
                    // The same layout serves both the collapsed and the expanded view, and unlike
                    // sendNotification no explicit sound is set.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                            .setCustomContentView(notificationLayout)
                            .setCustomBigContentView(notificationLayout)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
                    Objects.requireNonNull(notificationManager).notify(requestID, builder.build());
                }
            } catch (Exception e) {
                Log.e(TAG, "HoraExec: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the same selection scheme as hora, applied to tithi names. The large icon is chosen by
     * moon phase, and the body shows the end as month, day and localized time.
     */
    public static void sendTithiNotification(Context context, Entity tithiNote) {
        if (tithiNote.isEnabled() && !tithiNote.getParameters().equals("")) {
            Tithi currentTithi = MasterDatabaseHelper.getCurrentTithi(context, tithiNote.getResponse());
            try {
                JSONArray tithiParams = new JSONArray(tithiNote.getParameters());
                ArrayList<String> parameters = new ArrayList<>();

                for (int i = 0; i < tithiParams.length(); i++) {
                    parameters.add(tithiParams.getString(i));
                }

                if (currentTithi != null && parameters.contains(currentTithi.getTithiName())) {
                    Bitmap icon = AppUtils.getBitmapFromAssets(context, "www/assets/imgs/moonPhases/" + currentTithi.getMoonPhase() + ".png");
                    int requestID = 511;
                    String tithiName = currentTithi.getTithiName();
                    Intent intent = WidgetsAndNotifications.getClickedIntent(context,
                            Objects.requireNonNull(WidgetsAndNotifications.getJsonForPage("Tithi")).toString());
                    // tithiMap turns the stored name into a display key before localization; a
                    // name missing from the map is localized as it stands.
                    String title = AppUtils.getLocalizedText(context, AppUtils.tithiMap.containsKey(tithiName)
                            ? AppUtils.tithiMap.get(tithiName) : tithiName);
                    // The month name follows the app language from PrefManager, so the pattern
                    // gives output such as "March 05" in English.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", new Locale(PrefManager.getInstance(context).getAppLanguage()));
                    Date endDateTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, currentTithi.getEndTime());
                    // An unparseable end time throws from requireNonNull; the catch logs it and no
                    // notification is posted.
                    String endTime = sdf.format(Objects.requireNonNull(endDateTime)) + ", " + AppUtils.getLocalizedTime(context, endDateTime);
                    String upto = AppUtils.getLocalizedText(context, "Up to");
                    if (upto.equals("Up to")) {
                        endTime = upto + " " + endTime;
                    } else {
                        endTime = endTime + " " + upto;
                    }
                    sendNotification(context, icon, title, endTime, requestID, intent);
                }
            } catch (Exception e) {
                Log.e(TAG, "HoraExec: " + e.getMessage());
            }
        }
    }

    /**
     * Takes no parameters. The notification fires only when the current record's star and moon
     * sign both equal the user's birth star and moon sign read from UsersDatabaseAdapter. No try
     * surrounds this code, so its exceptions reach the caller.
     */
    public static void sendChandrashtamaNotification(Context context, Entity chandrashtama) {
        if (chandrashtama.isEnabled()) {
            Chandrashtama chanda = MasterDatabaseHelper.getCurrentChandrashtama(context, chandrashtama.getResponse());
            String sign = UsersDatabaseAdapter.getMoonSign(context);
            String star = UsersDatabaseAdapter.getBirthStar(context);

            if (chanda != null && chanda.getStar().equals(star) && chanda.getMoonSign().equals(sign)) {
                // The asset name is the lower-cased moon sign plus "-wh.png", the same naming the
                // horoscope sign image uses.
                Bitmap icon = AppUtils.getBitmapFromAssets(context, "www/assets/imgs/moonSigns/" + chanda.getMoonSign().toLowerCase() + "-wh.png");
                int requestID = 512;
                Intent intent = WidgetsAndNotifications.getClickedIntent(context,
                        Objects.requireNonNull(WidgetsAndNotifications.getJsonForPage("Chandrashtama")).toString());
                String title = AppUtils.getLocalizedText(context, "You have chandrashtama today");
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd", new Locale(PrefManager.getInstance(context).getAppLanguage()));
                Date endDateTime = AppUtils.getDateFromString(context, AppUtils.timeFormatWithZone, chanda.getEndTime());
                String endTime = sdf.format(Objects.requireNonNull(endDateTime)) + ", " + AppUtils.getLocalizedTime(context, endDateTime);

                String upto = AppUtils.getLocalizedText(context, "Up to");
                if (upto.equals("Up to")) {
                    endTime = upto + " " + endTime;
                } else {
                    endTime = endTime + " " + upto;
                }

                sendNotification(context, icon, title, endTime, requestID, intent);
            }
        }
    }

    /**
     * The parameters are weekday names. Each entry is compared exactly with today's name formatted
     * as "EEEE". If a day appears twice, it posts twice under ID 513, and the second post replaces
     * the first.
     */
    public static void sendFastingNotification(Context context, Entity fasting) {
        if (fasting.isEnabled() && !fasting.getParameters().equals("")) {
            try {
                JSONArray fastDays = new JSONArray(fasting.getParameters());
                String currentDay = AppUtils.getFormattedTime(context, new Date(), "EEEE");
                for (int i = 0; i < fastDays.length(); i++) {
                    if (currentDay.equals(fastDays.getString(i))) {
                        int requestID = 513;
                        String title = AppUtils.getLocalizedText(context, "Fasting Day");
                        String content = AppUtils.getLocalizedText(context, "Today is your fasting day") + " (" + AppUtils.getLocalizedText(context, currentDay) + ")";
                        Intent intent = WidgetsAndNotifications.getClickedIntent(context,
                                Objects.requireNonNull(WidgetsAndNotifications.getJsonForPage("FastingDays")).toString());
                        // A null large icon means the notification shows no large icon.
                        sendNotification(context, null, title, content, requestID, intent);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "FastingExec: " + e.toString());
            }
        }
    }

    /**
     * No enabled or parameters check happens here, because the caller passes an already chosen
     * Horoscope. The collapsed view uses the standard title and text, and the expanded view uses
     * the custom layout.
     */
    public static void sendHoroscopeNotification(Context context, Horoscope horoscope) {
        int requestID = 514;
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                requestID, WidgetsAndNotifications.getClickedIntent(context,
                        Objects.requireNonNull(WidgetsAndNotifications.getJsonForPage("Horoscope")).toString()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        }
        String content = horoscope.getHoroscope();
        String moonSign = UsersDatabaseAdapter.getMoonSign(context);
        // Unlike the other senders, this end time is parsed with the plain "yyyy-MM-dd HH:mm:ss"
        // pattern rather than timeFormatWithZone.
        Date endDateTime = AppUtils.getDateFromString(context, "yyyy-MM-dd HH:mm:ss", horoscope.getEndTime());
        // The date is rewritten day-first with the full month name and year, and the localized
        // time is appended after a comma.
        String endTime = AppUtils.getFormattedTime(context, horoscope.getEndTime(), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy") + ", " + AppUtils.getLocalizedTime(context, endDateTime);

        String upto = AppUtils.getLocalizedText(context, "Up to");
        if (upto.equals("Up to")) {
            endTime = upto + " " + endTime;
        } else {
            endTime = endTime + " " + upto;
        }

        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout_horoscope);
        notificationLayout.setTextViewText(R.id.titleText, AppUtils.getLocalizedText(context, "Today's Horoscope"));
        notificationLayout.setTextViewText(R.id.horoscopeText, content);
        notificationLayout.setTextViewText(R.id.timeRangeText, "- "+endTime);
        notificationLayout.setTextViewText(R.id.signName, AppUtils.getLocalizedText(context, moonSign));
        // The sign image is set only when the asset bitmap loads; otherwise the layout keeps its
        // default image.
        Bitmap bitmap = AppUtils.getBitmapFromAssets(context, "www/assets/imgs/moonSigns/" + moonSign.toLowerCase() + "-wh.png");
        if (bitmap != null)
            notificationLayout.setImageViewBitmap(R.id.signImage, bitmap);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(AppUtils.getLocalizedText(context, "Today's Horoscope"))
                .setContentText(content)
                .setCustomBigContentView(notificationLayout)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Objects.requireNonNull(notificationManager).notify(requestID, builder.build());
    }

    /**
     * Each festival for today that is not just a tithi name gets its own notification. IDs start
     * at 520 and advance only when a post is made, so three festivals with a tithi in the middle
     * get 520 and 521. Distinct IDs also keep each PendingIntent's date and URL separate.
     */
    public static void sendFestivalNotification(Context context, Entity festival) {
        if (festival.isEnabled()) {
            ArrayList<Festival> todayFestivals = MasterDatabaseHelper.getTodayFestivals(context, festival.getResponse());
            int requestID = 520;
            for (Festival fest : todayFestivals) {
                // Festivals that are only a tithi name are skipped
                if (!tithiNames.contains(fest.getDescription().replace(" ", ""))) {
                    String title = AppUtils.getLocalizedText(context, fest.getDescription());
                    String subTitle = AppUtils.getLocalizedText(context, AppUtils.getFormattedTime(context, fest.getEventDate(), "yyyy-MM-dd", "MMMM dd, yyyy"));
                    Bitmap bitmap = AppUtils.getBitmapFromAssets(context, "www/assets/imgs/festivals/" + fest.getEventName() + ".png");
                    // The page JSON gets this festival's date and URL. If put fails, the error is
                    // only logged, and the notification is still sent with the JSON as it stands.
                    JSONObject festjson = WidgetsAndNotifications.getJsonForPage("Festival");
                    try {
                        festjson.put("date", fest.getEventDate());
                        festjson.put("url", fest.getEventUrl());
                    } catch (JSONException e) {
                        Log.e(TAG, "FestJson: " + e.toString());
                    }

                    sendNotification(context, bitmap, title, subTitle, requestID,
                            WidgetsAndNotifications.getClickedIntent(context, festjson.toString()));
                    requestID++;
                }
            }
        }
    }

    /**
     * The caller supplies all text and the request ID, which serves as both the notification ID
     * and the PendingIntent request code, so reusing an ID replaces that notification. No enabled
     * check happens here.
     */
    static void sendTransitNotification(Context context, String title, String content, String dates, int requestID) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                requestID, WidgetsAndNotifications.getClickedIntent(context,
                        Objects.requireNonNull(WidgetsAndNotifications.getJsonForPage("Transits")).toString()), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        }


        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout_transit);
        notificationLayout.setTextViewText(R.id.titleText, title);
        notificationLayout.setTextViewText(R.id.contentText, content);
        // The dates text is shown after a "- " prefix, the same way the horoscope end time is
        // shown.
        notificationLayout.setTextViewText(R.id.timeRangeText, "- "+dates);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayout)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Objects.requireNonNull(notificationManager).notify(requestID, builder.build());
    }

    /**
     * Shared plain-text sender. The request ID is both the PendingIntent request code and the
     * notification ID, so a later call with the same ID replaces the shown notification and,
     * through FLAG_UPDATE_CURRENT, the intent's extras. The default notification sound is set
     * explicitly, but on Android O and later the channel settings decide the sound.
     */
    public static void sendNotification(Context context, Bitmap largeIcon, String title, String content, int requestID, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(soundUri)
                .setAutoCancel(true);

        Objects.requireNonNull(notificationManager).notify(requestID, builder.build());
    }

    /**
     * Expects JSON with "id" as a numeric string, plus "title", "text" and "data", where "data" is
     * the page JSON for the click intent. The ID is offset by 10000 to stay clear of the fixed IDs
     * from 510 upward, so id "7" posts as 10007. A non-numeric id throws NumberFormatException,
     * which the JSONException catch does not handle.
     */
    public static void triggerScheduledNotification(Context context, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String id = jsonObject.getString("id");
            String title = jsonObject.getString("title");
            String text = jsonObject.getString("text");
            Intent intent = WidgetsAndNotifications.getClickedIntent(context, jsonObject.getString("data"));
            sendNotification(context, null, title, text, Integer.parseInt(id) + 10000, intent);
        } catch (JSONException e) {
            Log.e(TAG, "ShceduleErr: " + e.toString());
        }
    }

}
