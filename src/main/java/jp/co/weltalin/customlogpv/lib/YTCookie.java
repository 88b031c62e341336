package jp.co.weltalin.customlogpv.lib;

/**
 * Holds a Y and T cookie pair. Both are null until setYTCookie is called.
 */
public class YTCookie {
    /** Y cookie. */
    private String mYCookie;
    /** T cookie. */
    private String mTCookie;

    YTCookie(){
        clearYTCookie();
    }

    // Clear the YT-cookie.
    private void clearYTCookie(){
        this.setYCookie(null);
        this.setTCookie(null);
    }

    // Set the T-Cookie.
    private void setTCookie(String tCookie){
        this.mTCookie = tCookie;
    }

    // Set the Y-Cookie.
    private void setYCookie(String yCookie){
        this.mYCookie = yCookie;
    }

    // Check for the existence of YT-cookie.
    public boolean exist(){
        // The pair counts only when both are non-null. Empty strings still count as present.
        return (mYCookie != null && mTCookie != null);
    }

    // Return the T-Cookie.
    public String getTCookie(){
        return this.mTCookie;
    }

    // Return the Y-Cookie.
    public String getYCookie(){
        return this.mYCookie;
    }

    // Set the YT-cookie.
    public void setYTCookie(String yCookie, String tCookie){
        this.setYCookie(yCookie);
        this.setTCookie(tCookie);
    }

}
