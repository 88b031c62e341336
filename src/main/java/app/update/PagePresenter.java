package app.update;

/**
 * Presenter a screen keeps while it is shown; BaseActivity asks it to check for an update notice
 * each time the screen comes to the front.
 */
public interface PagePresenter {
    /**
     * refresh asks for the notices to be fetched again rather than read from what is stored.
     */
    void checkUpdate(boolean refresh);
}
