package com.selsazo.birthchartnew;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import standin.AstrologyApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    private static final String[] KINDS = {"Panchanga", "Tithi", "Festival", "Horoscope", "Chandrashtama",
            "DasaBukti", "Transits", "Auspicious"};
    private AstrologyApi api;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        api = AstrologyApi.start();
        System.setProperty("api.service.url", api.url());
    }

    @After
    public void tearDown() {
        api.stop();
        System.clearProperty("api.service.url");
    }

    @Test
    public void initializeWidgetsFetchesAndStoresEveryKind() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.storeUser();
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        assertEquals("OK:Success", page.exec("WidgetsAndNotifications", "initializeWidgets", "[]"));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) AppHost.context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        System.out.println("NET " + cm.getActiveNetworkInfo() + " caps " + cm.getNetworkCapabilities(cm.getActiveNetwork()));
        AppHost.idle(6000);
        try { System.out.println("WORK " + androidx.work.WorkManager.getInstance(AppHost.context()).getWorkInfosForUniqueWork("dataReset").get()); } catch (Exception e) { throw new RuntimeException(e); }
        MasterDatabaseHelper db = new MasterDatabaseHelper(AppHost.context());
        AppHost.runUntil(() -> {
            for (String kind : KINDS) if (!db.isUptoDate(kind)) return false;
            return true;
        }, 30000);
        System.out.println(api.requests());
    }
}
