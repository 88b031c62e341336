package app.collections

/**
 * The states of an [AbstractIterator].
 */
internal enum class State {
    Ready,
    NotReady,
    Done,
    Failed
}
