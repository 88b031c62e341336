/*
 * Each extension wraps one Resource state, in an Event for the Event variants so an EventObserver
 * hands it over once, and passes it to postValue, which sets it later on the main thread; if
 * several posts come before that, only the last is delivered.
 */
package app.session

import androidx.lifecycle.MutableLiveData

/*
 * Posting Resource states from any thread, as single-use Events or as plain Resources.
 */

@JvmName("postLoadingEvent")
fun <T> MutableLiveData<Event<Resource<T>>>.postLoading() {
    postValue(Event(Resource.Loading()))
}

/**
 * The JvmName keeps this apart from the plain Resource overload, because both erase to the same
 * JVM signature.
 */
@JvmName("postSuccessEvent")
fun <T> MutableLiveData<Event<Resource<T>>>.postSuccess(data: T) {
    postValue(Event(Resource.Success(data)))
}

@JvmName("postErrorEvent")
fun <T> MutableLiveData<Event<Resource<T>>>.postError(error: Throwable) {
    postValue(Event(Resource.Error(error)))
}

fun <T> MutableLiveData<Resource<T>>.postLoading() {
    postValue(Resource.Loading())
}

fun <T> MutableLiveData<Resource<T>>.postSuccess(data: T) {
    postValue(Resource.Success(data))
}

fun <T> MutableLiveData<Resource<T>>.postError(error: Throwable) {
    postValue(Resource.Error(error))
}
