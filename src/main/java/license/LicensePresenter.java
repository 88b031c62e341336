package license;

import app.core.BasePresenter;

/**
 * start runs once from initContent and loads the license text.
 */
public interface LicensePresenter extends BasePresenter {
    void start();
}
