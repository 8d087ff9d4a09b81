package com.brinefen.sdk.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Pressed look for SDK buttons.
 */
public class WidgetUtil {

    /**
     * The button dims while a finger is down on it. The touch is not consumed, so the button's
     * own click handling still runs.
     */
    public static void setButtonStateChangeListener(Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }
}
