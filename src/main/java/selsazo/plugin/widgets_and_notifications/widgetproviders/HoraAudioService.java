/*
 * Plays a hora audio asset on loop as a foreground service. The widget starts it with a "fileName"
 * extra. onCreate goes foreground with a notification and requests audio focus, and onStartCommand
 * loads and starts the file. Focus loss pauses playback and records the position. onDestroy
 * releases the player, gives up focus and refreshes the hora widget so its button can switch back.
 */
package selsazo.plugin.widgets_and_notifications.widgetproviders;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import selsazo.plugin.widgets_and_notifications.utils.AppUtils;

import com.selsazo.birthchartnew.R;

import java.io.IOException;

public class HoraAudioService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Created in onCreate, then released and set to null in onDestroy, which is why the focus
     * listener checks it for null.
     */
    MediaPlayer player;
    /**
     * Playback position in milliseconds, saved on focus loss and used to resume on regain.
     */
    int playedLength = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 a notification channel is required, so the notification is built in
        // startMyOwnForeground. Older versions go foreground with an empty Notification under id
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification();
            startForeground(1, notification);
        }

        player = new MediaPlayer();

        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Without an AudioManager, no focus is requested, but the player already exists and can
        // still play.
        if (audioManager == null) return;

        // Requests long-term focus on the music stream. Later changes arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        String NOTIFICATION_CHANNEL_ID = "selsazo.widget.audioservice";
        String channelName = "Selsazo Hora Audio";
        // The channel is created with importance none, and the notification below uses minimum
        // priority.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_play_circle)
                .setColor(Color.BLUE)
                .setContentTitle("Hora audio is playing")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // fileName has to come from the starting intent. Because START_NOT_STICKY is returned, the
        // system does not restart the service with a null intent after killing it.
        String fileName = intent.getStringExtra("fileName");

        try {
            // openFd works only for assets stored uncompressed. Any IOException is logged and
            // leaves the player without sound.
            AssetFileDescriptor descriptor = getAssets().openFd("www/assets/audio/hora/" + fileName);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.prepare();
            // Looping keeps the audio going until the service is stopped.
            player.setLooping(true);
            player.start();
        } catch (IOException e) {
            Log.e("MediaPlayer", "exception: " + e.toString());
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        player.stop();
        player.reset();
        player.release();
        player = null;

        // Gives back the focus requested in onCreate.
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) audioManager.abandonAudioFocus(this);

        // Broadcasts an update to HoraWidget with an empty message, so it recomputes its play
        // button icon.
        AppUtils.updateWidget(HoraAudioService.this, HoraWidget.class, "");

        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Focus loss codes (permanent, transient and transient with ducking) are negative and gain
        // codes are positive, so any value at or below zero pauses playback.
        if (focusChange <= 0) {
            if (player != null && player.isPlaying()) {
                player.pause();
                playedLength = player.getCurrentPosition();
            }
        } else { /* Gain of Audio focus. */
            if (player != null) {
                // Resumes from the saved position. For example, a pause at 12000 ms resumes
                // playback at 12000 ms.
                player.seekTo(playedLength);
                player.start();
            }
        }
    }
}
