/*
 * Lets a customer confirm a phone number or email with a one-time code, or, in forgot-password
 * mode, sends a code to an entered email and checks it. setupUI reads the arguments and picks the
 * mode; in normal mode updateViews fills in the field and asks for a code at once. Click handlers
 * call the view model's execute methods, and the results come back through the LiveData observers
 * in setupObserver. Those observers toggle the progress dialog, show the code-entry sections and
 * start a 30-second countdown. On success they post a "phone_email_verify" fragment result or
 * navigate to change password, and fields such as type, customerPhone and id carry state between
 * handlers and observers.
 */
package com.alrovik.ui.verify_phone_email_bottomsheet

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.View
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.local.data_source.Status
import com.alrovik.databinding.BottomsheetVerifyPhoneEmailBinding
import com.alrovik.ui.base.BaseBottomSheetFragment
import com.alrovik.ui.nointernet.NoInternetActivity
import com.alrovik.ui.phone_email_verify.PhoneOrEmailNavigator
import com.alrovik.ui.phone_email_verify.PhoneOrEmailViewModel
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONException

@AndroidEntryPoint(BaseBottomSheetFragment::class)
class PhoneEmailVerificationBottomsheet :
    Hilt_PhoneEmailVerificationBottomsheet<BottomsheetVerifyPhoneEmailBinding, PhoneOrEmailViewModel>(),
    PhoneOrEmailNavigator {
    /**
     * A single fragment-scoped view model serves every request here; its five LiveData streams are
     * observed in setupObserver.
     */
    val verifyViewModel by viewModels<PhoneOrEmailViewModel>()

    private var customerId = 0
    /**
     * Compared case-insensitively: "email" selects the email flow, and the other checks treat any
     * other value as phone, but not in every spot.
     */
    private var type: String? = null
    private var customerPhone: String? = null
    private var customerEmail: String? = null
    private var last_name: String? = null
    private var username: String? = null
    private var first_name: String? = null
    /**
     * Filled from a successful profile update; tvResendClick copies it into customerPhone when the
     * shown number differs.
     */
    private var updatedNumber: String? = null
    private var fromForgotPassword = false
    /**
     * Set only by a successful forgot-password response, and it must be set before the email
     * Verify button is used, because verifyEmailOtp asserts it non-null.
     */
    private var id: String? = null


    /**
     * Re-registers this fragment as the navigator each time the view model is requested, so the
     * navigator callbacks below point at the current instance.
     */
    override fun getViewModel() = verifyViewModel.apply { setNavigator(this@PhoneEmailVerificationBottomsheet) }

    override fun setupUI() {
        first_name = requireArguments().getString("first_name")
        last_name = requireArguments().getString("last_name")
        username = requireArguments().getString("username")
        // Bundle.getInt returns 0 when the key is absent, so a missing id is sent as "0".
        customerId = requireArguments().getInt("customer_id")
        customerPhone = requireArguments().getString("customer_phone")
        customerEmail = requireArguments().getString("customer_email")
        type = requireArguments().getString("type")
        fromForgotPassword = requireArguments().getBoolean("fromForgotPassword")
        // The resend link starts disabled; sendOtp is also reachable through btnSend and the
        // automatic send in updateViews.
        viewDataBinding!!.tvResendOtp.isEnabled=false;

        // Forgot-password mode shows only the email section and skips updateViews, so no code is
        // sent until the user asks for one.
        if (fromForgotPassword) {
            viewDataBinding!!.tvTitile.text="Verify Email"
            viewDataBinding!!.llOther.visibility= View.GONE
            viewDataBinding!!.llForgotPassword.visibility= View.VISIBLE
        } else {
            viewDataBinding!!.llOther.visibility= View.VISIBLE
            viewDataBinding!!.llForgotPassword.visibility= View.GONE
            updateViews()
        }
        setListernes()
    }

    private fun setListernes() {
        viewDataBinding!!.btnVerify.setOnClickListener { btnVerifyClick() }
        viewDataBinding!!.btnSend.setOnClickListener { btnSendOtpClick() }
        viewDataBinding!!.tvResendOtp.setOnClickListener { sendOtp() }
        viewDataBinding!!.btnSendEmailOtp.setOnClickListener {
            // An empty or blank email and a malformed one are reported separately, and each moves
            // focus back to the field.
            if (viewDataBinding!!.etForgotEmail.text.toString().trim().toNonNullString() == "") {
                viewDataBinding!!.etForgotEmail.error = "Please enter email"
                viewDataBinding!!.etForgotEmail.requestFocus()
            }
            else if (!Validators.isEmail(viewDataBinding!!.etForgotEmail.text.toString().trim())) {
                viewDataBinding!!.etForgotEmail.error = "Please enter valid email"
                viewDataBinding!!.etForgotEmail.requestFocus()
            }

            else {
                forgotPasswordSendOtp(viewDataBinding!!.etForgotEmail.text.toString())
            }
        }
        viewDataBinding!!.btnEmailVerify.setOnClickListener {
            // Uses the id saved from the forgot-password response, not customerId.
            verifyEmailOtp(viewDataBinding!!.etEmailOtp.text.toString(),id)
        }
    }

    private fun forgotPasswordSendOtp(email: String) {
        verifyViewModel.executeForgetPassword(email)

    }

    private fun updateViews() {
        // With a missing or empty type, nothing is filled in and no code is sent automatically.
        if (!Validators.isNullOrEmpty(type)) {
            if (type.equals("email",true)) {
                viewDataBinding!!.etPhoneNumber.setText(username)
                viewDataBinding!!.tvTitile.text = "Verify Email"
                viewDataBinding!!.tvLabel.text = "Email"
                viewDataBinding!!.etPhoneNumber.hint = "Email"
                // The email field is filled from username and locked, so in email mode the address
                // can't be changed here.
                viewDataBinding!!.etPhoneNumber.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                viewDataBinding!!.tvInfo.text = "A verification code will be sent to this email"
                viewDataBinding!!.etPhoneNumber.isEnabled = false
            } else {
                // Phone numbers are capped at 13 characters, and a signed number input also allows
                // a leading sign.
                viewDataBinding!!.etPhoneNumber.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(13))
                viewDataBinding!!.etPhoneNumber.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                viewDataBinding!!.tvInfo.text = "A verification code will be sent to this phone number"
                viewDataBinding!!.etPhoneNumber.setText(customerPhone)
                viewDataBinding!!.etPhoneNumber.hint = "Phone number"
                viewDataBinding!!.tvTitile.text = "Verify Phone Number"
                viewDataBinding!!.tvLabel.text = "Phone number"
            }

            // Opening the sheet with a type requests a code immediately, without a tap.
            sendOtp()
        }
    }

    private fun sendOtp() {
        verifyViewModel.executeSendOtp()
    }

    override fun setupObserver() {
        verifyViewModel.lvSendOtp.observe(this) { resource ->

            when (resource.status) {
                Status.SUCCESS -> {
                    // The activity check avoids requireActivity throwing IllegalStateException
                    // once the sheet is detached; the calls after this block still use
                    // requireActivity directly.
                    if (activity != null) requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPhoneNumber)
                    try {
                        "otp send successfully!".showToast(requireActivity())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    if (activity != null) requireActivity().runOnUiThread {
                        viewDataBinding!!.llAfterOtpSend.visibility = View.VISIBLE
                        viewDataBinding!!.btnSend.isEnabled = false
                        // Any type other than "phone", such as "email", gets the email wording.
                        if (type.equals("phone",true)) { viewDataBinding!!.tvInfo.text =
                            "A verification code has been sent to this phone number" }
                        else { viewDataBinding!!.tvInfo.text =
                            "A verification code has been sent to this email" }
                        // Starting the countdown disables btnSend for 30 seconds, so the user
                        // can't ask for another code right away.
                        startTimer()
                    }
                }
                Status.LOADING -> if (activity != null) requireActivity().runOnUiThread { progressDialog.show() }
                else -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { progressDialog.dismiss() }
                    }
                    resource.message.showToast(requireActivity())
                    // Connectivity is checked only when the failure carries a message, and
                    // NoInternetActivity opens only when the device is offline.
                    if (resource.message != null) {
                        val isConnected =
                            CommonFunctions.isConnected(requireActivity())
                        if (!isConnected) {
                            val intent = Intent(
                                requireActivity(),
                                NoInternetActivity::class.java
                            )
                            startActivityForResult(intent, Constants.CODE_NO_INTERNET)
                        }
                    }
                }
            }

        }


        // Verification result for the phone or email code; this stream never shows the progress
        // dialog.
        verifyViewModel.lvVerifyOtp.observe(this) { resource ->

            when (resource.status) {
                Status.SUCCESS -> {
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPhoneNumber)
                    (type + "Verified!!").showToast(requireActivity())
                    val bundle= Bundle()
                    bundle.putBoolean("verified",true)
                    bundle.putString("type",type)
                    // Posted on the activity's fragment manager under "phone_email_verify", so a
                    // listener there gets verified=true and the type before the sheet closes.
                    requireActivity().supportFragmentManager.setFragmentResult("phone_email_verify", bundle)

                    dismiss()
                }
                Status.LOADING -> {
                }
                else -> {

                    resource.message.showToast(requireActivity())
                    // Unlike the send observer, connectivity is checked on every failure, message
                    // or not.
                    val isConnected =
                        CommonFunctions.isConnected(requireActivity())
                    if (!isConnected) {
                        val intent = Intent(
                            requireActivity(),
                            NoInternetActivity::class.java
                        )
                        startActivityForResult(intent, Constants.CODE_NO_INTERNET)
                    }
                }
            }

        }

        verifyViewModel.lvUpdateProfile.observe(this, EventObserver { resource ->

            when (resource.status) {
                Status.SUCCESS -> {
                    if (activity != null) requireActivity().runOnUiThread { progressDialog.dismiss() }
                    try {
                        // The returned number is stored even when the shown number is unchanged.
                        updatedNumber = resource.data!!.phone_number
                        // When the field differs from the stored phone, the returned number
                        // becomes the current phone, the type switches to phone, a local
                        // "phone_update" broadcast goes out, and a new code is requested.
                        if (!viewDataBinding!!.etPhoneNumber.text.toString()
                                .equals(customerPhone, true)
                        ) {
                            customerPhone = updatedNumber
                            type = "phone"
                            LocalBroadcastManager.getInstance(requireActivity())
                                .sendBroadcast(Intent("phone_update"))
                            sendOtp()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The code section is shown after any successful update, but the countdown
                    // starts here only for phone.
                    if (activity != null) requireActivity().runOnUiThread {
                        viewDataBinding!!.llAfterOtpSend.visibility = View.VISIBLE
                        viewDataBinding!!.btnSend.isEnabled = false
                        if (type.equals("phone",true)) {
                            viewDataBinding!!.tvInfo.setText(
                                "A verification code has been sent to this phone number"
                            )
                            startTimer()
                        } else {
                            viewDataBinding!!.tvInfo.setText(
                                "A verification code has been sent to this email"
                            )
                        }
                    }
                }
                Status.LOADING -> if (activity != null) {
                    requireActivity().runOnUiThread { progressDialog.show() }
                }
                else -> {
                    if (activity != null) requireActivity().runOnUiThread { progressDialog.dismiss() }
                    resource.message.showToast(requireActivity())

                    if (resource.message != null) {
                        val isConnected =
                            CommonFunctions.isConnected(requireActivity())
                        if (!isConnected) {
                            val intent = Intent(
                                requireActivity(),
                                NoInternetActivity::class.java
                            )
                            startActivityForResult(intent, Constants.CODE_NO_INTERNET)
                        }
                    }
                }
            }

        })
        // Forgot-password step: on success the returned id is kept for the email-code check and
        // the code entry section is shown.
        verifyViewModel.lvForgotPassword.observe(this) { resource ->

            when (resource.status) {
                Status.SUCCESS -> {
                    if (activity != null) requireActivity().runOnUiThread { progressDialog.dismiss() }
                    "Please check your email, New password sent to your email!".showToast(requireActivity())
                    id=resource.data!!.id.toString()
                    viewDataBinding!!.llAfterEmailOtpSend.visibility = View.VISIBLE

                }
                Status.ERROR -> {
                    // On failure the code entry section is hidden again, so a stale id can't be
                    // paired with a new attempt from the visible UI.
                    if (activity != null) requireActivity().runOnUiThread { 
                        progressDialog.dismiss()
                        viewDataBinding!!.llAfterEmailOtpSend.visibility = View.GONE
                    }
                    resource.message.showToast(requireActivity())
                }
                Status.LOADING -> if (activity != null) requireActivity().runOnUiThread { progressDialog.show() }
                else -> {
                }
            }

        }

        // Email-code result: on success it navigates to change password with the returned id and
        // true; LOADING does nothing.
        verifyViewModel.lvVerifyEmailOtp.observe(this) { resource ->

            when (resource.status) {
                Status.SUCCESS -> {
                    "You can now change your password".showToast(requireActivity())
                    try {
                        requireActivity().runOnUiThread {
                            // Navigation runs inside try so that an exception thrown here is only
                            // printed and the sheet stays open.
                            findNavController().navigate(PhoneEmailVerificationBottomsheetDirections.verifyToChangePassword(resource.data!!.id.toString(),true))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                Status.LOADING -> {

                }

                Status.ERROR -> {
                    progressDialog.dismiss()
                    resource.message.showToast(requireActivity())
                }
            }

        }

    }

    private fun verifyEmailOtp(otp: String, id: String?) {
        verifyViewModel.executeVerifyEmailOtp(id!!,"email",otp)
    }

    private fun startTimer() {
        // Counts down 30000 ms in 1000 ms ticks; for example 25400 ms left gives 25 s, 0 minutes,
        // 25 seconds, shown as "00:25".
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secondsRemaining = (millisUntilFinished / 1000).toInt()
                val minutes = secondsRemaining / 60
                val secs = secondsRemaining % 60
                viewDataBinding!!.tvTimer.text =
                    String.format("%02d", minutes) + ":" + String.format("%02d", secs)
                // Each tick disables btnSend again, so enabling it elsewhere during the countdown
                // lasts at most one second.
                viewDataBinding!!.btnSend.isEnabled = false
            }

            override fun onFinish() {
                // Once the countdown ends the user can ask for a new code; the timer text is set
                // to "00:00".
                viewDataBinding!!.btnSend.isEnabled = true
                viewDataBinding!!.tvTimer.text = "00:00"
            }
        }
            .start()
    }

    override fun getBindingVariable() = 52
    override fun btnVerifyClick() {
        if (isValid()) {
            // Any type other than "email", a missing one included, is checked as a phone number.
            if (!type.equals("email",true)) {
                // If the phone field was edited after the code went out, verification is refused
                // and btnSend is enabled so the new number can be sent first.
                if (!viewDataBinding!!.etPhoneNumber.text.toString()
                        .equals(customerPhone, true)
                ) {
                    "It seems you have changed mobile number after otp sent, Please send otp again to verify.".showToast(requireActivity())
                    viewDataBinding!!.btnSend.isEnabled = true
                    CommonFunctions.hideKeyboard(
                        requireActivity(),
                        viewDataBinding!!.etPhoneNumber
                    )
                    return
                }
            }
            verifyOtp()
        }
    }

    private fun verifyOtp() {
        // Kotlin's toString on a null type yields the text "null", which is what gets sent when no
        // type was passed.
        verifyViewModel.executeVerifyOtp(customerId.toString(),type.toString(),viewDataBinding!!.etOtp.text.toString()
        )
    }

    /**
     * Old errors are cleared first; the phone field is checked before the code field, and only the
     * first empty one gets an error and focus.
     */
    private fun isValid(): Boolean {
        viewDataBinding!!.etPhoneNumber.error = null
        viewDataBinding!!.etOtp.error = null
        if (Validators.isNullOrEmpty(viewDataBinding!!.etPhoneNumber.text.toString())) {
            viewDataBinding!!.etPhoneNumber.error = "Please enter phone number"
            viewDataBinding!!.etPhoneNumber.requestFocus()
            return false
        }
        if (Validators.isNullOrEmpty(viewDataBinding!!.etOtp.text.toString())) {
            viewDataBinding!!.etOtp.error = "Please enter verification code"
            viewDataBinding!!.etOtp.requestFocus()
            return false
        }
        return true
    }

    override fun getLayoutId() = R.layout.bottomsheet_verify_phone_email
    override fun tvResendClick() {
        // When the shown number differs, customerPhone takes updatedNumber, which stays null if no
        // profile update has succeeded yet.
        if (!viewDataBinding!!.etPhoneNumber.text.toString().equals(customerPhone, true)) {
            customerPhone = updatedNumber
        }
        sendOtp()
        // Clears the old code so a stale entry isn't submitted against the new one.
        viewDataBinding!!.etOtp.setText("")
    }

    override fun btnSendOtpClick() {
        // For phone, an edited number is first saved to the profile, and the code is sent from the
        // update result. An unchanged number, any email, or no type sends straight away.
        if (type.equals(
                "phone",
                true
            ) && !viewDataBinding!!.etPhoneNumber.text.toString().equals(customerPhone, true)
        ) {
            // The update result observer then sends the code for the new number and starts the
            // timer.
            updateProfile()
        } else {
            sendOtp()
        }
    }

    private fun updateProfile() {
        // Asserts that first_name, last_name and username arrived in the arguments; a missing one
        // throws before any request is made.
        verifyViewModel.executeUpdateProfile(customerId.toString(),first_name!!,last_name!!,
            username!!,viewDataBinding!!.etPhoneNumber.text.toString(),"0")
    }

    /**
     * The skip action has no effect in this sheet.
     */
    override fun skipClick() {
    }
}
