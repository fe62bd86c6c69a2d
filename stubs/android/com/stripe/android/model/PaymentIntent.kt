// Stand-in for stripe-android's PaymentIntent (see ../Stripe.kt).
package com.stripe.android.model

class PaymentIntent(val id: String?, val clientSecret: String?, val status: StripeIntent.Status?)
