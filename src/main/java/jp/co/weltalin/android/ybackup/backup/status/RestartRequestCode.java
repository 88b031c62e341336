/*
 * Maps restart-related requests to fixed integer codes. fromCode scans the constants by code and
 * throws IllegalArgumentException for an unknown value such as 104.
 */
package jp.co.weltalin.android.ybackup.backup.status;

/** リクエストコード */
enum RestartRequestCode {
    REQUEST_CODE_BACKUP_MOBILE_LIMIT_RESTART (102),
    REQUEST_CODE_PERMISSION_PARTIALLY_GRANTED (103),
    REQUEST_CODE_MAINTENANCE_ERROR(201);

    private final int code;

    RestartRequestCode(int code) {
        this.code = code;
    }

    public static RestartRequestCode fromCode(int code) {
        for (RestartRequestCode type : RestartRequestCode.values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("invalid code");
    }

    public int getCode() {
        return code;
    }
}
