/*
 * Presenter contract for the settings dialog: a start hook plus an enabled query asked with type
 * keys such as vcf, image and video.
 */
package sysalia;

import app.core.BasePresenter;

public interface DialogPresenter extends BasePresenter {

    void start();

    boolean isTargetType(String type);
}
