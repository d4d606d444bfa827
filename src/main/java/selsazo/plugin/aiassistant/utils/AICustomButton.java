/*
 * Makes every listening session of the library's AIButton carry the RequestExtras stored through
 * setRequestExtras. Both the direct startListening call and a tap in the normal state go through
 * the override. Extras must be set before listening starts; until then the stored field is null.
 */
package selsazo.plugin.aiassistant.utils;

import ai.api.RequestExtras;
import ai.api.ui.AIButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AICustomButton extends AIButton {
    RequestExtras requestExtras;

    public AICustomButton(Context context) {
        super(context);
    }

    public AICustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AICustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void startListening() {
        // Passes whatever extras are stored at the moment of the call, so later setRequestExtras
        // calls affect only the next session.
        startListening(requestExtras);
    }

    @Override
    protected void onClick(View v) {
        // A tap starts listening through the stored extras; AIButton's own tap would start without them.
        if (getCurrentState() == MicState.normal) startListening();
        else super.onClick(v);
    }

    /**
     * Replaces the extras used by all later sessions; it does not restart one already running.
     */
    public void setRequestExtras(RequestExtras requestExtras) {
        this.requestExtras = requestExtras;
    }
}
