package tutorialevent;

import android.app.Activity;

/**
 * Used by a tutorial page to pass its events to the activity it is attached to. Events are dropped
 * when that activity is absent or is not a TutorialEventListener.
 */
public class TutorialEventHandler {

    private final Activity activity;

    public TutorialEventHandler(Activity activity) {
        this.activity = activity;
    }

    public void handle(TutorialEvent event) {
        if (activity instanceof TutorialEventListener) {
            ((TutorialEventListener) activity).dispatchEvent(event);
        }
    }
}
