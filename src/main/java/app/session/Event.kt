package app.session

/**
 * A value to be handled once, such as a result that must not be handled again after the screen
 * is recreated.
 */
class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /** The content the first time, null afterwards. */
    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) {
            return null
        }
        hasBeenHandled = true
        return content
    }

    fun peekContent(): T = content
}
