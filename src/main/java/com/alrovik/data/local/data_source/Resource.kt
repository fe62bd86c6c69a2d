package com.alrovik.data.local.data_source

/** A request's state with its data or error message, read either by `status` or by subclass. */
sealed class Resource<out T>(val status: Status, val data: T? = null, val message: String? = null) {
    /**
     * Loading may carry data already held, so a screen can keep showing it while the request runs.
     */
    class Loading<T>(data: T? = null) : Resource<T>(Status.LOADING, data)
    class Success<T>(data: T?) : Resource<T>(Status.SUCCESS, data)
    class DataError<T>(message: String?, data: T? = null) : Resource<T>(Status.ERROR, data, message)
}
