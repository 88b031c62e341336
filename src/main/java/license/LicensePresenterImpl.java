package license;

import app.executor.UseCase;
import app.license2.LicenseFetchUseCase;

/**
 * Reads the license text through the use case and hands it to the view.
 */
public class LicensePresenterImpl implements LicensePresenter {

    private final LicenseView view;
    private final LicenseFetchUseCase licenseFetchUseCase;

    public LicensePresenterImpl(LicenseView view, LicenseFetchUseCase licenseFetchUseCase) {
        this.view = view;
        this.licenseFetchUseCase = licenseFetchUseCase;
    }

    @Override
    public void start() {
        licenseFetchUseCase.execute(new UseCase.Callback<String>() {
            @Override
            public void onResult(String text) {
                view.showLicenseText(text);
            }

            @Override
            public void onError(Throwable throwable) {
                // The text stays empty when the license could not be read.
                throwable.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        }, null);
    }
}
