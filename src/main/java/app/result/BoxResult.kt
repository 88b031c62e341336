package app.result

/**
 * Outcome of an operation that can fail: either BoxSuccess with its value or BoxFailure with the
 * error that stopped it. Callers branch with `is` (Kotlin) or instanceof (Java).
 */
sealed class BoxResult<out T> {

    companion object {
        fun <T> success(value: T): BoxResult<T> = BoxSuccess(value)

        fun <T> failure(error: Throwable): BoxResult<T> = BoxFailure(error)
    }
}

data class BoxSuccess<out T>(val value: T) : BoxResult<T>()

data class BoxFailure<out T>(val error: Throwable) : BoxResult<T>()
