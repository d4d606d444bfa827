/*
 * Renders a home-screen widget that shows the stored current horoscope, the user's moon sign with
 * its image and a lucky-color swatch, or an error text when no horoscope is stored.
 * updateAppWidget builds the complete view set for one instance from MasterDatabaseHelper and
 * UsersDatabaseAdapter data on every call, and nothing is kept between calls. onReceive runs for
 * every broadcast to this provider. It opens the app on a "click", picks an error message when no
 * horoscope exists, lets the base class dispatch to onUpdate, and then partially applies that
 * message to all instances. getRoundedCornerBitmap draws the small round color swatch used by the
 * lucky-color row.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import selsazo.plugin.widgets_and_notifications.WidgetsAndNotifications;
import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.database.UsersDatabaseAdapter;
import selsazo.plugin.widgets_and_notifications.pojo.Horoscope;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import com.selsazo.birthchartnew.R;

import java.util.Date;

import org.json.JSONObject;

import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getBitmapFromAssets;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getDateFromString;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getFormattedTime;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getLocalizedText;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.getLocalizedTime;
import static selsazo.plugin.widgets_and_notifications.utils.AppUtils.isNetworkAvailable;

public class HoroscopeWidget extends AppWidgetProvider {

    /**
     * Replaces the whole layout of one instance, so both branches set the visibility of the error
     * text and the detail layout explicitly.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
        int appWidgetId) {

        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.horoscope_widget);
        String sign = UsersDatabaseAdapter.getMoonSign(context);

        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        Horoscope horoscope = masterDatabaseHelper.getCurrentHoroscope();
        if(horoscope != null) {
            views.setViewVisibility(R.id.errortext, View.GONE);
            views.setViewVisibility(R.id.detailLayout, View.VISIBLE);
            
            // Kept as the untranslated key because it is later compared with its own translation
            // to choose the word order.
            String label = "Up to";
            
            // The raw end-time string is used twice: parsed into a Date for getLocalizedTime, and
            // reformatted by getFormattedTime into the month-and-day part.
            Date localDate = getDateFromString(context, "yyyy-MM-dd HH:mm:ss", horoscope.getEndTime());
            String timeRange = getFormattedTime(context, horoscope.getEndTime(), "yyyy-MM-dd HH:mm:ss", "MMMM dd") + ", " + getLocalizedTime(context, localDate);

            Log.e("HoroscopeWidget", "Endtime: "+horoscope.getEndTime() + " - - " + localDate + " - - " + timeRange + " - - " + getFormattedTime(context, horoscope.getEndTime(), "yyyy-MM-dd HH:mm:ss", "MMMM dd"));

            views.setTextViewText(R.id.widgetTitle, getLocalizedText(context, "Today's Horoscope"));
            views.setTextViewText(R.id.horoscopeText, horoscope.getHoroscope());

            label = getLocalizedText(context, label);
            // When getLocalizedText returns the key unchanged, English order is used, giving "Up
            // to <month day>, <time>". Any other translation goes after the date, as "<month day>,
            // <time> <translation>".
            timeRange = label.equals("Up to") ? label + " " + timeRange : timeRange + " " + label;

            views.setTextViewText(R.id.timeRangeText, "- " + timeRange);

            views.setTextViewText(R.id.signName, getLocalizedText(context, sign));
            // The asset name is the lower-cased sign plus "-wh.png". When no bitmap comes back,
            // the image view keeps whatever the layout defines.
            Bitmap defaultArt = getBitmapFromAssets(context, "www/assets/imgs/moonSigns/" + sign.toLowerCase() + "-wh.png");
            if(defaultArt != null) {
                views.setImageViewBitmap(R.id.imageView, defaultArt);
            }
            String panchangaResponse = masterDatabaseHelper.getResponse("Panchanga");
            String currentSign = masterDatabaseHelper.getCurrentSign(panchangaResponse);
            String currentStar = masterDatabaseHelper.getCurrentStar(panchangaResponse);
            // The lucky color needs both the current sign and the current star from the stored
            // Panchanga response. If either is empty, the whole color row is hidden.
            if (!currentSign.equals("") && !currentStar.equals("")) {
                JSONObject jsonObject = AppUtils.getLuckyColor(context, currentSign, currentStar);
                if (jsonObject.has("name")) {
                    views.setViewVisibility(R.id.colorLayout, View.VISIBLE);
                    // getString throws when "code" is missing, and Color.parseColor throws on a
                    // malformed value. The catch only logs, so the row stays visible with whatever
                    // was already set.
                    try {
                        views.setTextViewText(R.id.luckycolorText, getLocalizedText(context, "Today's Lucky Color is") + " " + jsonObject.getString("name"));
                        // Spaces are stripped and a leading "#" is added, so a value such as "FF
                        // 00 00" becomes "#FF0000", a form Color.parseColor accepts.
                        String code = jsonObject.getString("code").replace(" ", "");
                        if(!code.equals("")) {
                            if(!code.contains("#")) {
                                code = "#" + code;
                            }
                            views.setImageViewBitmap(R.id.luckycolorImage, getRoundedCornerBitmap(code));
                        }
                        else {
                            // An empty code gives a fully transparent swatch, so the label shows
                            // without a visible color dot.
                            views.setImageViewBitmap(R.id.luckycolorImage, getRoundedCornerBitmap("#00000000"));
                        }
                    } catch (Exception e) {
                        Log.e("HoroscopeWidget", e.toString());
                    }
                } else {
                    views.setViewVisibility(R.id.colorLayout, View.GONE);
                }
            } else {
                views.setViewVisibility(R.id.colorLayout, View.GONE);
            }
        }
        else {
            views.setViewVisibility(R.id.errortext, View.VISIBLE);
            views.setViewVisibility(R.id.detailLayout, View.GONE);
        }

        // The click broadcasts back to this provider with action "click". The intent carries no
        // widget id, so every instance shares one PendingIntent, and with flags 0 an existing one
        // is reused with its first extras. Each provider uses its own request code: 24 here, 25
        // and 22 in the other two.
        Intent intent = new Intent(context, HoroscopeWidget.class);
        intent.putExtra("widget", "Horoscope");
        intent.setAction("click");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 24, intent, 0);
        views.setOnClickPendingIntent(R.id.rootView, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Reached through the base onReceive for update broadcasts; each id gets its own full rebuild.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Returns a 20x20 swatch filled with the given color and clipped to a round shape. The color
     * must be a form Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", or its
     * IllegalArgumentException reaches the caller.
     */
    public static Bitmap getRoundedCornerBitmap(String color) {
        int height = 20, width = 20;
        Bitmap colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        colorBitmap.eraseColor(Color.parseColor(color));

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Only the alpha of this mask color matters, because under SRC_IN the swatch color
        // replaces it wherever the mask is opaque.
        int maskColor = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        // A corner radius as large as the 20-pixel side makes the corners meet, so the mask is
        // round rather than square.
        float roundPx = 20;
        paint.setAntiAlias(true);
        // Clears the output to fully transparent so that pixels outside the mask stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(maskColor);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the source pixels only where the mask already has alpha, which leaves the
        // colored round shape on a transparent background.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(colorBitmap, rect, rect, paint);
        return output;
    }

    /**
     * Handles every broadcast to this provider, including the views' own "click" and the system's
     * update broadcasts. The views built here hold at most an error text.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.horoscope_widget);
        MasterDatabaseHelper masterDatabaseHelper = new MasterDatabaseHelper(context);
        Horoscope horoscope = masterDatabaseHelper.getCurrentHoroscope();

        // The app is launched before any widget work, so a click opens the Horoscope page even
        // when no horoscope is stored.
        if ("click".equals(intent.getAction())) {
            WidgetsAndNotifications.launchApp(context, WidgetsAndNotifications.getJsonForPage("Horoscope").toString());
        }

        // Error causes are checked in this order: no network, no saved location, no moon sign, a
        // non-empty "msg" extra from the sender, then a generic server message. When a horoscope
        // exists nothing is set, and the partial update below changes nothing.
        if(horoscope == null) {
            if(!isNetworkAvailable(context)) {
                views.setTextViewText(R.id.errortext, "No Internet Connection");
            }
            else if(UsersDatabaseAdapter.getLocationData(context) == null) {
                views.setTextViewText(R.id.errortext, "Please select user location");
            }
            else {
                String userSign = UsersDatabaseAdapter.getMoonSign(context);
                if(userSign.equals("")) {
                    views.setTextViewText(R.id.errortext, "Please fill the user informations");
                }
                else {
                    if(intent.hasExtra("msg") && !intent.getStringExtra("msg").equals(""))
                        views.setTextViewText(R.id.errortext, intent.getStringExtra("msg"));
                    else
                        views.setTextViewText(R.id.errortext, "Some technical issues in server.\n Please try later.");
                }
            }
        }
        // For an update broadcast onUpdate rebuilds each instance first, so the views built
        // above are applied over the full ones and their error text stays.
        super.onReceive(context, intent);
        // Changes only what the views set, on every instance of this provider.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, HoroscopeWidget.class);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }
}
