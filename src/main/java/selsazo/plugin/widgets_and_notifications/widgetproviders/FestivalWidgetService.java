/*
 * Supplies the rows of the festival widget's collection view. The service returns a new factory
 * for each binding. The factory loads the festival list from MasterDatabaseHelper in onCreate,
 * reloads it in onDataSetChanged, and builds one row per list entry. Each row carries a fill-in
 * intent that completes the provider's click template.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import selsazo.plugin.widgets_and_notifications.pojo.Festival;
import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import com.selsazo.birthchartnew.R;

import java.util.ArrayList;

/**
 * This is the service that provides the factory to be bound to the collection service.
 */
public class FestivalWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        // The widget id in the intent is not read, so every factory loads the same festival list.
        return new FestivalWidgetItemFactory(getApplicationContext());
    }

    /**
     * The list field stays null until onCreate runs, so getCount and getViewAt depend on the
     * framework calling onCreate first.
     */
    class FestivalWidgetItemFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context context;
        private ArrayList<Festival> festivals;

        MasterDatabaseHelper databaseHelper;

        FestivalWidgetItemFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {

            databaseHelper = new MasterDatabaseHelper(context);

            // getAllFestivals must return a non-null list, since its size is read right after.
            festivals = databaseHelper.getAllFestivals();

            Log.e("from Adapter", "size: " + festivals.size());

            SystemClock.sleep(500);
        }

        @Override
        public void onDataSetChanged() {

            festivals = databaseHelper.getAllFestivals();
        }

        @Override
        public int getCount() {
            return festivals.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {

            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.festival_widget_item);

            // The description and the formatted date both go through localization. The event date
            // must be a yyyy-MM-dd string; it is shown as the full month name, two-digit day and
            // four-digit year.
            view.setTextViewText(R.id.eventName, AppUtils.getLocalizedText(context, festivals.get(position).getDescription()));

            view.setTextViewText(R.id.timeRangeText, AppUtils.getLocalizedText(context, AppUtils.getFormattedTime(context, festivals.get(position).getEventDate(), "yyyy-MM-dd", "MMMM dd, yyyy")));

            // The image file is the event name plus ".png" under the festival assets. When it
            // cannot be loaded, the placeholder drawable is shown instead.
            String imagePath = "www/assets/imgs/festivals/" + festivals.get(position).getEventName() + ".png";
            Bitmap bitmap = AppUtils.getBitmapFromAssets(context, imagePath);

            if (bitmap != null) {
                view.setImageViewBitmap(R.id.festivalImage, bitmap);
            } else {
                view.setImageViewResource(R.id.festivalImage, R.drawable.placeholder);
            }

            // These extras are merged into the provider's template intent. The broadcast therefore
            // arrives with action "click" plus this festival's date and url, which FestivalWidget
            // forwards to the app.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("widget", "Festival");
            fillInIntent.putExtra("date", festivals.get(position).getEventDate());
            fillInIntent.putExtra("url", festivals.get(position).getEventUrl());
            fillInIntent.setAction("click");
            view.setOnClickFillInIntent(R.id.rootView, fillInIntent);

            // Return the remote views object.
            SystemClock.sleep(100);
            return view;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single festival_widget_item layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The id is the list position, so after a reload the same id can refer to a different
            // festival; hasStableIds says so.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onDestroy() {

        }
    }
}
