package selsazo.plugin.aiassistant;

import android.content.Intent;
import android.widget.TextView;

import com.selsazo.birthchartnew.AppHost;
import com.selsazo.birthchartnew.MainActivity;
import com.selsazo.birthchartnew.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import selsazo.plugin.aiassistant.utils.AIAssistantActivity;
import selsazo.plugin.aiassistant.utils.DatabaseManager;
import selsazo.plugin.aiassistant.utils.TTS;
import standin.AgentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    private AgentService agent;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        agent = AgentService.start();
        System.setProperty("ai.service.url", agent.url());
        AppHost.phoneListens();
    }

    @After
    public void tearDown() {
        agent.stop();
        // Clearing the property keeps the stopped agent's url from reaching a later test.
        System.clearProperty("ai.service.url");
    }

    @Test
    public void showDialogOpensTheAssistantWithAFade() {
        AppHost.Page page = AppHost.launch(new Intent(AppHost.context(), MainActivity.class));
        assertEquals("OK:OK", page.exec("AIAssistantPlugin", "showDialog", "[]"));
        Intent started = shadowOf(page.controller.get()).getNextStartedActivity();
        assertEquals(AIAssistantActivity.class.getName(), started.getComponent().getClassName());
        // The assistant starts in a new task and is entered with the platform's fade-in animation.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(android.R.anim.fade_in, shadowOf(page.controller.get()).getPendingTransitionEnterAnimationResourceId());

        // hideDialog is not an action of this plug-in, so the call answers with an error and opens
        // nothing.
        assertEquals("ERROR:Invalid action", page.exec("AIAssistantPlugin", "hideDialog", "[]"));
        assertNull(shadowOf(page.controller.get()).getNextStartedActivity());
    }

    @Test
    public void aSpokenQuestionIsAnsweredWithTheUsersContextsShownAndSpoken() throws Exception {
        AppHost.storeUser();
        ActivityController<AIAssistantActivity> assistant = Robolectric.buildActivity(AIAssistantActivity.class).setup();
        AppHost.ask(assistant, "what is my moon sign");

        // The agent's first query carries the question and the contexts: location first, with the
        // city, then the birth details with the Moon sign.
        JSONObject query = agent.queries().get(0);
        assertEquals("what is my moon sign", query.getJSONArray("query").getString(0));
        assertEquals("location", query.getJSONArray("contexts").getJSONObject(0).getString("name"));
        assertEquals("Chennai", query.getJSONArray("contexts").getJSONObject(0).getJSONObject("parameters").getString("City"));
        assertEquals("Leo", query.getJSONArray("contexts").getJSONObject(1).getJSONObject("parameters").getString("MoonSign"));

        String answer = ((TextView) assistant.get().findViewById(R.id.resultText)).getText().toString();
        assertTrue(answer, answer.startsWith("You asked: what is my moon sign."));
        assertTrue(answer, answer.contains("City=Chennai") && answer.contains("Name=Ravi"));
        // The same answer text is shown and handed to TTS.
        assertEquals(answer, shadowOf(TTS.getInstance()).getLastSpokenText());

        // Pausing the activity stops speech.
        assistant.pause();
        assertTrue(shadowOf(TTS.getInstance()).isStopped());
    }

    @Test
    public void withNoBirthProfileTheQuestionIsStillAnswered() {
        AppHost.store("deviceLocation", AppHost.LOCATION);
        ActivityController<AIAssistantActivity> assistant = Robolectric.buildActivity(AIAssistantActivity.class).setup();
        AppHost.ask(assistant, "what is today's tithi");
        String answer = ((TextView) assistant.get().findViewById(R.id.resultText)).getText().toString();
        assertTrue(answer, answer.startsWith("You asked: what is today's tithi."));
        // Without a birth profile there is no birthDetails context in the answer, yet the question
        // is still answered.
        assertFalse(answer, answer.contains("birthDetails"));
    }

    // ---- the rules of DatabaseManager ----

    @Test
    public void theActiveProfileIsJoinedWithItsOwnHoroscope() {
        // Three profiles: an inactive one, the active one whose id is the string "7", and one
        // holding only an id; only the active one is read.
        AppHost.store("birthList", "[{\"id\":1,\"name\":\"Old\",\"birthDate\":\"1960-01-01\",\"birthTime\":\"01:00:00\","
                + "\"lat\":\"1\",\"lng\":\"2\",\"timeZone\":\"UTC\",\"activeInd\":false},"
                + "{\"id\":\"7\",\"name\":\"Ravi\",\"birthDate\":\"1990-05-14\",\"birthTime\":\"12:30:00\","
                + "\"lat\":\"13.0878\",\"lng\":\"80.2785\",\"timeZone\":\"Asia/Kolkata\",\"activeInd\":true},{\"id\":9}]");
        HashMap<String, String> withoutHoroscopes = DatabaseManager.getBirthDetails(AppHost.context());
        assertEquals("Ravi", withoutHoroscopes.get("Name"));
        // With no horoscope list stored, the details carry no MoonSign.
        assertFalse(withoutHoroscopes.containsKey("MoonSign"));

        // Two horoscopes: the list with its id set to 7 and Leo, and a copy with Aries in place of
        // Leo; the active profile's string id picks the numeric-id Leo entry.
        AppHost.store("horoscopeList", AppHost.HOROSCOPE_LIST.replace("\"id\":1", "\"id\":7")
                .replace("]", ",") + AppHost.HOROSCOPE_LIST.substring(1).replace("Leo", "Aries"));
        HashMap<String, String> details = DatabaseManager.getBirthDetails(AppHost.context());
        assertEquals("Leo", details.get("MoonSign"));
        assertEquals("Magha", details.get("Nakshatra"));
        assertEquals("ShuklaPanchami", details.get("TithiName"));
        assertEquals("1990-05-14", details.get("BirthDate"));
    }

    @Test
    public void theLocationCarriesItsTimeZoneInBase64() {
        // When nothing is stored the result is an empty map, not null.
        assertTrue(DatabaseManager.getLocationData(AppHost.context()).isEmpty());
        AppHost.store("deviceLocation", AppHost.LOCATION);
        HashMap<String, String> location = DatabaseManager.getLocationData(AppHost.context());
        // The time zone comes back Base64-encoded, while latitude and country come back as plain
        // text.
        assertEquals("QXNpYS9Lb2xrYXRh", location.get("TimeZone"));
        assertEquals("13.0878", location.get("Latitude"));
        assertEquals("India", location.get("Country"));
    }
}
