package shareddata;

/**
 * Called once the shared login data has been handed to every app that shares it.
 */
public interface SharedDataCallback {
    void onComplete();
}
