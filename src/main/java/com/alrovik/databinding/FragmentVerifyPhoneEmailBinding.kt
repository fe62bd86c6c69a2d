/*
 * Binds the phone-or-email verification form. It holds the contact and code fields, the title,
 * label, info and timer texts, the llAfterOtpSend block, and the send, resend, skip and verify
 * controls. For variable 52, all four controls send their clicks to PhoneOrEmailViewModel.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.phone_email_verify.PhoneOrEmailViewModel

class FragmentVerifyPhoneEmailBinding(root: View) : ViewDataBinding(root) {
    val etType: EditText = root.findViewById(R.id.etType)
    val etOtp: EditText = root.findViewById(R.id.etOtp)
    val tvSkip: TextView = root.findViewById(R.id.tvSkip)
    val tvResendOtp: TextView = root.findViewById(R.id.tvResendOtp)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvLabel: TextView = root.findViewById(R.id.tvLabel)
    val tvInfo: TextView = root.findViewById(R.id.tvInfo)
    val tvTimer: TextView = root.findViewById(R.id.tvTimer)
    val llAfterOtpSend: View = root.findViewById(R.id.llAfterOtpSend)
    val btnSend: Button = root.findViewById(R.id.btnSend)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 52) return false
        val viewModel = value as PhoneOrEmailViewModel
        // The verify button is not a field; it is found from root on each bind.
        root.findViewById<View>(R.id.btnVerify).setOnClickListener { viewModel.btnVerifyClick() }
        btnSend.setOnClickListener { viewModel.btnSendOtpClick() }
        tvResendOtp.setOnClickListener { viewModel.tvResendClick() }
        tvSkip.setOnClickListener { viewModel.skipClick() }
        return true
    }
}
