/*
 * Builds the assistant's voice dialog screen. onCreate loads the layout and starts text-to-speech,
 * then sets up the mic button with the agent's access token, English and the system recogniser. It
 * also attaches two contexts read from DatabaseManager, the location and the birth details, as
 * request extras. The button's listener moves each callback onto the UI thread, where the
 * fulfilment speech is shown and spoken, or the error text is shown. onResume and onPause pass the
 * lifecycle on to the button, and pausing also stops speech.
 */
package selsazo.plugin.aiassistant.utils;

import ai.api.AIConfiguration.SupportedLanguages;
import ai.api.RequestExtras;
import ai.api.android.AIConfiguration;
import ai.api.model.AIContext;
import ai.api.model.AIError;
import ai.api.model.AIResponse;
import ai.api.ui.AIButton;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selsazo.birthchartnew.R;

import java.util.ArrayList;
import java.util.List;

/***
 * Ai assistant voice dialog: the mic button listens, the question goes to the agent with the
 * user's location and active birth profile, and the answer is shown and spoken.
 * */
public class AIAssistantActivity extends Activity {

    private AICustomButton aiButton;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_assistant);
        resultText = findViewById(R.id.resultText);
        aiButton = findViewById(R.id.micButton);

        // TTS is started before the button is set up, since onResult calls TTS.speak on whatever
        // answer arrives.
        TTS.init(getApplicationContext());

        AIConfiguration config = new AIConfiguration(getString(R.string.ai_client_access_token),
                SupportedLanguages.English, AIConfiguration.RecognitionEngine.System);
        // Points the agent's requests elsewhere, e.g. at a stand-in service.
        String serviceUrl = System.getProperty("ai.service.url");
        // When the property is absent, the configuration keeps the service address it was built
        // with.
        if (serviceUrl != null) config.setServiceUrl(serviceUrl);
        aiButton.initialize(config);

        // Both contexts are read once here, so a location or birth profile saved while this screen
        // stays open is not sent until the activity is created again.
        List<AIContext> contexts = new ArrayList<>();
        AIContext location = new AIContext("location");
        location.setParameters(DatabaseManager.getLocationData(this));
        contexts.add(location);
        AIContext birthDetails = new AIContext("birthDetails");
        birthDetails.setParameters(DatabaseManager.getBirthDetails(this));
        contexts.add(birthDetails);
        aiButton.setRequestExtras(new RequestExtras(contexts, null));

        aiButton.setResultsListener(new AIButton.AIButtonListener() {
            @Override
            public void onResult(final AIResponse response) {
                // Views may only be changed on the main thread, so the result is applied through
                // runOnUiThread whatever thread delivers it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String speech = response.getResult().getFulfillment().getSpeech();
                        resultText.setText(speech);
                        TTS.speak(speech);
                    }
                });
            }

            @Override
            public void onError(final AIError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultText.setText(error.toString());
                    }
                });
            }

            // Cancelling leaves the previous answer on screen.
            @Override
            public void onCancelled() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        aiButton.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        aiButton.pause();
        // Stopping TTS here keeps an answer from being spoken after the user leaves the screen.
        TTS.stop();
    }
}
