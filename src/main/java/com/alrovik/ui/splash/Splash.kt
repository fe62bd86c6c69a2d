/*
 * Runs the splash screen's startup sequence: it tints the loading animation, reads a remote
 * maintenance flag, then chains requests through the view model, with each observer starting the
 * next step. Restaurant details lead to the welcome screen or the gallery request. The gallery
 * result picks between the update screen and site settings. Site settings start the referral and
 * reward requests and the navigation check, which may refresh the user profile before choosing
 * login, postcode, profile edit or home. Results are written to the injected preferences, which
 * later steps read back, so a failed request can fall back to a stored copy.
 */
package com.alrovik.ui.splash

import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.LottieValueCallback
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.ButtonStates
import com.alrovik.data.model.Referral
import com.alrovik.data.model.RestaurantGallery
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentSplashBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.nointernet.NoInternetActivity
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(BaseFragment::class)
class Splash : Hilt_Splash<FragmentSplashBinding, SplashViewModel?>(), SplashNavigator {

    /**
     * Scoped to this fragment by the viewModels delegate; every request below goes through it, and
     * its LiveData fields carry the results back to the observers in setupObserver.
     */
    private val splashViewModel: SplashViewModel by viewModels()

    /**
     * Shared store for every result of the chain; the navigation checks decide only from what is
     * saved here, not from the responses directly.
     */
    @Inject
    override lateinit var myPreferences: MyPreferences

    /**
     * Collects the gallery entries from the latest gallery response; it is cleared at the start of
     * each successful response so repeated emissions do not pile up entries.
     */
    var restaurantGallery: ArrayList<RestaurantGallery> = ArrayList()

    /**
     * The animation tint is set before the config read, so the loader already has the restaurant
     * colour when a later LOADING state shows it.
     */
    override fun setupUI() {
        setUpLottiAnimation()

        readFirebaseConfig()
    }

    private fun readFirebaseConfig() {

        // A zero minimum fetch interval means cached values never count as fresh, so every launch
        // asks the server for the current flags.
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 0
        }

        // The settings call is not awaited; the fetch below passes its own zero interval, so it
        // does not depend on these settings being applied first.
        remoteConfig.setConfigSettingsAsync(configSettings)

