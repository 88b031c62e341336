package license;

/**
 * The license screen: shows the text the presenter has read.
 */
public interface LicenseView {
    void showLicenseText(String text);
}
