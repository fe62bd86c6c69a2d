/*
 * Sends a one-time code to the user's phone number or email and then checks the code the user
 * types. setupUI reads the "fromAuth" and "type" arguments and the user's details, then
 * updateViews labels the fields for that type and asks the view model for the first code. Three
 * LiveData streams report the send, profile-update and verify results; they show or dismiss the
 * progress dialog, reveal the after-send section and start a 30-second countdown. If the user
 * edits the phone number, sending first goes through a profile update, and the code is sent again
 * once the saved number comes back. After a successful check the screen either goes home or
 * returns a "verified" fragment result and closes.
 */
package com.alrovik.ui.phone_email_verify

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.local.data_source.Status
import com.alrovik.databinding.FragmentVerifyPhoneEmailBinding
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.nointernet.NoInternetActivity
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONException

/**
 * Implements PhoneOrEmailNavigator, which supplies the click callbacks overridden further down.
 */
@AndroidEntryPoint(BaseFragment::class)
class PhoneOrEmailVerification : Hilt_PhoneOrEmailVerification<FragmentVerifyPhoneEmailBinding, PhoneOrEmailViewModel>(),
        PhoneOrEmailNavigator {

    private var username: String? = null
    private var last_name: String? = null
    private var first_name: String? = null
    private var customerId = 0
    private var customerPhone: String? = null
    private var customerEmail: String? = null
    /**
     * Compared case-insensitively; "email" selects the email layout, and every other value is
     * treated as phone.
     */
    private var type: String? = null
    /**
     * Holds the phone number returned by the most recent successful profile update.
     */
    private var updatedNumber: String? = null
    /**
     * Decides both where user details are read from and where a successful verification leads.
     */
    private var fromAuth = false
    private val verifyViewModel: PhoneOrEmailViewModel by viewModels()

    override fun getViewModel(): PhoneOrEmailViewModel {
        // The navigator is set each time the view model is fetched, so its callbacks reach this
        // fragment instance.
        verifyViewModel.navigator = this
        return verifyViewModel
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_verify_phone_email
    }

    override fun getBindingVariable(): Int {
        return 52
    }

    override fun setupUI() {
        // requireArguments throws if the fragment has no arguments; a missing "fromAuth" key reads
        // as false.
        fromAuth = requireArguments().getBoolean("fromAuth")
        type = requireArguments().getString("type")
        // Stored preferences are used only when fromAuth is true and a logged-in user exists;
        // otherwise every detail comes from the arguments.
        if(myPreferences.loggedInUserDetails!=null && fromAuth) {
            first_name = myPreferences.loggedInUserDetails?.first_name.toNonNullString()
            last_name = myPreferences.loggedInUserDetails?.last_name.toNonNullString()
            username = myPreferences.loggedInUserDetails?.username.toNonNullString()
            // The !! throws if the stored user has no id.
            customerId = myPreferences.loggedInUserDetails?.id!!
            customerPhone = myPreferences.loggedInUserDetails?.phone_number.toNonNullString()
        } else {
            first_name = requireArguments().getString("first_name")
            last_name = requireArguments().getString("last_name")
            username = requireArguments().getString("username")
            // A missing "customer_id" argument leaves the id at 0.
            customerId = requireArguments().getInt("customer_id")
            customerPhone = requireArguments().getString("customer_phone")
            customerEmail = requireArguments().getString("customer_email")
        }
        if(type.equals("email", true)) viewDataBinding!!.etType.isEnabled = false
        // The field is filled with the phone number first; for the email type, updateViews then
        // replaces it with the username.
        viewDataBinding!!.etType.setText(customerPhone)
        viewDataBinding!!.tvSkip.visibility = View.VISIBLE
        viewDataBinding!!.tvSkip.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        // The root view must be focusable and hold focus before the key listener below receives
        // the back key.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        // Consume the back key release so the user cannot leave this screen with it
        requireView().setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
                true
            else
                false
        }
        // The resend link stays hidden, so a new code is requested through btnSend once the
        // countdown re-enables it.
        viewDataBinding!!.tvResendOtp.visibility = View.GONE

        updateViews()
    }

    private fun updateViews() {
        // If Validators rejects type as empty, the layout's own labels stay and no code is
        // requested.
        if(!Validators.isNullOrEmpty(type)) {
            if (type.equals("email", true)) {
                // In email mode the field shows username, and setupUI's customerEmail is not used
                // here.
                viewDataBinding!!.etType.setText(username)
                viewDataBinding!!.tvTitle.text = "Verify Email"
                viewDataBinding!!.tvLabel.text = "Email"
                viewDataBinding!!.etType.hint = "Email"
                viewDataBinding!!.etType.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                viewDataBinding!!.tvInfo.text = "A verification code will be sent to this email"
                viewDataBinding!!.etType.isEnabled = false
            } else {
                // Caps the phone number at 13 characters and opens a numeric keyboard.
                viewDataBinding!!.etType.filters = arrayOf(InputFilter.LengthFilter(13))
                viewDataBinding!!.etType.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                viewDataBinding!!.tvInfo.text = "A verification code will be sent to this phone number"
                viewDataBinding!!.etType.setText(customerPhone)
                viewDataBinding!!.etType.hint = "Phone number"
                viewDataBinding!!.tvTitle.text = "Verify Phone Number"
                viewDataBinding!!.tvLabel.text = "Phone number"
            }
            // The first code is requested as soon as the screen is set up, without waiting for a
            // tap.
            sendOtp()
        }
    }

    private fun sendOtp() {
        verifyViewModel.executeSendOtp()
    }

    override fun setupObserver() {
        // Observed with the fragment itself as lifecycle owner.
        verifyViewModel.lvSendOtp.observe(this, {
            when (it.status) {
                // UI work is guarded by an activity null check, because the result can arrive
                // after the fragment has detached.
                Status.LOADING -> if (activity != null)
                    requireActivity().runOnUiThread { progressDialog.show() }
                Status.SUCCESS -> {
                    if (activity != null)
                        requireActivity().runOnUiThread { progressDialog.dismiss() }
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etType)
                    try {
                        // If the response has no "message" key, the JSONException is caught, the
                        // toast is skipped and the section below still appears.
                        val jsonObject = it.data
                        val message = jsonObject!!.getString("message")
                        showToast(message, requireActivity())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.llAfterOtpSend.visibility = View.VISIBLE
                            viewDataBinding!!.btnSend.isEnabled = false
                            // Only the phone type starts the countdown, which is what later
                            // re-enables btnSend.
                            if(type.equals("phone", true)) {
                                viewDataBinding!!.tvInfo.text = "A verification code has been sent to this phone number"
                                startTimer()
                            }
                            else
                                viewDataBinding!!.tvInfo.text = "A verification code has been sent to this email"
                        }
                }
                else -> {
                    // Covers every status other than LOADING and SUCCESS.
                    if (activity != null)
                        requireActivity().runOnUiThread { progressDialog.dismiss() }
                    showToast(it.message, requireActivity())
                    if (it.message != null) {
                        // The no-internet screen opens only when there is an error message and the
                        // device reports no connection.
                        if (!CommonFunctions.isConnected(requireActivity())) {
                            val i: Intent = Intent(requireActivity(),
                                    NoInternetActivity::class.java)
                            startActivityForResult(i, Constants.CODE_NO_INTERNET)
                        }
                    }
                }
            }
        })

        verifyViewModel.lvUpdateProfile.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> if (activity != null) {
                    requireActivity().runOnUiThread { progressDialog.show() }
                }
                Status.SUCCESS -> {
                    if (activity != null)
                        requireActivity().runOnUiThread { progressDialog.dismiss() }
                    try {
                        val userDetails = it.data!!
                        updatedNumber = userDetails.phone_number
                        // Profile updates start only when the field differs from customerPhone, so
                        // this normally adopts the server's number and sends a code to it.
                        if (!viewDataBinding!!.etType.text.toString().equals(customerPhone, true)) {
                            // After this, btnVerifyClick's comparison passes only if the typed
                            // text matches the number the server returned.
                            customerPhone =  updatedNumber
                            type = "phone"
                            sendOtp()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.llAfterOtpSend.visibility = View.VISIBLE
                            viewDataBinding!!.btnSend.isEnabled = false
                            if(type.equals("phone", true)) {
                                viewDataBinding!!.tvInfo.text = "A verification code has been sent to this phone number"
                                startTimer()
                            }
                            else
                                viewDataBinding!!.tvInfo.text = "A verification code has been sent to this email"
                        }
                }
                else -> {
                    if (activity != null)
                        requireActivity().runOnUiThread { progressDialog.dismiss() }
                    showToast(it.message, requireActivity())
                    if (it.message != null) {
                        if (!CommonFunctions.isConnected(requireActivity())) {
                            val i: Intent = Intent(requireActivity(),
                                    NoInternetActivity::class.java)
                            startActivityForResult(i, Constants.CODE_NO_INTERNET)
                        }
                    }
                }
            }
        })

        verifyViewModel.lvVerifyOtp.observe(this, {
            when (it.status) {
                // No progress dialog is shown while the code is being checked.
                Status.LOADING -> {
                }
                Status.SUCCESS -> {
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etType)
                    // The type is joined with no space, so a phone check shows "phoneVerified!!".
                    showToast("$type"+"Verified!!", requireActivity())
                    if(fromAuth) {
                        try {
                            // Navigation errors are swallowed, so if the action is not available
                            // from the current destination, the screen stays put.
                            findNavController().navigate(PhoneOrEmailVerificationDirections.actionVerifyToHome())
                        } catch (e: Exception) {
                        }
                    } else {
                        val bundle = Bundle()
                        bundle.putBoolean("verified", true)
                        // The result goes to the activity's fragment manager under
                        // "phone_email_verify", so a listener registered there sees verified=true
                        // before onBackPressed pops this screen.
                        requireActivity().supportFragmentManager.setFragmentResult("phone_email_verify", bundle)
                        requireActivity().onBackPressed()
                    }
                }
                else -> {
                    showToast(it.message, requireActivity())
                    if (!CommonFunctions.isConnected(requireActivity())) {
                        val i: Intent = Intent(requireActivity(),
                                NoInternetActivity::class.java)
                        startActivityForResult(i, Constants.CODE_NO_INTERNET)
                    }
                }
            }
        })
    }

    private fun startTimer() {
        // Runs for 30000 ms and ticks every 1000 ms; the timer is never cancelled, so each call
        // starts another one.
        object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 29400 ms left gives 29 seconds, which is 0 minutes and 29 seconds
                // and displays as "00:29".
                val seconds = (millisUntilFinished / 1000).toInt()
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60
                viewDataBinding!!.tvTimer.text = "${java.lang.String.format("%02d", minutes)}:${java.lang.String.format("%02d", remainingSeconds)}"
            }
            /**
             * Re-enables btnSend so the user can request another code.
             */
            override fun onFinish() {
                viewDataBinding!!.btnSend.isEnabled = true
                viewDataBinding!!.tvTimer.text = "00:00"
            }
        }.start()
    }

    /**
     * Goes home whatever fromAuth is, and swallows navigation errors as the verify path does.
     */
    override fun skipClick() {
        try {
            findNavController().navigate(PhoneOrEmailVerificationDirections.actionVerifyToHome())
        } catch (ex: Exception) {
        }
    }

    override fun btnVerifyClick() {
        if(isValid()) {
            // type!! throws if type is null; for phone, the number must be unchanged since the
            // code was sent.
            if(!type!!.equals("email", true)) {
                if (!viewDataBinding!!.etType.text.toString().equals(customerPhone, true)) {
                    showToast("It seems you have changed mobile number after otp sent, Please send otp again to verify.", requireActivity())
                    // Turning btnSend back on lets the edited number go through btnSendOtpClick
                    // and the profile update.
                    viewDataBinding!!.btnSend.isEnabled = true
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etType)
                    return
                }
            }
            verifyOtp()
        }
    }

    private fun verifyOtp() {
        val cusId = customerId.toString()
        // A null type becomes the string "null" here.
        val ty = type.toString()
        val enteredOtp = viewDataBinding!!.etOtp.text.toString()
        verifyViewModel.executeVerifyOtp(cusId, ty, enteredOtp)
    }

    private fun isValid(): Boolean {
        // Old errors are cleared first, so only the current failure is marked.
        viewDataBinding!!.etType.error = null
        viewDataBinding!!.etOtp.error = null
        // The number is checked before the code, and the message asks for a phone number even in
        // email mode.
        if(Validators.isNullOrEmpty(viewDataBinding!!.etType.text.toString())) {
            viewDataBinding!!.etType.error = "Please enter phone number"
            viewDataBinding!!.etType.requestFocus()
            return false
        } else if(Validators.isNullOrEmpty(viewDataBinding!!.etOtp.text.toString())) {
            viewDataBinding!!.etOtp.error = "Please enter verification code"
            viewDataBinding!!.etOtp.requestFocus()
            return false
        }
        return true
    }

    override fun tvResendClick() {
        sendOtp()
    }

    override fun btnSendOtpClick() {
        // Only an edited phone number goes through the profile update; email, or an unchanged
        // number, sends a code straight away.
        if(type.equals("phone", true)) {
            if(!viewDataBinding!!.etType.text.toString().equals(customerPhone, true)) {
                updateProfile()
                return
            }
        }
        sendOtp()
    }

    private fun updateProfile() {
        val cusId = customerId.toString()
        // These !! throw if the names were not passed in the arguments or stored preferences.
        val fname = first_name!!
        val lname = last_name!!
        val uname = username!!
        // The field's current text is what executeUpdateProfile receives in this position.
        val email = viewDataBinding!!.etType.text.toString()
        val isSubscribed = ""+0

        verifyViewModel.executeUpdateProfile( cusId, fname, lname, uname, email, isSubscribed)
    }

    private fun verifyPhone() {

    }
}
