/*
 * Finds the verification sheet's views in the root once, when the binding is constructed, and
 * keeps each as a typed read-only property. setVariable attaches no listeners and stores nothing;
 * it only reports whether a PhoneOrEmailViewModel arrived under id 52.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.phone_email_verify.PhoneOrEmailViewModel

/** The sheet sets its clicks itself (PhoneEmailVerificationBottomsheet.setListernes). */
class BottomsheetVerifyPhoneEmailBinding(root: View) : ViewDataBinding(root) {
    /**
     * All lookups run in the constructor, so a view added to the layout later is never seen by
     * these fields.
     */
    val tvTitile: TextView = root.findViewById(R.id.tvTitile)
    val llOther: View = root.findViewById(R.id.llOther)
    val llForgotPassword: View = root.findViewById(R.id.llForgotPassword)
    val llAfterOtpSend: View = root.findViewById(R.id.llAfterOtpSend)
    val llAfterEmailOtpSend: View = root.findViewById(R.id.llAfterEmailOtpSend)
    val etPhoneNumber: EditText = root.findViewById(R.id.etPhoneNumber)
    val tvLabel: TextView = root.findViewById(R.id.tvLabel)
    val tvInfo: TextView = root.findViewById(R.id.tvInfo)
    val tvTimer: TextView = root.findViewById(R.id.tvTimer)
    val tvResendOtp: TextView = root.findViewById(R.id.tvResendOtp)
    val btnVerify: Button = root.findViewById(R.id.btnVerify)
    val btnSend: Button = root.findViewById(R.id.btnSend)
    val btnSendEmailOtp: Button = root.findViewById(R.id.btnSendEmailOtp)
    val btnEmailVerify: Button = root.findViewById(R.id.btnEmailVerify)
    val etOtp: EditText = root.findViewById(R.id.etOtp)
    val etForgotEmail: EditText = root.findViewById(R.id.etForgotEmail)
    val etEmailOtp: EditText = root.findViewById(R.id.etEmailOtp)

    /**
     * Returns true only for id 52 with a PhoneOrEmailViewModel. A null or other-typed value under
     * 52 gives false, as does any other id, and no state changes in either case.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 52 && value is PhoneOrEmailViewModel
}
