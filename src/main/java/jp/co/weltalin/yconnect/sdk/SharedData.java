/*
 * Parcelable holder for a refresh token, an ID token, a session token and a FIDO log string,
 * passed through the shared-data binder service. The four fields go into and come out of a parcel
 * in one fixed order. getToken prefers the ID token and falls back to the session token.
 */
package jp.co.weltalin.yconnect.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class SharedData implements Parcelable {
    private String refreshToken;
    private String idToken;
    /**
     * Only this field has an initializer, so the two-argument constructor leaves the session token
     * empty rather than null.
     */
    private String sessionToken = "";
    private String fidoLogList;

    public SharedData(String refreshToken, String idToken) {
        this.refreshToken = refreshToken;
        this.idToken = idToken;
        this.fidoLogList = "";
    }

    public String getFidoLogList() {
        return fidoLogList;
    }

    /**
     * Returns the ID token if it is non-empty, otherwise the session token if that is non-empty,
     * otherwise null; for example, an empty ID token with session token s gives s.
     */
    public String getToken() {
        if (!TextUtils.isEmpty(this.getIdToken()))
            return this.getIdToken();
        else if (!TextUtils.isEmpty(this.getSessionToken()))
            return this.getSessionToken();
        else
            return null;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setFidoLogList(String fidoLogList) {
        this.fidoLogList = fidoLogList;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of session, refresh, ID and FIDO log must match the read order in the
        // Parcel constructor exactly, because parcels carry no field names.
        dest.writeString(sessionToken);
        dest.writeString(refreshToken);
        dest.writeString(idToken);
        dest.writeString(fidoLogList);
    }
    
    /**
     * The argument order differs from the two-argument constructor: the session token comes first
     * and the refresh token second.
     */
    public SharedData(String sessionToken, String refreshToken, String idToken, String fidoLog) {
        this.sessionToken = sessionToken;
        this.refreshToken = refreshToken;
        this.idToken = idToken;
        this.fidoLogList = fidoLog;
    }

    public SharedData(Parcel in) {
        // Fields are read in the order writeToParcel wrote them, and any of them may come back
        // null.
        sessionToken = in.readString();
        refreshToken = in.readString();
        idToken = in.readString();
        fidoLogList = in.readString();
    }
    
    /**
     * ParcelHelper uses this factory to rebuild instances on the receiving side of a transaction.
     */
    public static final Creator<SharedData> CREATOR = new Creator<SharedData>() {
        @Override
        public SharedData createFromParcel(Parcel in) {
            return new SharedData(in);
        }

        @Override
        public SharedData[] newArray(int size) {
            return new SharedData[size];
        }
    };
}
