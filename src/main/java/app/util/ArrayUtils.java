package app.util;

/**
 * 配列を扱うユーティリティクラス。
 */
public class ArrayUtils {
    /**
     * Whether the specified array is null or has no elements.
     *
     * @param array The object array.
     * @return If the specified array is null or empty, return <code>true</code>, otherwise return <code>false</code>.
     */
    public static boolean isEmpty(Object[] array) {
        // Null is tested first, so length is never read on a null array.
        return (null == array) || (array.length == 0);
    }
}
