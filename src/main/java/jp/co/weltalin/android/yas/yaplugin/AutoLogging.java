/*
 * Holds three on/off switches for automatic logging of app launches, campaigns and screen views,
 * each false until set. toString prints them in the order appLaunch, screenView, campaign.
 */
package jp.co.weltalin.android.yas.yaplugin;

class AutoLogging {
    private boolean appLaunch = false;
    private boolean campaign = false;
    private boolean screenView = false;

    void setAppLaunch(boolean enabled) {
        this.appLaunch = enabled;
    }

    boolean getAppLaunch() {
        return appLaunch;
    }

    void setCampaign(boolean enabled) {
        campaign = enabled;
    }

    boolean getCampaign() {
        return campaign;
    }

    void setScreenView(boolean enabled) {
        screenView = enabled;
    }

    boolean getScreenView() {
        return screenView;
    }

    @Override
    public String toString() {
        return "AutoLogging{" +
                "appLaunch=" + appLaunch +
                ", screenView=" + screenView +
                ", campaign=" + campaign +
                '}';
    }
}
