package com.selsazo.birthchartnew;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selsazo.plugin.widgets_and_notifications.database.MasterDatabaseHelper;
import org.robolectric.Robolectric;

import selsazo.plugin.aiassistant.utils.AIAssistantActivity;
import standin.AgentService;
import standin.AstrologyApi;

/**
 * The start: the app in its host (Robolectric) with the user's data as the web app stores it, its
 * page calling the plug-ins through Cordova's bridge, the astrology API's stand-in answering the
 * sync, and the agent's stand-in answering the assistant. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        AstrologyApi api = AstrologyApi.start();
        System.setProperty("api.service.url", api.url());
        AgentService agent = AgentService.start();
        System.setProperty("ai.service.url", agent.url());
        try {
            AppHost.storeUser();
            AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
            System.out.println("getClickedWidget -> " + page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));
            System.out.println("initializeWidgets -> " + page.exec("WidgetsAndNotifications", "initializeWidgets", "[]"));

            MasterDatabaseHelper db = new MasterDatabaseHelper(AppHost.context());
            AppHost.runUntilAllStored();
            for (String kind : AppHost.KINDS) {
                String stored = db.getResponse(kind);
                System.out.println(kind + " stored: " + stored.substring(0, Math.min(160, stored.length())) + "...");
            }

            page.exec("AIAssistantPlugin", "showDialog", "[]");
            System.out.println("showDialog -> opened "
                    + org.robolectric.Shadows.shadowOf(page.controller.get()).getNextStartedActivity().getComponent().getShortClassName());
            AppHost.phoneListens();
            String answer = AppHost.ask(Robolectric.buildActivity(AIAssistantActivity.class).setup(), "what is my moon sign");
            System.out.println("assistant, asked \"what is my moon sign\" -> " + answer);
        } finally {
            api.stop();
            agent.stop();
            System.clearProperty("api.service.url");
            System.clearProperty("ai.service.url");
        }
    }
}
