package app.view;

/**
 * Combines the error, dialog, loading and selection contracts, so implementers must also provide
 * all of their methods.
 */
public interface MainView
        extends ErrorView
        , DialogView
        , LoadingView
        , SelectionView {

    void showHelp();
    void showEmpty();
    void showFooter();
    void scrollToTop();
    void showMessage();
    void openSettings();
    void hideKeyboard();
    void closeScreen();
    void hideLoading();
    void hideContent();
    void refreshList();
    void showContent();
    void updateTitle();
    void clearList();
    void showRetry();
}
