/*
 * Serializable holder of SSO screen display settings: text, URLs, colors and sizes for the title,
 * button, logo and footer, plus a logo visibility flag. The class has no constructor or setter, so
 * a newly created instance holds Java defaults: null strings, zero ints and false.
 */
package jp.co.weltalin.yconnect.sso;

import java.io.Serializable;

/**
 * SSOの表示項目情報を取得するクラス
 */
public class CustomizeViewInfo implements Serializable {
    /**
     * The fixed serial version ties stored instances to this class shape, so changing fields or
     * this value can stop stored objects from deserializing.
     */
    private static final long serialVersionUID = -4937659113280861051L;

    private String title;
    /**
     * Colors and sizes are plain ints, and nothing here checks their ranges or units.
     */
    private int backgroundColor;
    private String subtitle;
    private String iconUrl;
    private String footerUrl;
    private String footerText;
    private String buttonLabel;
    private int buttonHeight;
    private int buttonColor;
    private int buttonWidth;
    private int titleColor;
    private String logoUrl;
    private int logoWidth;
    private boolean showLogo;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getFooterUrl() {
        return footerUrl;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getButtonWidth() {
        return buttonWidth;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public String getFooterText() {
        return footerText;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public boolean isShowLogo() {
        return showLogo;
    }
}
