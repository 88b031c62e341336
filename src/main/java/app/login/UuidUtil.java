/*
 * Returns a fresh random version 4 UUID in its standard 36-character text form.
 */
package app.login;

import java.util.UUID;

/**
 * UUID生成のユーティリティ
 */
public class UuidUtil {

    /**
     * UUIDの生成
     *
     * @return 生成したUUIDの文字列
     */
    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }
}
