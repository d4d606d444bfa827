package com.selsazo.birthchartnew;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in the tests: an explicit broadcast reaches its one receiver only, where
 * Robolectric also hands it to every receiver whose filter takes its action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowExplicitBroadcasts extends ShadowContextImpl {

    @Implementation
    protected void sendBroadcast(Intent intent) {
        ComponentName target = intent.getComponent();
        if (target == null) {
            super.sendBroadcast(intent);
            return;
        }
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.getBroadcastIntents().add(intent);
        for (ShadowApplication.Wrapper wrapper : application.getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass().getName().equals(target.getClassName())) {
                new Handler(Looper.getMainLooper()).post(() -> wrapper.broadcastReceiver.onReceive(wrapper.context, intent));
            }
        }
    }
}
