/*
 * Runs as a WorkManager background job that keeps locally stored astrology data current, based on
 * the "type" string in its input data. For "dataReset" or "updateScheduler", it passes that type
 * straight to ApiRequest.fetchPanchanga. Any other non-null type runs checkAndUpdate for eight
 * data kinds in turn, and each kind is fetched only when MasterDatabaseHelper reports it is not up
 * to date. A null type does nothing. The job reports success in every case.
 */
package selsazo.plugin.widgets_and_notifications.datasync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;

public class SyncWorker extends Worker {
    /**
     * Values compared against the "type" input; checkData and any other value not equal to the
     * first or third constant take the per-kind check branch.
     */
    public static final String dataReset = "dataReset";
    public static final String checkData = "checkData";
    public static final String updateScheduler = "updateScheduler";

    private Context context;
    /**
     * Created the first time checkAndUpdate runs and reused for the remaining data kinds in the
     * same run.
     */
    private MasterDatabaseHelper databaseHelper;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        ApiRequest apiRequest = ApiRequest.getInstance(context);
        String type = getInputData().getString("type");
        Log.e("SyncWorker", "Started: " + type);
        if (type != null) {
            // These two types are passed through to fetchPanchanga, while the routine check path
            // passes an empty string instead.
            if (type.equals(dataReset) || type.equals(updateScheduler))
                apiRequest.fetchPanchanga(type);
            else {
                // Each kind is checked on its own, so one stale kind triggers only its own fetch
                // and never a fetch for the others.
                checkAndUpdate("Panchanga");
                checkAndUpdate("Tithi");
                checkAndUpdate("Festival");
                checkAndUpdate("Chandrashtama");
                checkAndUpdate("Horoscope");
                checkAndUpdate("DasaBukti");
                checkAndUpdate("Transits");
                checkAndUpdate("Auspicious");
            }
        }

        // Success is returned even when type is null or a fetch fails, so WorkManager does not
        // retry this work.
        return Result.success();
    }

    /**
     * Maps a kind name to its fetch call; the name must match a case label exactly, and an unknown
     * or up-to-date name does nothing.
     */
    private void checkAndUpdate(String datatype) {
        if (databaseHelper == null)
            databaseHelper = new MasterDatabaseHelper(context);
        ApiRequest apiRequest = ApiRequest.getInstance(context);
        if (!databaseHelper.isUptoDate(datatype)) {
            switch (datatype) {
                case "Panchanga":
                    apiRequest.fetchPanchanga("");
                    break;
                case "Tithi":
                    apiRequest.fetchTithi();
                    break;
                case "Festival":
                    apiRequest.fetchFestivals();
                    break;
                case "Chandrashtama":
                    apiRequest.fetchChandrashtama();
                    break;
                case "Horoscope":
                    apiRequest.fetchHoroscope();
                    break;
                case "DasaBukti":
                    apiRequest.fetchDasabukti();
                    break;
                case "Transits":
                    apiRequest.fetchTransitReport();
                    break;
                case "Auspicious":
                    apiRequest.fetchAuspicious();
                    break;
            }
        }
    }


}
