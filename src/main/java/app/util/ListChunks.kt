package app.util

// Splits the list into lists of at most [size] elements
fun <T> chunked(origin: List<T>, size: Int): List<List<T>> = origin.chunked(size)
