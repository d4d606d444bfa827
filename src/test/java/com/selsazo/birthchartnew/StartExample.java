package com.selsazo.birthchartnew;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app in its host (Robolectric), its page calling the plug-ins through Cordova's
 * bridge. Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AppHost.newProcess();
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        System.out.println("getClickedWidget -> " + page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));
    }
}
