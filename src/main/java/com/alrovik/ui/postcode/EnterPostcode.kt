/*
 * Runs a screen where the user gives a postcode, either typed or taken from the device's location,
 * and routes onward based on the lookup result. On setup it fills a three-page intro pager,
 * attaches text and key listeners to the postcode field, and asks the view model for the gallery
 * and the site settings. Observers on the view model's live data save those results into
 * preferences. Every input path (Enter key, search icon, confirm button, location) strips
 * whitespace before calling executeSearchPostcode. The postcode observer then shows or dismisses
 * the progress dialog and either navigates home or shows an invalid-postcode dialog.
 */
package com.alrovik.ui.postcode

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.common.MyLocation
import com.alrovik.data.adapter.EnterPostCodeViewPagerAdapter
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.PostcodeViewPager
import com.alrovik.data.model.RestaurantGallery
import com.alrovik.data.model.SiteSettings
import com.alrovik.databinding.FragmentEnterPostcodeBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Fragment that implements PostcodeNavigator, so the view model's navigator callbacks (skip,
 * confirm, search, current location) land in the overridden methods below.
 */
@AndroidEntryPoint(BaseFragment::class)
class EnterPostcode : Hilt_EnterPostcode<FragmentEnterPostcodeBinding, PostcodeViewModel>(),
    PostcodeNavigator {

    /**
     * Shared store written by the observers (site settings, gallery, current postcode) and read by
     * checkPostCodeAndOpenMainActivity to pick a destination.
     */
    @Inject
    override lateinit var myPreferences: MyPreferences
    private var viewPagerAdapter: EnterPostCodeViewPagerAdapter? = null
    /**
     * Pages for the intro pager; each setUpData call appends three entries and hands the list to a
     * new adapter.
     */
    private val postcodearraylist = ArrayList<PostcodeViewPager>()
    private val postcodeViewModel: PostcodeViewModel by viewModels()
    /**
     * Collects image entries first, then video entries, from the gallery response; the whole list
     * is saved to preferences after each successful response.
     */
    var restaurantGallery: ArrayList<RestaurantGallery> = ArrayList()

    override fun getBindingVariable(): Int {
        return 30
    }

    override fun getLayoutId(): Int {
        return com.alrovik.R.layout.fragment_enter_postcode
    }

    /**
     * Registers this fragment as the navigator each time the view model is requested, so its
     * callbacks always reach the current fragment.
     */
    override fun getViewModel(): PostcodeViewModel {
        postcodeViewModel.setNavigator(this)
        return postcodeViewModel
    }

    /**
     * setUpData uses viewDataBinding with !!, so the binding must already exist here; the requests
     * from fetchGallary report back through the observers set up in setupObserver.
     */
    override fun setupUI() {
        setUpData()
        setListeners()
        fetchGallary()
    }

    private fun fetchGallary()
    {
        postcodeViewModel.executeGetGalleryVideo(Application.RESTAURANT_ID.toNonNullString())
        postcodeViewModel.executeGetSiteSettings()
    }

    private fun setListeners() {
        // Recomputes isValid on every edit so the confirm button is enabled only for valid input;
        // for example "A B" strips to "AB" (2 chars) and stays disabled, while "AB1 2" strips to
        // "AB12" and enables it.
        viewDataBinding?.etPostcode?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
                viewDataBinding?.btnConfirm?.isEnabled = isValid
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        // Events other than ACTION_DOWN return true and are consumed, so each key acts once on its
        // down press; every down branch returns false, so the field still handles the key itself.
        viewDataBinding?.etPostcode?.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) true else when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {

                    requireActivity().onBackPressed()
                    false
                }
                // Enter applies the same checks as ivSearch: empty after stripping gives one
                // toast, fewer than 3 characters gives another, otherwise the stripped text is
                // searched.
                KeyEvent.KEYCODE_ENTER -> if (Validators.isNullOrEmpty(viewDataBinding?.etPostcode?.text.toString()
                        .replace(Regex("\\s+"), "").trim { it <= ' ' })
                ) {
                    showToast("Please enter postcode", requireActivity())
                    false
                } else if (viewDataBinding?.etPostcode?.text.toString()
                        .replace(Regex("\\s+"), "").trim { it <= ' ' }.length < 3
                ) {
                    showToast("Please valid postcode", requireActivity())
                    false
                } else {
                    searchPostcode(viewDataBinding?.etPostcode?.text.toString()
                        .replace(Regex("\\s+"), "").trim { it <= ' ' })
                    false
                }
                else -> false
            }
        }
    }

    override fun setupObserver() {
        // Only a successful response is stored; loading and error states are ignored, so the saved
        // settings stay as they were.
        postcodeViewModel.lvGetSiteSetting.observe(this, { resource: Resource<SiteSettings> ->
            when (resource.status) {
                Status.SUCCESS -> {
                    myPreferences.saveSiteSettings(resource.data)
                }
                else -> {}
            }
        })

        postcodeViewModel.lvGetGalleryVideo.observe(this,
            { resource: Resource<BusinessGallery> ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        val data = resource.data!!
                        // Images are added only when the visible flag is set and the list is
                        // non-null, each marked false with its image_url; the video block below
                        // adds links marked true, in the same way.
                        if (data.gallery_image_visible && data.images!=null) {
                            for (gallery in data.images!!) {
                                restaurantGallery.add(RestaurantGallery(false, gallery.image_url!!))
                            }
                        }
                        if (data.gallery_video_visible && data.videos!=null) {
                            for (gallery in data.videos!!) {
                                restaurantGallery.add(RestaurantGallery(true, gallery.link!!))
                            }
                        }
                        myPreferences.saveGallery(restaurantGallery)
                    }
                    else -> {}
                }
            })

        // Handles the result of searchPostcode, which is the only caller of executeSearchPostcode
        // in this screen.
        postcodeViewModel.lvGetPostcode.observe(this, { resource: Resource<Postcode> ->
            when (resource.status) {
                Status.LOADING -> {
                    // Dialog show and dismiss calls go through runOnUiThread so they run on the
                    // main thread.
                    requireActivity().runOnUiThread {
                        progressDialog.show()
                    }
                }
                Status.SUCCESS -> {
                    viewDataBinding?.let {
                        CommonFunctions.hideKeyboard(requireActivity(), it.etPostcode)
                    }
                    requireActivity().runOnUiThread { progressDialog.dismiss() }
                    myPreferences.saveCurrentPostcode(resource.data)
                    try {
                        // A successful response can still carry an empty post_code; that case is
                        // treated as invalid and shows the dialog instead of navigating home.
                        if (resource.data!!.post_code.toNonNullString() != "") {
                            myPreferences.saveCurrentPostcode(resource.data)
                            findNavController().navigate(
                                EnterPostcodeDirections.actionPostcodeToHome()
                            )} else {
                            showInvalidPostcodeDialog()
                        }
                    } catch (e: Exception) {
                    }
                }
                // On a failed lookup the spinner is dismissed, the keyboard hidden and the invalid
                // dialog shown, all in one UI-thread block.
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPostcode)
                        showInvalidPostcodeDialog()
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * Builds a custom dialog from dialog_postcode_confirmation and fills its title and info text.
     */
    private fun showInvalidPostcodeDialog() {
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        val window = alertDialog.window!!
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_postcode_confirmation, null)
        val tvTitle = dialogLayout.findViewById<TextView>(R.id.tvTitle)

        val tvInfo = dialogLayout.findViewById<TextView>(R.id.tvInfo)
        val tvConfirm = dialogLayout.findViewById<View>(R.id.tvConfirm)

        tvTitle.text = "Invalid Postcode"
        tvInfo.text = "Please enter valid postcode"

        tvConfirm.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.setView(dialogLayout)
        // Not cancelable, so back presses and outside touches do not close it; only tvConfirm
        // dismisses it.
        alertDialog.setCancelable(false)

        alertDialog.show()
    }


    /**
     * Builds the three intro pages in a fixed order (menu, order, delivery), then creates the
     * adapter over that list and attaches the dots indicator to the pager.
     */
    private fun setUpData() {
        var info = PostcodeViewPager()

        info = PostcodeViewPager()
        info.image = com.alrovik.R.drawable.info_icon_addmenu
        info.title = "CHOOSE YOUR MENU"
        info.subtitle = "Select your favourite dishes"
        postcodearraylist.add(info)

        info = PostcodeViewPager()
        info.image = com.alrovik.R.drawable.info_icon_placeorder
        info.title = "PLACE ORDER"
        info.subtitle = "Pay by card or cash"
        postcodearraylist.add(info)

        info = PostcodeViewPager()
        info.image = com.alrovik.R.drawable.info_icon_delivery
        info.title = "GET DELIVERED"
        info.subtitle = "And enjoy"
        postcodearraylist.add(info)

        viewPagerAdapter?.notifyDataSetChanged()
        viewPagerAdapter = EnterPostCodeViewPagerAdapter(requireActivity(), postcodearraylist)
        viewDataBinding!!.viewPager.adapter = viewPagerAdapter
        viewDataBinding!!.dotsIndicator.attachToPager(viewDataBinding!!.viewPager)
    }

    /**
     * Single entry point for a lookup; the result arrives asynchronously through lvGetPostcode.
     */
    private fun searchPostcode(postCode: String) {
        postcodeViewModel.executeSearchPostcode(postCode)
    }

    // Postcode ignoring all whitespace must be non-empty and at least 3 characters long
    private val isValid: Boolean
        private get() = !Validators.isNullOrEmpty(viewDataBinding?.etPostcode?.text.toString()
            .replace(Regex("\\s+"), "").trim { it <= ' ' }) && viewDataBinding?.etPostcode?.text.toString()
            .replace(Regex("\\s+"), "").trim { it <= ' ' }.length >= 3

    /**
     * Records that the postcode step was skipped, then picks the next screen the same way as the
     * normal route.
     */
    override fun skipClick() {
        myPreferences.postcodeSkipped(true)
        checkPostCodeAndOpenMainActivity()
    }

    /**
     * Checks only for emptiness here; the 3-character minimum is enforced by the watcher keeping
     * the button disabled until isValid holds.
     */
    override fun btnConfirm() {
        if (Validators.isNullOrEmpty(viewDataBinding!!.etPostcode.text.toString()
                .replace(Regex("\\s+"), "").trim { it <= ' ' })
        ) {
            showToast("Please enter postcode", requireActivity())
        } else {
            searchPostcode(viewDataBinding!!.etPostcode.text.toString()
                .replace(Regex("\\s+"), "").trim { it <= ' ' })
        }
    }

    /**
     * Only starts locating when permission is already granted; otherwise the flow continues in
     * onRequestPermissionsResult once the user answers.
     */
    override fun ivCurrentLocationClick() {
        try {
            if (checkLocationPermission()) {
                startLocationService()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun ivSearch() {
        if (Validators.isNullOrEmpty(viewDataBinding!!.etPostcode.text.toString()
                .replace(Regex("\\s+"), "").trim { it <= ' ' })
        ) {
            showToast("Please enter postcode", requireActivity())
        } else if (viewDataBinding!!.etPostcode.text.toString()
                .replace(Regex("\\s+"), "").trim { it <= ' ' }.length < 3
        ) {
            showToast("Please valid postcode", requireActivity())
        } else {
            searchPostcode(viewDataBinding!!.etPostcode.text.toString()
                .replace(Regex("\\s+"), "").trim { it <= ' ' })
        }
    }

    /**
     * Routes to splash when no restaurant detail is stored. Otherwise it goes to login only when
     * isLoginSkipped is exactly false and no user is logged in. Every other case, including
     * isLoginSkipped being null, goes to home.
     */
    private fun checkPostCodeAndOpenMainActivity() {
        requireActivity().runOnUiThread {
            try {
                if (myPreferences.currentRestaurantDetail == null) {
                    findNavController().navigate(
                        EnterPostcodeDirections.actionPostcodeToSplash()
                    )
                } else {
                    if (myPreferences.isLoginSkipped == false && myPreferences.loggedInUserDetails == null) {
                        findNavController().navigate(
                            EnterPostcodeDirections.actionPostcodeToLogin()
                        )
                    } else {
                        findNavController().navigate(
                            EnterPostcodeDirections.actionPostcodeToHome()
                        )
                    }
                }
            } catch (e: Exception) {
            }
        }

    }

    /**
     * Returns true only when fine location is already granted. If not, it starts a request and
     * returns false. When the system advises a rationale, the request waits for the user to tap
     * ALLOW; tapping DENY just closes the dialog.
     */
    private fun checkLocationPermission(): Boolean {
        return if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {

                android.app.AlertDialog.Builder(requireActivity())
                    .setTitle("Location permission required")
                    .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                    .setPositiveButton(
                        "ALLOW"
                    ) { dialog, which ->
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            Constants.PERMISSION_CODE_LOCATION
                        )
                    }
                    .setNegativeButton(
                        "DENY"
                    ) { dialog, which -> dialog.dismiss() }
                    .create().show()

            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    Constants.PERMISSION_CODE_LOCATION
                )
            }
            false
        } else {
            true
        }
    }

    /**
     * Shows the spinner, asks MyLocation for a fix, and on the callback reverse-geocodes the
     * coordinates to read a postal code.
     */
    private fun startLocationService() {
        val myLocation = MyLocation()
        requireActivity().runOnUiThread { progressDialog.show() }
        try {
            myLocation.getLocation(requireActivity(), object : MyLocation.LocationResult() {
                override fun gotLocation(location: Location?) {
                    // The spinner is dismissed as soon as the callback fires; a null location,
                    // null address or empty postal code ends the flow silently.
                    requireActivity().runOnUiThread { progressDialog.dismiss() }
                    if (location != null) {
                        val address = CommonFunctions.getAddressByLocation(
                            requireActivity(),
                            location.latitude, location.longitude
                        )
                        if (address != null) {

                            val postCode = address.postalCode
                            if (!Validators.isNullOrEmpty(postCode)) {
                                // Fills the field with the geocoded postcode, refreshes the button
                                // state from isValid, then performClick submits it as if the user
                                // had tapped confirm.
                                viewDataBinding?.etPostcode!!.setText(postCode)
                                viewDataBinding?.btnConfirm!!.isEnabled = isValid
                                viewDataBinding?.btnConfirm!!.performClick()
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // If getLocation throws, the spinner is closed here, because no callback will dismiss
            // it.
            requireActivity().runOnUiThread { progressDialog.dismiss() }
        }
    }

    /**
     * Handles only the location request code. A grant re-checks the permission and then starts
     * locating. A denial either offers the app settings screen or shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == Constants.PERMISSION_CODE_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    startLocationService()
                } else {
                    showToast("Permission denied.", requireActivity())
                }
            } else {
                // After a denial, a false rationale result means the system will not prompt again,
                // so the only way to enable location is through the app's settings page.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    android.app.AlertDialog.Builder(requireActivity())
                        .setTitle("Location permission required")
                        .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                        .setPositiveButton(
                            "ALLOW"
                        ) { dialog, which ->
                            val intent = Intent()
                            // Opens the system details screen for this app's package, where the
                            // user can grant the permission manually.
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts(
                                "package",
                                requireActivity().packageName, null
                            )
                            intent.data = uri
                            startActivity(intent)
                        }
                        .setNegativeButton(
                            "DENY"
                        ) { dialog, which -> dialog.dismiss() }
                        .create().show()
                } else {
                    showToast("Permission denied.", requireActivity())
                }
            }
        }
    }
}
