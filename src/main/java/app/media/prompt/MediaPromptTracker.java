/*
 * Fires each media prompt at most once until reset. The first video triggers onVideoPrompt, and
 * the first type that is neither video nor EMPTY triggers onPhotoPrompt.
 */
package app.media.prompt;

import app.core.BaseListener;

import app.media.MediaType;

import static app.util.Preconditions.checkNotNull;

public class MediaPromptTracker {

    public void reset() {
        // Clearing both counters lets each prompt fire again on its next matching type.
        videoShown = 0;
        photoShown = 0;
    }

    public interface PromptListener extends BaseListener {
        void onVideoPrompt();
        void onPhotoPrompt();
    }

    private final PromptListener listener;

    private int videoShown = 0;
    private int photoShown = 0;

    public MediaPromptTracker(PromptListener listener) {
        this.listener = checkNotNull(listener);
    }

    public void onMediaType(MediaType type) {
        if (type == MediaType.EMPTY) {
            return;
        }

        // Any type other than VIDEO and EMPTY counts as a photo; between resets each counter only
        // moves from 0 to 1.
        if (type == MediaType.VIDEO && videoShown == 0) {
            listener.onVideoPrompt();
            videoShown += 1;
        } else if (type != MediaType.VIDEO && photoShown == 0) {
            listener.onPhotoPrompt();
            photoShown += 1;
        }
    }
}
