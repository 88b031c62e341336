package jp.co.weltalin.yconnect.core.oidc;

import com.google.gson.annotations.SerializedName;

/**
 * The user's attributes from the UserInfo endpoint. Stored per account as JSON written and read
 * by Gson.
 */
public class UserInfoObject {

    @SerializedName("sub")
    private String userId;

    @SerializedName("name")
    private String name;

    public UserInfoObject(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
