/*
 * Gives every repository one way to run a Retrofit call in the background and watch it as
 * LiveData.
 */
package com.alrovik.data.network.repo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Runs a server call and reports it as Loading, then Success or DataError (the server's message). */
open class BaseRepo {

    /**
     * Enqueues the request and returns at once; the answer arrives later through the LiveData.
     */
    protected fun <T> call(request: Call<T>): LiveData<Resource<T>> {
        // Starts at Loading, so an observer sees loading before any reply.
        val result = MutableLiveData<Resource<T>>(Resource.Loading())
        request.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    // Any 2xx code counts; a null body still becomes Success.
                    result.postValue(Resource.Success(response.body()))
                } else {
                    // Reads the error body as MessageResponse JSON; a missing body, bad JSON or
                    // thrown parse error leaves null.
                    val message = try {
                        Gson().fromJson(response.errorBody()?.string(), MessageResponse::class.java)?.message
                    } catch (e: Exception) {
                        null
                    }
                    // Falls back to the HTTP reason phrase.
                    result.postValue(Resource.DataError(message ?: response.message()))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Network failures and cancellations land here, with a fixed text when the
                // Throwable has no message.
                result.postValue(Resource.DataError(t.message ?: "Something went wrong"))
            }
        })
        return result
    }
}
