/*
 * Reads the user's membership flags from the "user.member" block of a JSON body. The "user" object
 * is required. When "member" is absent, premiumType is set to -1 and the boolean fields keep their
 * earlier values, which are false on a new object.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberStatusResponse extends JsonResponse {

    private int premiumType;
    private boolean premium;
    private boolean ybbStandard;
    private boolean ybbPremium;
    private boolean tokuhodai;
    private boolean ymobile;
    private boolean smartLogin;
    private boolean iosBackup;
    private boolean androidBackup;

    public MemberStatusResponse(RawResponse response) {
        super(response);
    }

    @Override
    protected void parseResponse() throws JSONException {
        JSONObject json = new JSONObject(response.getBody());
        JSONObject user = json.getJSONObject("user");
        // The -1 is assigned before the "member" check, so it remains as the marker when the block
        // is missing.
        premiumType = -1;
        if (user.has("member")) {
            // Once "member" is present, all nine keys are required and any missing one throws
            // JSONException, leaving the flags read before it already assigned.
            JSONObject member = user.getJSONObject("member");
            premiumType = member.getInt("premium_type");
            premium = member.getBoolean("premium");
            ybbStandard = member.getBoolean("ybb_standard");
            ybbPremium = member.getBoolean("ybb_premium");
            tokuhodai = member.getBoolean("tokuhodai");
            ymobile = member.getBoolean("ymobile");
            smartLogin = member.getBoolean("smart_login");
            iosBackup = member.getBoolean("ios_backup");
            androidBackup = member.getBoolean("android_backup");
        }
    }

    /**
     * Stays false when the body had no member block.
     */
    public boolean isAndroidBackup() {
        return androidBackup;
    }

    public boolean isIosBackup() {
        return iosBackup;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isSmartLogin() {
        return smartLogin;
    }

    public boolean isTokuhodai() {
        return tokuhodai;
    }

    public boolean isYbbPremium() {
        return ybbPremium;
    }

    public boolean isYbbStandard() {
        return ybbStandard;
    }

    public boolean isYmobile() {
        return ymobile;
    }
}
