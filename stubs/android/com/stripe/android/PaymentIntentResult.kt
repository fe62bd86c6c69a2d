// Stand-in for stripe-android's PaymentIntentResult (see Stripe.kt).
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
