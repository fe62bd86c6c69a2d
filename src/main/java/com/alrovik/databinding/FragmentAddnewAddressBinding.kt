/*
 * Looks up the form's inputs and buttons once. When setVariable receives id 3, it routes three
 * clicks to a NewAddressViewModel: confirm, cancel and postcode search. These clicks pass no
 * arguments, so the postcode, flat, street, city and radio choice are not carried through this
 * binding.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.alrovik.R
import com.alrovik.ui.address_dialog.NewAddressViewModel

class FragmentAddnewAddressBinding(root: View) : ViewDataBinding(root) {
    val etPostcode: EditText = root.findViewById(R.id.etPostcode)
    val etFlatNo: EditText = root.findViewById(R.id.etFlatNo)
    val etStreet: EditText = root.findViewById(R.id.etStreet)
    val etCity: EditText = root.findViewById(R.id.etCity)
    val rgAddressTitle: RadioGroup = root.findViewById(R.id.rgAddressTitle)
    val rbHome: RadioButton = root.findViewById(R.id.rbHome)
    val rbWork: RadioButton = root.findViewById(R.id.rbWork)
    val rbOther: RadioButton = root.findViewById(R.id.rbOther)
    val tvConfirmNewAddress: View = root.findViewById(R.id.tvConfirmNewAddress)
    val tvCancel: View = root.findViewById(R.id.tvCancel)
    val btnSearchPostcode: View = root.findViewById(R.id.btnSearchPostcode)

    /**
     * Ids other than 3 return false and change nothing. For id 3, the value has to be a non-null
     * NewAddressViewModel, or the cast throws.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 3) return false
        val viewModel = value as NewAddressViewModel
        tvConfirmNewAddress.setOnClickListener { viewModel.confirmClick() }
        tvCancel.setOnClickListener { viewModel.cancelClick() }
        btnSearchPostcode.setOnClickListener { viewModel.btnsearchPostcode() }
        return true
    }
}
