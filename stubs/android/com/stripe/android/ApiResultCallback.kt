// Stand-in for stripe-android's ApiResultCallback (see Stripe.kt).
package com.stripe.android

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}
