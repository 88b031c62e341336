package app.session

/**
 * The state of a piece of data a screen waits for: loading, loaded (data) or failed (error).
 */
abstract class Resource<out T> {
    class Loading<out T> : Resource<T>()

    data class Success<out T>(val data: T) : Resource<T>()

    data class Error<out T>(val error: Throwable) : Resource<T>()
}