        // Values are activated only after a successful fetch, and the listener is tied to the
        // activity so it is dropped if the activity stops first.
        remoteConfig.fetch(0).onSuccessTask { remoteConfig.activate() }
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    Log.e("is_in_maintenance", remoteConfig.getBoolean("is_in_maintenance").toString())
                    Log.e("app_verion_individual", remoteConfig.getDouble("app_verion_individual").toString())
                    // A true maintenance flag opens the maintenance screen and ends the chain
                    // here; a false flag, or a failed fetch or activation, goes on to load
                    // restaurant details.
                    if (remoteConfig.getBoolean("is_in_maintenance")) {
                        if (remoteConfig.getBoolean("is_in_maintenance")) {
                            findNavController().navigate(SplashDirections.actionSplashToMaintenance())
                        } else {
                            getRestaurantsDetails()
                        }
                    } else {
                        getRestaurantsDetails()
                    }

                } else {
                    getRestaurantsDetails()
                }
            }
    }

    override fun setupObserver() {
        // Registered with the fragment as lifecycle owner, so results reach these observers only
        // while the fragment is active.
        splashViewModel!!.lvGetGalleryVideo.observe(this) { resource: Resource<BusinessGallery?> ->
            viewDataBinding!!.loadingAnim.visibility = GONE
            when (resource.status) {
                Status.LOADING -> {
                    viewDataBinding!!.loadingAnim.visibility = VISIBLE
                }
                Status.SUCCESS -> {
                    viewDataBinding!!.loadingAnim.visibility = GONE

                    restaurantGallery.clear()

                    var buttonState = ButtonStates()
                    // Visibility flags are stored as the strings "Show" or "Hide", e.g.
                    // gallery_image_visible false gives gallery = "Hide".
                    buttonState.gallery = if (resource.data!!.gallery_image_visible) "Show" else "Hide"
                    buttonState.video = if (resource.data!!.gallery_video_visible) "Show" else "Hide"
                    myPreferences.saveButtonStates(buttonState)
                    // An update is required when the server version exceeds 2.4: a value of 2.5
                    // opens the update screen, while 2.4 or lower goes on to site settings.
                    val isUpdateRequired = resource.data.let { it!!.android_restaurant_app_version } > "2.4".toFloat()
                    if (resource.data.let { it!!.gallery_image_visible }) {
                        if (resource.data.let { it!!.images } != null) {
                            resource.data.let { it!!.images }!!.forEach { imgSrc ->
                                if (imgSrc.image_url != null) {
                                    // Images are added with false and videos with true as the
                                    // first argument; entries with a null url or link are skipped.
                                    restaurantGallery.add(RestaurantGallery(false, imgSrc.image_url))
                                    // The whole list is saved after each addition, so the stored
                                    // gallery ends with all images followed by all videos.
                                    myPreferences.saveGallery(restaurantGallery)
                                }
                            }
                        }
                    }

                    if (resource.data.let { it!!.gallery_video_visible }) {
                        if (resource.data.let { it!!.videos } != null) {
                            resource.data.let { it!!.videos }!!.forEach { imgSrc ->
                                if (imgSrc.link != null) {
                                    restaurantGallery.add(RestaurantGallery(true, imgSrc.link))
                                    myPreferences.saveGallery(restaurantGallery)
                                }
                            }
                        }
                    }


                    // The update screen replaces the rest of the chain; site settings, and so all
                    // later navigation, are requested only when no update is required.
                    if (!isUpdateRequired) {
                        fetchSiteSettings()
                    } else {
                        showUpdateVersion()
                    }
                }
                Status.ERROR -> {
                    resource.message.showToast(requireActivity())
                    // The no-internet screen opens only when offline, but site settings are
                    // requested either way, so the chain still goes on when the gallery call fails
                    // while online.
                    if (!CommonFunctions.isConnected(requireActivity())) startActivityForResult(Intent(requireActivity(), NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
                    fetchSiteSettings()
                }
            }
        }

        splashViewModel!!.lvGetSiteSetting.observe(this) { resource: Resource<SiteSettings?> ->
            viewDataBinding!!.loadingAnim.visibility = GONE
            when (resource.status) {
                Status.LOADING -> {
                    viewDataBinding!!.loadingAnim.visibility = VISIBLE
                }
                Status.SUCCESS -> {
                    // Referral and reward requests are fired here without waiting for them;
                    // handleNavigation runs straight away and does not depend on their results.
                    myPreferences.saveSiteSettings(resource.data)
                    fetchReferrals()
                    fetchRewards()
                    handleNavigation()
                }
                Status.ERROR -> {
                    Log.e("Referrals Errors:::", resource.message.toString())
                    if (!CommonFunctions.isConnected(requireActivity())) startActivityForResult(Intent(requireActivity(), NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
                    // With site settings stored by an earlier run, navigation goes on from that copy.
                    else if (myPreferences.siteSettings != null) handleNavigation()
                }
            }
        }

        splashViewModel!!.lvGetReferral.observe(this) { resource: Resource<Referral?> ->
            viewDataBinding!!.loadingAnim.visibility = GONE
            when (resource.status) {
                Status.LOADING -> {
                    viewDataBinding!!.loadingAnim.visibility = VISIBLE
                }
                Status.SUCCESS -> {
                    // Only stores the referral; this result takes no part in navigation.
                    myPreferences.saveReferral(resource.data)
                    Log.e("Referral Responcee:::::", Gson().toJson(myPreferences.getReferral()))

                }
                else -> {
                    // Errors without a message are ignored, and one with a message only opens the
                    // no-internet screen when the device is offline.
                    resource.message?.let { message ->
                        Log.e("Referral Error:::::", message)
                        if (!CommonFunctions.isConnected(requireActivity())) startActivityForResult(Intent(requireActivity(), NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
                    }
                }
            }
        }

        splashViewModel!!.lvGetRewards.observe(this) { resource: Resource<Rewards?> ->
            viewDataBinding!!.loadingAnim.visibility = GONE
            when (resource.status) {
                Status.LOADING -> {
                    viewDataBinding!!.loadingAnim.visibility = VISIBLE
                }
                Status.SUCCESS -> {
                    // Stores the reward points; like referrals, this result does not affect
                    // navigation.
                    myPreferences.saveRewardPoint(resource.data)
                    Log.e("Rewards Responcee:::::", Gson().toJson(resource.data))

                }
                else -> {
                    // Same handling as referral errors: nothing happens unless there is a message
                    // and the device is offline.
                    resource.message?.let { message ->
                        Log.e("Referral Error:::::", message)

                        if (!CommonFunctions.isConnected(requireActivity())) startActivityForResult(Intent(requireActivity(), NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
                    }

                }
            }
        }

        splashViewModel!!.lvGetUserDetails.observe(this) { resource: Resource<UserDetails?> ->
            viewDataBinding!!.loadingAnim.visibility = GONE
            when (resource.status) {
                Status.LOADING -> {
                    viewDataBinding!!.loadingAnim.visibility = VISIBLE
                }
                Status.SUCCESS -> {
                    // The refreshed user replaces the stored one before the checks, so the name
                    // checks use the server's current details.
                    myPreferences.saveLoggedInUserDetails(resource.data)
                    checkPostCodeAndOpenMainActivity()
                }
                else -> {
                    // Without a connection the no-internet screen opens; otherwise navigation goes on
                    // with the stored user.
                    if (resource.message != null && !CommonFunctions.isConnected(requireActivity())) startActivityForResult(Intent(requireActivity(), NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
                    else checkPostCodeAndOpenMainActivity()
                }
            }
        }
        splashViewModel!!.lvGetRestaurantsDetails.observe(this) { resource: Resource<BusinessRestaurant?> ->
            viewDataBinding!!.loadingAnim.visibility = GONE
            when (resource.status) {
                Status.LOADING -> viewDataBinding!!.loadingAnim.visibility = VISIBLE
                Status.SUCCESS -> {
                    // A success with null data does nothing, leaving the splash screen waiting.
                    resource.data?.let {
                        myPreferences.saveCurrentRestaurant(it)


                        // A first launch shows the welcome screen and stops here; otherwise the
                        // gallery request continues the chain.
                        if (!myPreferences.isWelcomed) {
                            try {
                                findNavController().navigate(SplashDirections.actionSplashToWelcome())
                            } catch (ex: Exception) {
                            }
                        } else {
                            authenticateRestaurant()
                        }
                    }
                }
                else -> {
                    // A restaurant saved earlier lets navigation go on from that copy; with none
                    // stored, only the offline case opens the no-internet screen.
                    resource.message.showToast(requireActivity())

                    if (myPreferences.currentRestaurantDetail != null) {
                        handleNavigation()
                    } else {
                        if (!CommonFunctions.isConnected(requireActivity())) startActivityForResult(Intent(requireActivity(), NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
                    }
                }
            }
        }
    }

    /**
     * Navigation errors are swallowed, e.g. when the controller's current destination has no
     * action to the update screen.
     */
    private fun showUpdateVersion() {
        try {
            findNavController().navigate(SplashDirections.actionSplashToUpdateApp())
        } catch (ex: Exception) {
        }
    }

    /**
     * With no stored user the checks run at once; otherwise the profile is fetched first and its
     * observer runs the same checks with the updated user.
     */
    private fun handleNavigation() {
        if (myPreferences.loggedInUserDetails == null) {
            checkPostCodeAndOpenMainActivity()
        } else {
            fetchProfile()
        }
    }

    private fun fetchProfile() {
        splashViewModel!!.executeGetUser()
    }

    private fun checkPostCodeAndOpenMainActivity() {
        try {

            // Without a stored restaurant, the details are requested again, and that observer's
            // success path returns here through the gallery and site settings steps.
            if (myPreferences!!.currentRestaurantDetail != null) {
                // A missing user always goes to login, even when login was skipped, because this
                // return comes before the skip check below.
                if (myPreferences!!.loggedInUserDetails == null) {
                    navigateToLogin()
                    return
                }
                // The postcode screen is shown only when the postcode step was not skipped, the
                // restaurant delivers ("yes" in any case, e.g. "YES") and no postcode is stored.
                if (!myPreferences.isPostcodeSkipped) {
                    if (myPreferences.currentRestaurantDetail!!.restaurant_delivery.equals("yes", ignoreCase = true)) {
                        if (myPreferences.currentPostcode == null) {
                            navigateToPostcode()
                            return
                        }
                    }
                }
                if (myPreferences.isLoginSkipped || (myPreferences!!.loggedInUserDetails != null)) {
                    if (myPreferences!!.loggedInUserDetails != null) {
                        // A logged in user must have a first and last name before going on
                        if (Validators.isNullOrEmpty(myPreferences!!.loggedInUserDetails!!.first_name)) {
                            findNavController().navigate(SplashDirections.actionSplashToProfileEdit(true))
                            return
                        } else if (Validators.isNullOrEmpty(myPreferences!!.loggedInUserDetails!!.last_name)) {
                            findNavController().navigate(SplashDirections.actionSplashToProfileEdit(true))
                            return
                        }
                    }
                    // Reached only with a restaurant, a user with both names, and a postcode or no
                    // need for one.
                    findNavController().navigate(SplashDirections.actionSplashToHome())

                }
            } else {
                fetchRestaurant()
            }
        } catch (ex: Exception) {
            // Any navigation error here is printed and the splash screen stays open.
            ex.printStackTrace()
        }
    }


    private fun navigateToPostcode() {
        try {
            findNavController().navigate(SplashDirections.actionSplashToPostcode())
        } catch (ex: Exception) {
        }
    }

    private fun navigateToLogin() {
        try {
            findNavController().navigate(SplashDirections.actionSplashToLogin())
        } catch (ex: Exception) {
        }
    }


    private fun fetchRestaurant() {

        // Sends the same request as getRestaurantsDetails, so results from either call reach the
        // same observer.
        splashViewModel!!.executeGetRestaurantsDetails(Application.RESTAURANT_ID.toNonNullString())
    }

    private fun fetchReferrals() {
        splashViewModel!!.executeGetReferrals()
    }

    private fun fetchRewards() {
        splashViewModel!!.executeGetRewards()
    }


    private fun fetchSiteSettings() {
        splashViewModel!!.executeGetSiteSettings()
    }

    /**
     * Starts the gallery request for the configured restaurant id; its observer stores gallery and
     * button states and runs the version check.
     */
    private fun authenticateRestaurant() {
        splashViewModel!!.executeGetGalleryVideo(Application.RESTAURANT_ID.toNonNullString())
    }


    override fun getBindingVariable(): Int
        = 45
    override fun getLayoutId(): Int
        = R.layout.fragment_splash

    /**
     * Sets this fragment as the view model's navigator each time it is requested, before handing
     * the view model over.
     */
    override fun getViewModel(): SplashViewModel?
        {
            splashViewModel!!.navigator = this
            return splashViewModel
        }


    private fun getRestaurantsDetails() {
        splashViewModel!!.executeGetRestaurantsDetails(Application.RESTAURANT_ID.toNonNullString())
    }

    /**
     * The "**" key path matches every layer of the animation, so the SRC_ATOP filter tints all of
     * it with the restaurant colour; getValue builds a new filter on each call.
     */
    private fun setUpLottiAnimation() {
        viewDataBinding!!.loadingAnim.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER, object : LottieValueCallback<ColorFilter?>() {
            override fun getValue(frameInfo: LottieFrameInfo<ColorFilter?>): ColorFilter {
                return PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.restaurant_primary
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
        })
    }
}
