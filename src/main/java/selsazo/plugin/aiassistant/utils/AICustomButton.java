package selsazo.plugin.aiassistant.utils;

import ai.api.RequestExtras;
import ai.api.ui.AIButton;

import android.content.Context;
import android.util.AttributeSet;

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
        // Routes the no-argument start through the stored extras, which stay null until
        // setRequestExtras is called.
        startListening(requestExtras);
    }

    /**
     * Takes effect on the next startListening call.
     */
    public void setRequestExtras(RequestExtras requestExtras) {
        this.requestExtras = requestExtras;
    }
}
