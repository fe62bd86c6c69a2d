package com.alrovik.ui.cart

import android.view.View
import com.alrovik.R
import com.alrovik.ui.home.HomeTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartTest : HomeTestSupport() {

    fun cart(): CartCheckout = screen() as CartCheckout

    /** Home → two items → the basket bar → the cart, loaded. */
    fun openCart(): CartCheckout {
        startHome()
        tapMenu("Garlic Bread")
        tapMenu("Chicken Wings")
        val snippets = home().viewDataBinding!!.rvSnippetItems
        settle { snippets.adapter!!.itemCount >= 1 && text(row(snippets, 0), R.id.tvTitle) == "2 item(s) in your basket" }
        row(snippets, 0).performClick()
        try { settle { destination() == R.id.cart_checkout && cart().viewDataBinding!!.llData.visibility == View.VISIBLE } } catch (e: AssertionError) {
            val c = cart().viewDataBinding!!
            println("DBG dest=" + destination() + " cart=" + R.id.cart_checkout + " loading=" + c.llLoading.visibility + " nodata=" + c.llNoData.visibility + " data=" + c.llData.visibility)
            throw e
        }
        return cart()
    }

    @Test
    fun theCartShowsTheItemsAddedOnHome() {
        val b = openCart().viewDataBinding!!
        println("items=" + b.rvCartItems.adapter!!.itemCount + " subtotal=" + b.tvSubtotal.text + " total=" + b.tvTotal.text)
    }
}
