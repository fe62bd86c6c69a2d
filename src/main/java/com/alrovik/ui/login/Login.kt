/*
 * Runs the login screen. It checks the email and password fields, or starts Google sign-in, and
 * passes the credentials to the view model, whose LiveData results drive the rest of the flow. A
 * successful email or social sign-in saves the user in preferences and starts a profile fetch. The
 * profile result decides whether to open profile editing or phone verification, or to fetch the
 * server cart. Cart items for this restaurant are copied into the local cart database, and the
 * user then goes to the postcode screen or home, depending on whether a postcode is stored.
 */
package com.alrovik.ui.login

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.local.data_source.Status
import com.alrovik.databinding.FragmentLoginBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.noInternet
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.FetchCartItems

/**
 * The annotation's argument names BaseFragment as the superclass behind Hilt_Login, and
 * LoginNavigator supplies the click callbacks that the view model forwards to this screen.
 */
@AndroidEntryPoint(BaseFragment::class)
class Login : Hilt_Login<FragmentLoginBinding, LoginViewModel>(), LoginNavigator {

    /**
     * The viewModels() delegate gives an instance scoped to this fragment, and getViewModel
     * attaches this fragment to it as navigator.
     */
    private val loginViewModel: LoginViewModel by viewModels()
    /**
     * Null until initGoogleSignIn runs from setupUI; onGoogleButtonClicked dereferences it with
     * !!, so the Google button must not be usable before setupUI.
     */
    var mGoogleSignInClient: GoogleSignInClient? = null
    var fbPermissions: List<String> = listOf("email", "public_profile")

    override fun getBindingVariable(): Int {
        return 24
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    /**
     * Registers this fragment as the view model's navigator each time before handing it back, so
     * callbacks such as onSignInClicked reach this screen.
     */
    override fun getViewModel(): LoginViewModel {
        loginViewModel.setNavigator(this)
        return loginViewModel
    }

    /**
     * The Google client is built first; the Google button is then shown only when the stored
     * restaurant detail has google_login equal to "y", ignoring case, and it is hidden when no
     * restaurant detail is stored.
     */
    override fun setupUI() {
        initGoogleSignIn()
        setListerners()

        //  this will hide google button if restaurant has disabled google login option
        myPreferences.currentRestaurantDetail?.let {
            if (it.google_login.equals("y", true)){
                viewDataBinding.gplusButton.visibility = View.VISIBLE
                initGoogleSignIn()
            }
            else{
                viewDataBinding.gplusButton.visibility = View.GONE
            }
        } ?: run {
            viewDataBinding.gplusButton.visibility = View.GONE
        }

        //  if the google button is not present then "Or" text will not displayed
        if(viewDataBinding.gplusButton.visibility == View.GONE)
            viewDataBinding.tvOr.visibility = View.INVISIBLE
        else
            viewDataBinding.tvOr.visibility = View.VISIBLE
    }

    /**
     * Asks for the email scope on top of default sign-in, because handleSignInResult passes
     * account.email on to the social login.
     */
    private fun initGoogleSignIn() {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
    }

    override fun setupObserver() {
        loginViewModel.lvUserSignIN.observe(this) {
            when (it.status) {
                Status.LOADING -> progressDialog.show()

                Status.SUCCESS -> {
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding.etEmail)
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding.etPassword)
                    progressDialog.dismiss()
                    Log.e("Saved Responcee:::::", Gson().toJson(it.data).toString())
                    // Only an account whose deleted_status is "N", ignoring case, is saved and
                    // continues to the profile fetch; any other value shows the blocked message
                    // and leaves the user on this screen.
                    if (it.data!!.deleted_status.equals("N", true)) {
                        myPreferences.saveLoggedInUserDetails(it.data)
                        fetchProfile()
                    } else {
                        showToast(
                            "Sorry, this account is blocked, Please login with another account",
                            requireActivity()
                        )
                    }
                }

                Status.ERROR -> {
                    progressDialog.dismiss()
                    showToast(it.message, requireActivity())
                }
            }
        }

