/*
 * Static helpers for Java callers that build a new Resource state, or an Event of one, and store
 * it in the given MutableLiveData. The Event variants exist only in set form here.
 */
package app.session

import androidx.lifecycle.MutableLiveData

/**
 * Puts a Resource state (or an Event of one) into a MutableLiveData: the set* functions on the
 * main thread, the post* functions from any thread.
 */
object LiveDataUtil {

    /**
     * Assigning value goes through setValue, which throws IllegalStateException off the main
     * thread and notifies active observers before returning.
     */
    @JvmStatic
    fun <T> setLoading(liveData: MutableLiveData<Resource<T>>) {
        liveData.value = Resource.Loading()
    }

    @JvmStatic
    fun <T> setSuccess(liveData: MutableLiveData<Resource<T>>, data: T) {
        liveData.value = Resource.Success(data)
    }

    @JvmStatic
    fun <T> setError(liveData: MutableLiveData<Resource<T>>, error: Throwable) {
        liveData.value = Resource.Error(error)
    }

    /**
     * A post still pending when a set runs is delivered afterwards and overwrites the set value.
     */
    @JvmStatic
    fun <T> postLoading(liveData: MutableLiveData<Resource<T>>) {
        liveData.postValue(Resource.Loading())
    }

    @JvmStatic
    fun <T> postSuccess(liveData: MutableLiveData<Resource<T>>, data: T) {
        liveData.postValue(Resource.Success(data))
    }

    @JvmStatic
    fun <T> postError(liveData: MutableLiveData<Resource<T>>, error: Throwable) {
        liveData.postValue(Resource.Error(error))
    }

    /**
     * Under erasure, both overloads take a MutableLiveData, so Java calls this one as
     * setLoadingEvent and the plain one as setLoading.
     */
    @JvmStatic
    @JvmName("setLoadingEvent")
    fun <T> setLoading(liveData: MutableLiveData<Event<Resource<T>>>) {
        liveData.value = Event(Resource.Loading())
    }

    @JvmStatic
    @JvmName("setSuccessEvent")
    fun <T> setSuccess(liveData: MutableLiveData<Event<Resource<T>>>, data: T) {
        liveData.value = Event(Resource.Success(data))
    }

    @JvmStatic
    @JvmName("setErrorEvent")
    fun <T> setError(liveData: MutableLiveData<Event<Resource<T>>>, error: Throwable) {
        liveData.value = Event(Resource.Error(error))
    }
}
