// Stand-in for stripe-android's StripeIntent (see ../Stripe.kt): its statuses.
package com.stripe.android.model

interface StripeIntent {
    /**
     * Only two of Stripe's statuses.
     */
    enum class Status { Succeeded, RequiresPaymentMethod }
}