        // The fetched profile is saved over the details stored at sign-in, and the checks below
        // read it back from preferences.
        loginViewModel.lvUserProfile.observe(this) {
            when (it.status) {
                Status.LOADING -> progressDialog.show()
                Status.SUCCESS -> try {
                    progressDialog.dismiss()
                    myPreferences.saveLoggedInUserDetails(it.data)
                    // The profile counts as incomplete when the first or last name is empty, or
                    // when the phone number, after toNonNullString, equals "" or "0"; in that case
                    // the user is sent to profile editing with true as its argument.
                    if (Validators.isNullOrEmpty(myPreferences.loggedInUserDetails!!.first_name) ||
                        Validators.isNullOrEmpty(myPreferences.loggedInUserDetails!!.last_name) ||
                        (toNonNullString(myPreferences.loggedInUserDetails?.phone_number) == "") ||
                        toNonNullString(myPreferences.loggedInUserDetails?.phone_number) == "0"
                    ) {
                        findNavController().navigate(
                            LoginDirections.actionLoginToProfileEdit(true)
                        )
                    }

                    // With signup_verify set to "1", a user whose phone_verify is "false",
                    // ignoring case, goes to phone verification with id, names, username and
                    // phone; everyone else goes straight to the cart fetch.
                    if (myPreferences.siteSettings?.signup_verify == "1") {
                        //  phone verification enabled.
                        if (myPreferences.loggedInUserDetails?.phone_verify.equals(
                                "false",
                                true
                            )
                        ) {
                            findNavController().navigate(
                                LoginDirections.actionLoginToPhoneEmailVerify(
                                    myPreferences.loggedInUserDetails?.id!!,
                                    myPreferences.loggedInUserDetails?.first_name!!,
                                    myPreferences.loggedInUserDetails?.last_name!!,
                                    myPreferences.loggedInUserDetails?.username!!,
                                    myPreferences.loggedInUserDetails?.phone_number!!, "phone",
                                    true
                                )
                            )
                        } else {
                            fetchCartItems()
                        }
                    } else {
                        fetchCartItems()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                else -> {
                    progressDialog.dismiss()
                    showToast(it.message, requireActivity())
                }
            }
        }

        try {
            // Social sign-in follows the email path but has no deleted_status check, so every
            // successful result is saved and goes to fetchProfile.
            loginViewModel.lvSocialSignin.observe(this) {
                when (it.status) {
                    Status.LOADING -> progressDialog.show()
                    Status.SUCCESS -> try {
                        progressDialog.dismiss()
                        myPreferences.saveLoggedInUserDetails(it.data)
                        fetchProfile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Status.ERROR -> {
                        progressDialog.dismiss()
                        showToast(it.message, requireActivity())
                        // The offline prompt appears in addition to the error toast when no
                        // connection is found.
                        if (!CommonFunctions.isConnected(requireActivity())) {
                            noInternet(requireActivity())
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        loginViewModel.lvGetCartItems.observe(this) { resource ->
            when (resource.status) {
                com.alrovik.data.local.data_source.Status.SUCCESS -> {
                    progressDialog.dismiss()
                    try {
                        // The inserts run on a plain background thread, and
                        // checkPostCodeAndOpenMainActivity below is called right after start()
                        // without waiting for them to finish.
                        Thread(Runnable {
                            val cartList: MutableList<FetchCartItems> = ArrayList()
                            cartList.addAll(resource.data!!)
                            for (items in cartList) {
                                // Only items whose restaurant_id, turned into a string, matches
                                // the restaurant_id string resource are copied; items belonging to
                                // other restaurants are skipped.
                                if (getString(com.alrovik.R.string.restaurant_id) == items.restaurant_id.toString()) {
                                    val item = CartItem()
                                    item.quantity = items.quantity
                                    item.menu_price = items.menu_price
                                    item.menu_id = items.menu_id
                                    item.id = items.id
                                    item.menu_name = items.menu_name
                                    item.menu_size = ""
                                    item.res_id = items.restaurant_id
                                    item.menu_type = ""

                                    item.addon_name = items.subaddons_name
                                    item.addon_price = 0.0f
                                    // The addon price is fixed at 0, so the total is quantity
                                    // times menu price; for example, a quantity of 3 at 4.5 gives
                                    // 13.5.
                                    item.total =
                                        item.quantity * (item.menu_price + item.addon_price)
                                    Application.appDatabase!!.cartDao()!!.insertAll(item)
                                }
                            }
                        }).start()
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                    checkPostCodeAndOpenMainActivity()
                }

                // On error the user still goes on to the postcode screen or home, and the local
                // cart is left as it was.
                com.alrovik.data.local.data_source.Status.ERROR -> {
                    checkPostCodeAndOpenMainActivity()
                    progressDialog.dismiss()
                    if (!CommonFunctions.isConnected(requireActivity())) {
                        noInternet(requireActivity())
                    }
                }

                else -> {}
            }
        }
    }

    private fun fetchCartItems() {
        loginViewModel.executeGetCartItems("1")
    }

    private fun fetchProfile() {
        loginViewModel.executeGetUSerProfile()
    }

    /**
     * Marks the login as skipped in preferences, then takes the same postcode or home route as a
     * finished login.
     */
    override fun onSkipTextClicked() {
        myPreferences.login_skipped(true)
        checkPostCodeAndOpenMainActivity()
    }

    /**
     * A null stored postcode sends the user to the postcode screen first, otherwise straight to
     * home; exceptions from navigate are caught and ignored, so a failed navigation leaves the
     * user on this screen.
     */
    private fun checkPostCodeAndOpenMainActivity() {
        try {
            if (myPreferences.currentPostcode == null) {
                findNavController().navigate(
                    LoginDirections.actionLoginToPostcode()
                )
            } else {
                findNavController().navigate(
                    LoginDirections.actionLoginToHome()
                )
            }
        }catch (e: Exception){

        }
    }

    /**
     * The chosen account comes back through onActivityResult under Constants.CODE_GOOGLE_LOGIN.
     */
    override fun onGoogleButtonClicked() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, Constants.CODE_GOOGLE_LOGIN)
    }

    override fun onFbButtonClicked() {
    }

    override fun onSignInClicked() {
        if (isValid()) {
            performUserLogin()
        }
    }

    /**
     * Sends the raw field text together with the stored FCM token, and the answer arrives through
     * lvUserSignIN.
     */
    private fun performUserLogin() {
        loginViewModel.executeUserSingIn(
            viewDataBinding.etEmail.text.toString(),
            viewDataBinding.etPassword.text.toString(),
            toNonNullString(myPreferences.userFCMToken)
        )
    }

    override fun onSignUpClicked() {
        try {
            findNavController().navigate(
                LoginDirections.actionLoginToSignup()
            )
        }catch (e: Exception){

        }
    }

    override fun onForgotPasswordClick() {
        try {
            findNavController().navigate(
                LoginDirections.loginToVerifyEmailOtpBottomsheet(
                    "email", true
                )
            )
        }catch (e: Exception){

        }
    }

    /**
     * Old errors are cleared first. The checks then run in order: empty email, email format, empty
     * password. The first failure puts an error on that field, focuses it and returns false.
     */
    private fun isValid(): Boolean {
        viewDataBinding.etEmail.error = null
        viewDataBinding.etPassword.error = null

        if (Validators.isNullOrEmpty(viewDataBinding.etEmail.text.toString())) {
            viewDataBinding.etEmail.error = "Please enter email"
            viewDataBinding.etEmail.requestFocus()
            return false
        }
        if (!Validators.isEmail(viewDataBinding.etEmail.text.toString())) {
            viewDataBinding.etEmail.error = "Please enter valid email"
            viewDataBinding.etEmail.requestFocus()
            return false
        }
        if (Validators.isNullOrEmpty(viewDataBinding.etPassword.text.toString())) {
            viewDataBinding.etPassword.error = "Please enter password"
            viewDataBinding.etPassword.requestFocus()
            return false
        }
        return true
    }

    /**
     * A null or unsuccessful task ends without a message. A successful task with an account
     * launches the social login and then signs the Google client out, which clears the cached
     * Google account.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>?) {
        try {
            if (completedTask == null) {
                Log.e("TAG", "Google Sign-In Task is null")
                return
            }

            if (completedTask.isSuccessful) {
                val account = completedTask.getResult(ApiException::class.java)

                if (account != null) {
                    lifecycleScope.launch {
                        performSocialLogin(
                            account.givenName,
                            account.familyName,
                            account.email,
                            account.id
                        )
                        mGoogleSignInClient?.signOut()
                    }
                }
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            showToast("ApiException:" + e.printStackTrace(), requireActivity())
        } catch (e: NullPointerException) {
            e.printStackTrace()
            showToast("NullPointerException:" + e.printStackTrace(), requireActivity())
        }
    }

    /**
     * Name, email and Google id may be null. They are passed on as they are, together with the
     * stored FCM token, and the result comes back through lvSocialSignin.
     */
    private fun performSocialLogin(
        firstname: String?,
        lastname: String?,
        email: String?,
        socialid: String?
    ) {
        try {
            loginViewModel.executeSocialSignIn(
                firstname,
                lastname,
                email,
                toNonNullString(myPreferences.userFCMToken),
                socialid
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // this method is invoked upon activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // When the intent is null, nothing is handled, so handleSignInResult is never called.
        if (intent != null) {
            try {
                // the request of Google sign in is checked
                if (requestCode == Constants.CODE_GOOGLE_LOGIN) {
                    // getSignedInAccountFromIntent turns the returned intent into the Task that
                    // handleSignInResult inspects.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                    handleSignInResult(task)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("TAG", "GOOGLE_ERROR: " + e.printStackTrace())
            }
        }
    }

    private fun setListerners() {

    }
}
