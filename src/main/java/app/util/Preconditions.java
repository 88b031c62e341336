package app.util;

/**
 * Preconditions static util methods.
 */
public class Preconditions {

    /**
     * expressionがfalseの場合、IllegalArgumentExceptionをスロー.
     *
     * @param expression false時に例外を出す式
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            // The message is fixed; use the overload to add context.
            throw new IllegalArgumentException("Argument condition is failed");
        }
    }

    /**
     * expressionがfalseの場合、IllegalArgumentExceptionをスロー.
     *
     * @param expression   false時に例外を出す式
     * @param errorMessage エラーメッセージ
     */
    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException("Argument condition is failed: " + errorMessage);
        }
    }

    /**
     * 参照にはnull以外を入れるべき。nullでNull　ポインタ例外.
     *
     * @param reference null以外を入れるべきチェック対象
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            // Returning the reference lets callers check and assign in one expression, as Result
            // does.
            throw new NullPointerException("reference is null object.");
        }
        return reference;
    }

    /**
     * 参照にはnull以外を入れるべき。nullでNull　ポインタ例外.
     *
     * @param reference    null以外を入れるべきチェック対象
     * @param errorMessage エラーメッセージ
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            // The message is appended with no separator, e.g. "reference is null object.uri".
            throw new NullPointerException("reference is null object." + errorMessage);
        }
        return reference;
    }

    /**
     * 期待しているオブジェクトの状態にないとき、例外を投げる.
     *
     * @param expression false時に例外を出す式
     */
    public static void checkState(boolean expression) {
        if (!expression) {
            // This throws IllegalStateException, although the message text is the same as
            // checkArgument's.
            throw new IllegalStateException("Argument condition is failed");
        }
    }

    /**
     * 期待しているオブジェクトの状態にないとき、例外を投げる.
     *
     * @param expression false時に例外を出す式
     * @param errorMessage エラーメッセージ
     */
    public static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException("Argument condition is failed: " + errorMessage);
        }
    }

    /**
     * テンプレートを基にフォーマット済みの文字列を作成
     *
     * @param template フォーマット文字列
     * @param args     引数
     * @return フォーマットされた文字列
     */
    public static String format(String template, Object... args) {
        // String.format uses the default locale and throws on a template/argument mismatch.
        return String.format(template, args);
    }
}
