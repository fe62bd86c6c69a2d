// Stand-in for stripe-android's Stripe client (billing is not rebuilt here): a confirmation answers
// at once and leaves the intent unpaid (requires a payment method); only a test may make it succeed.
package com.stripe.android

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

class Stripe(context: android.content.Context, private val publishableKey: String) {

    /** Confirms the intent; the answer comes back to [fragment]'s onActivityResult, as Stripe's screen would send it. */
    @Suppress("DEPRECATION")
    fun confirmPayment(fragment: Fragment, params: ConfirmPaymentIntentParams) {
        // Nothing is sent to Stripe; only the secret travels.
        val data = Intent().putExtra(EXTRA_CLIENT_SECRET, params.clientSecret)
        Handler(Looper.getMainLooper()).post { fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data) }
    }

    /** Reads a confirmation's answer; false when [requestCode] is not Stripe's. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val secret = data.getStringExtra(EXTRA_CLIENT_SECRET) ?: return false
        val paid = succeedNextPaymentForTest
        succeedNextPaymentForTest = false
        val status = if (paid) StripeIntent.Status.Succeeded else StripeIntent.Status.RequiresPaymentMethod
        // Id is the secret before "_secret": "pi_1_secret_x" gives "pi_1".
        callback.onSuccess(PaymentIntentResult(PaymentIntent(secret.substringBefore("_secret"), secret, status)))
        return true
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "client_secret"

        /** Test hook: the next confirmation succeeds (nothing in the app sets it). */
        @JvmStatic
        var succeedNextPaymentForTest = false
    }
}
