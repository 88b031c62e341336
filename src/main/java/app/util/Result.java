/*
 * Holds the outcome of an operation as a value or a Throwable, and error is non-null exactly for
 * failures. Callers chain onSuccess and onFailure, each of which returns the same instance. map
 * transforms a success and passes a failure's error through unchanged.
 */
package app.util;

import text.ErrorConsumer;
import text.Mapper;
import text.SuccessConsumer;

/**
 * 処理結果を表すクラス。
 *
 * @param <T> 成功した時に得られるパラメータ。
 */
public final class Result<T> {

    // 成功時の値
    private final T value;
    // エラー情報
    private final Throwable error;


    private Result(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> failure(Throwable e) {
        return new Result<>(null, Preconditions.checkNotNull(e));
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(Preconditions.checkNotNull(value), null);
    }

    /**
     * Unlike success, this accepts null, so a success may carry a null value.
     */
    public static <T> Result<T> successOrNull(T value) {
        return new Result<>(value, null);
    }

    public Result<T> onFailure(ErrorConsumer<? super Throwable> onFailure) {
        Preconditions.checkNotNull(onFailure);
        if (error != null) {
            onFailure.accept(error);
        }
        return this;
    }

    public Result<T> onSuccess(SuccessConsumer<? super T> onSuccess) {
        Preconditions.checkNotNull(onSuccess);
        // Success is decided by the error alone, so this also runs for a success whose value is
        // null.
        if (error == null) {
            onSuccess.accept(value);
        }
        return this;
    }

    public <U> Result<U> map(Mapper<? super T, ? extends U> mapper) {
        Preconditions.checkNotNull(mapper);
        if (error != null) {
            return Result.failure(error);
        }
        // The mapper's output goes through successOrNull, so a null result stays a success;
        // exceptions thrown by the mapper propagate to the caller.
        return Result.successOrNull(mapper.apply(value));
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires the exact Result class and an equal value and error, where null
        // matches only null.
        return this == o ||
                (null != o && o.getClass() == Result.class &&
                        (null != value ? value.equals(((Result) o).value) : null == ((Result) o).value) &&
                        (null != error ? error.equals(((Result) o).error) : null == ((Result) o).error));
    }

    @Override
    public int hashCode() {
        int result = (null != value ? value.hashCode() : 0) * 31;
        result += null != error ? error.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        Object keyObject;
        // A null value prints the error, so a null-valued success shows as Result[null], while
        // success("a") prints Result[a].
        if (null == value) {
            keyObject = error;
        } else {
            keyObject = value;
        }
        return String.format("Result[%s]", keyObject);
    }
}
