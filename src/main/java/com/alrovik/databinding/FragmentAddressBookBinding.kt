/*
 * Exposes the address list, message text and add view from the root. On id 6 it makes tvAddAddress
 * call addAddress() on the given AddressViewModel.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.ui.address_dialog.AddressViewModel

class FragmentAddressBookBinding(root: View) : ViewDataBinding(root) {
    val rvAddresses: RecyclerView = root.findViewById(R.id.rvAddresses)
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)
    val tvAddAddress: View = root.findViewById(R.id.tvAddAddress)

    /**
     * Ids other than 6 return false and leave the listener untouched.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 6) return false
        val viewModel = value as AddressViewModel
        tvAddAddress.setOnClickListener { viewModel.addAddress() }
        return true
    }
}
