/*
 * Launches AIAssistantActivity when the JavaScript side calls the "showDialog" action, with a fade
 * transition, and reports success to the caller. Any other action returns false, so Cordova treats
 * it as unhandled.
 */
package selsazo.plugin.aiassistant;

import android.content.Context;
import android.content.Intent;

import selsazo.plugin.aiassistant.utils.AIAssistantActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/***
 * Ai assistant plugin
 * */
public class AIAssistantPlugin extends CordovaPlugin {
    /***
     * Initialize cordova instance
     * */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /***
     * Ai assistant plugin
     * */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // The application context (not the activity) becomes the Intent's source. That is why the
        // new-task flag below is set.
        Context context = cordova.getActivity().getApplicationContext();

        if (action.equals("showDialog")) { //Ai diloge show function
            //Start ai assistant activity
            Intent intent = new Intent(context, AIAssistantActivity.class);
            // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
            cordova.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Success is reported as soon as the activity is requested. Nothing from the assistant
            // session is sent back through this callback.
            callbackContext.success();
            return true;
        }
        return false;
    }


}
