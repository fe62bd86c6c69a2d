/*
 * Holds the dialog's views, each looked up once from the root, and connects two of them to an
 * AddressViewModel. After the host calls setVariable with id 6, a tap on tvCancel calls
 * cancelClick() and a tap on btnSearchPostcode calls btnsearchPostcode(). The other views get no
 * listeners or adapters here, including the postcode and street inputs and the address list.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.ui.address_dialog.AddressViewModel

class DialogAddressBinding(root: View) : ViewDataBinding(root) {
    val appBarLayout: View = root.findViewById(R.id.appBarLayout)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val rlAddressList: View = root.findViewById(R.id.rlAddressList)
    val llNewAddress: View = root.findViewById(R.id.llNewAddress)
    val bookView: View = root.findViewById(R.id.bookView)
    val newView: View = root.findViewById(R.id.newView)
    val tvAddressBook: TextView = root.findViewById(R.id.tvAddressBook)
    val tvNewAddress: TextView = root.findViewById(R.id.tvNewAddress)
    val tvAddressConfirm: TextView = root.findViewById(R.id.tvAddressConfirm)
    val tvConfirmNewAddress: TextView = root.findViewById(R.id.tvConfirmNewAddress)
    val etPostcode: EditText = root.findViewById(R.id.etPostcode)
    val etFlatNo: EditText = root.findViewById(R.id.etFlatNo)
    val etStreet: EditText = root.findViewById(R.id.etStreet)
    val etCity: EditText = root.findViewById(R.id.etCity)
    val rgAddressTitle: RadioGroup = root.findViewById(R.id.rgAddressTitle)
    val rbHome: RadioButton = root.findViewById(R.id.rbHome)
    val rbWork: RadioButton = root.findViewById(R.id.rbWork)
    val rbOther: RadioButton = root.findViewById(R.id.rbOther)
    val rvAddress: RecyclerView = root.findViewById(R.id.rvAddress)
    val tvCancel: View = root.findViewById(R.id.tvCancel)
    val btnSearchPostcode: View = root.findViewById(R.id.btnSearchPostcode)

    /**
     * Any id other than 6 returns false before the cast and leaves existing listeners in place.
     * With id 6, a null or non-AddressViewModel value makes the cast throw instead of returning
     * false.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 6) return false
        val viewModel = value as AddressViewModel
        // Each lambda keeps this viewModel. A view holds one click listener at a time, so a later
        // call with another view model replaces both listeners.
        tvCancel.setOnClickListener { viewModel.cancelClick() }
        btnSearchPostcode.setOnClickListener { viewModel.btnsearchPostcode() }
        return true
    }
}
