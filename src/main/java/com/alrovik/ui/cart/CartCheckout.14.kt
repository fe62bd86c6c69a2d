package com.alrovik.ui.cart

import android.content.BroadcastReceiver
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrovik.R
import com.alrovik.databinding.FragmentCartCheckoutBinding
import dagger.hilt.android.AndroidEntryPoint

// Registers the cart address and free-item receivers while the screen is resumed
// and unregisters them again when it pauses.
@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {

    companion object

    private var broadcastReceiver: BroadcastReceiver? = null
    private var freeItembroadcastReceiver: BroadcastReceiver? = null

    override val layoutId: Int
        get() = R.layout.fragment_cart_checkout
    override val bindingVariable: Int
        get() = 8

    override fun onResume() {
        super.onResume()
        // The change-location control is enabled again on every resume.
        viewDataBinding?.tvChangeLocation?.isEnabled = true
        // A null receiver is skipped, so nothing is registered for that action.
        broadcastReceiver?.let {
            // Registering here and unregistering in onPause keeps each receiver registered at most
            // once per resume, and a paused screen receives no "cart_address" or "free_item_data"
            // broadcasts.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                it,
                IntentFilter("cart_address")
            )
        }
        freeItembroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                it,
                IntentFilter("free_item_data")
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // The same receiver instance that was registered in onResume must be passed here for the
        // unregistration to take effect.
        freeItembroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                it
            )
        }
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
