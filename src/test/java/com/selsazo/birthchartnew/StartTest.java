/*
 * Checks that MainActivity starts in a fresh process with both Cordova plug-ins registered, and
 * that a plug-in call answers through the bridge.
 */
package com.selsazo.birthchartnew;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void mainActivityStartsWithBothPluginsAndAnswersThroughTheBridge() {
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        assertNotNull(page.plugins.getPlugin("WidgetsAndNotifications"));
        assertNotNull(page.plugins.getPlugin("AIAssistantPlugin"));
        // With nothing tapped, getClickedWidget answers OK with an empty message.
        assertEquals("OK:", page.exec("WidgetsAndNotifications", "getClickedWidget", "[]"));
    }
}
