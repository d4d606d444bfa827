/*
 * Keeps one process-wide TextToSpeech engine, created by the first init call and shared through
 * static methods. speak depends on init having run first, since it uses the field without a null
 * check. Each speak call flushes any queued speech before the new text.
 */
package selsazo.plugin.aiassistant.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/***
 * Ai speech class
 * */
public class TTS {
    private static TextToSpeech textToSpeech;

    public static void init(Context context) {
        // Later init calls reuse the existing engine and ignore the context they pass.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                }
            });
        }
    }

    static void speak(String data) {
        // From API 21 the Bundle overload is used, with the spoken text as the utterance id. Older
        // versions pass that id in a HashMap instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
            textToSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, bundle, data);
        } else {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, data);
            textToSpeech.speak(data, TextToSpeech.QUEUE_FLUSH, hashMap);
        }
    }

    public static void stop() {
        // Stop only interrupts speech; the engine stays alive for later speak calls.
        if (textToSpeech != null) textToSpeech.stop();
    }

    /**
     * Returning tts instance
     * */
    public static TextToSpeech getInstance() {
        return textToSpeech;
    }
}
