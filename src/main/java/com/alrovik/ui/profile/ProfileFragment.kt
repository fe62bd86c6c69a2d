/*
 * Shows the signed-in user's profile screen: a header with name, completion percentage, wallet
 * amount, points and avatar, plus a menu list that opens other screens based on the tapped item's
 * title. setupUI sends a user with no stored details to login; otherwise it starts a profile fetch
 * and builds the menu adapter. Results come back through the view model's live data in
 * setupObserver. A successful user fetch stores the user, starts the referral fetch and refreshes
 * the header, and the referral result rebuilds the menu. Avatar changes go through a
 * camera-or-picker dialog, and the resulting File is uploaded through the view model, after which
 * the profile is fetched again. While filePicker is true, onResume skips its fetch, and only a
 * successful upload clears that flag.
 */
package com.alrovik.ui.profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.bumptech.glide.Glide
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.common.FileUtil
import com.alrovik.data.adapter.ProfileMenuAdapter
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.ProfileMenu
import com.alrovik.data.model.Referral
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentProfileBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.nointernet.NoInternetActivity
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.saveBitmapToFile
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Hilt fragment built on the generated Hilt_ProfileFragment base, typed with the profile binding
 * and view model; it also acts as the view model's ProfileNavigator, registered in getViewModel.
 */
@AndroidEntryPoint(BaseFragment::class)
class ProfileFragment : Hilt_ProfileFragment<FragmentProfileBinding, ProfileViewModel>(), ProfileNavigator {
    /**
     * Scoped to this fragment through viewModels(), so it lives as long as the fragment instance,
     * not the activity.
     */
    private val profileViewModel: ProfileViewModel by viewModels()
    /**
     * The same list object is handed to the adapter; setUpMenu clears and refills it in place and
     * then notifies the adapter, so this reference must not be replaced by a new list.
     */
    private val profileMenus = ArrayList<ProfileMenu>()
    /**
     * Null until setAdapters runs; setUpMenu dereferences it with !!, so menu rebuilds depend on
     * setAdapters having already run.
     */
    private var adapter: ProfileMenuAdapter? = null
    /**
     * Refreshed from preferences after each successful fetch and null before the first one; the
     * avatar tap listener returns early while it is null.
     */
    private var loggedInUser: UserDetails? = null
    /**
     * Set to true just before the image choice dialog opens and reset to false only in the
     * update-profile SUCCESS branch; onResume skips fetchProfile while it is true.
     */
    private var filePicker = false
    /**
     * Filled only by the PERMISSION_CODE_STORAGE branch of onActivityResult from the
     * SELECTED_PHOTOS extra; its first entry becomes fileUri.
     */
    var files: ArrayList<Uri>? = null
    var fileUri: Uri? = null
    /**
     * Holds the most recent image File handed to updateProfile; every picking path overwrites it.
     */
    var userImageFile: File? = null
    /**
     * List used below API 33; storge_permissions_33 is used from API 33 on. Both currently contain
     * only CAMERA.
     */
    private val storge_permissions = arrayOf<String>(
        Manifest.permission.CAMERA
    )
    var storge_permissions_33 = arrayOf<String>(
        Manifest.permission.CAMERA
    )
    /**
     * Absolute path of the file made by createImageFile; the CODE_CAMERA_PICKER branch of
     * onActivityResult decodes the photo from it.
     */
    var currentPhotoPath: String? = null


    /**
     * TIRAMISU is API 33, so devices on 33 or later get storge_permissions_33 and older ones get
     * storge_permissions.
     */
    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) storge_permissions_33 else storge_permissions
    }


    /**
     * Registers this fragment as the navigator every time the base class asks for the view model,
     * then returns that same instance.
     */
    override fun getViewModel(): ProfileViewModel {
        profileViewModel.setNavigator(this)
        return profileViewModel
    }

    override fun getBindingVariable(): Int {
        return 31
    }

    /**
     * A null stored user means nobody is signed in, so the screen redirects to login instead of
     * loading. Any exception here, including a navigation failure, is only printed.
     */
    override fun setupUI() {
        try {
            if (myPreferences.loggedInUserDetails == null) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToLogin()
                )
            } else {
                // The profile arrives later through the lvGetUserDetails observer, not as a return
                // value.
                fetchProfile()
                setAdapters()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setAdapters() {
        // The adapter reports the tapped item as Any; manageProfileClick casts it back to
        // ProfileMenu.
        adapter = ProfileMenuAdapter(
            profileMenus,
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any) {
                    manageProfileClick(data)
                }
            })

        viewDataBinding!!.rvProfile.setLayoutManager(
            LinearLayoutManager(
                getActivity(),
                RecyclerView.VERTICAL, false
            )
        )
        viewDataBinding!!.rvProfile.setNestedScrollingEnabled(false)
        viewDataBinding!!.rvProfile.adapter = adapter


        // KeyPath("**") matches every layer of the loading animation, so the whole animation is
        // tinted. SRC_ATOP keeps each layer's alpha and replaces its colour with
        // restaurant_primary.
        viewDataBinding!!.lodingView.addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER
        ) {
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.restaurant_primary
                ), PorterDuff.Mode.SRC_ATOP
            )
        }


        viewDataBinding!!.tvScreenTitle.visibility = View.VISIBLE
        viewDataBinding!!.tvScreenTitle.text = "Profile"

        // With no image yet, the tap goes straight to picking one; with an image, the user first
        // chooses between editing and removing it. Until the profile has loaded there is no user
        // to update, so the tap does nothing.
        viewDataBinding!!.llEditProfile.setOnClickListener { v ->
            if (loggedInUser == null) return@setOnClickListener
            if (Validators.isNullOrEmpty(loggedInUser!!.image_url)) {
                // Set before the picker opens so that the onResume which follows the return from
                // the camera or picker does not start a second profile fetch.
                filePicker = true
                pickImage()
            } else {
                showEditRemoveProfile()
            }
        }

        // Opens the same edit screen as the "My Details" menu entry; a navigation failure is only
        // printed.
        viewDataBinding!!.tvCompleteProfile.setOnClickListener { v ->
            try {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToProfileedit()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dispatches on the item title, compared ignoring case, so these strings must match the labels
     * added in setUpMenu. For example, "Dine in History" and "Order History" both open order
     * history, with true and false respectively. A title that matches none does nothing. The cast
     * sits outside the try, so data must be a ProfileMenu.
     */
    private fun manageProfileClick(data: Any?) {
        val menu: ProfileMenu = data as ProfileMenu
        try {
            if (menu.title.equals("my details", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToProfileedit()
                )
            } else if (menu.title.equals("order history", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToOrderhistory(false)
                )
            } else if (menu.title.equals("dine in history", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToOrderhistory(true)
                )
            } else if (menu.title.equals("reservation history", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToReservationHistory()
                )
            } else if (menu.title.equals("address book", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToAddressBook()
                )
            } else if (menu.title.equals("rewards", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToRewards()
                )
            } else if (menu.title.equals("wallet", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToWallet()
                )
            } else if (menu.title.equals("credit", ignoreCase = true)) {
                findNavController().navigate(
                    ProfileFragmentDirections.actionProfileToCredit()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when every permission from requiredPermissions() is already granted.
     * Denied permissions that the system says need a rationale first get an explanation dialog;
     * otherwise the request goes straight out. In both cases the answer arrives in
     * onRequestPermissionsResult, which opens the camera itself.
     */
    private fun checkGallaryPermission(): Boolean {
        var result = false
        val block = ArrayList<String>()
        val requiredPermissions = ArrayList<String>()
        // Worked case: if CAMERA was denied once before, the rationale check is true, it lands in
        // both lists and the dialog shows. If it was never requested, the rationale check is
        // false, it lands only in block and is requested directly.
        for (permission in requiredPermissions()) {
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    permission!!
                ) == PackageManager.PERMISSION_DENIED
            ) {
                block.add(permission)
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        permission
                    )
                ) {
                    requiredPermissions.add(permission)
                }
            }
        }
        if (requiredPermissions.size > 0) {
            val alertDialog: AlertDialog = AlertDialog.Builder(
                getActivity()
            )
                .setTitle("Storage permission required")
                .setMessage("To access your photo we required storage permission, Please allow to continue.")
                .setPositiveButton(
                    "ALLOW"
                ) { dialog, which ->
                    requestPermissions(
                        block.toTypedArray(),
                        Constants.PERMISSION_CODE_STORAGE
                    )
                }
                .setNegativeButton(
                    "DENY"
                ) { dialog, which -> dialog.dismiss() }
                .create()
            alertDialog.show()
        } else if (block.size > 0) {
            requestPermissions(
                block.toTypedArray(),
                Constants.PERMISSION_CODE_STORAGE
            )
        } else {
            // Reached only when block is empty, which means every required permission is already
            // granted.
            result = true
        }
        return result
    }

    /**
     * Written by openCamera before the camera launches and restored in onCreate after recreation;
     * takePictureLauncher reads it, so it must be set before a camera result can arrive.
     */
    private lateinit var cameraUri: Uri

    /** cameraUri is kept in the saved state, so a result that comes after process death finds it. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized guard avoids an access exception when the camera was never opened in
        // this instance.
        if (::cameraUri.isInitialized) outState.putParcelable("cameraUri", cameraUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing is restored on a first start or when no camera URI was saved, and cameraUri then
        // stays uninitialized.
        savedInstanceState?.getParcelable<Uri>("cameraUri")?.let { cameraUri = it }
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires. TakePicture writes
     * the photo into cameraUri and reports only success. The upload is sent only when the File
     * from FileUtil.from exists.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                val file = FileUtil.from(requireActivity(), cameraUri)
                userImageFile = file
                if (userImageFile!!.exists()) {
                    updateProfile(userImageFile!!)
                }
            }
        }

    /**
     * The photo picker returns a null URI when the user backs out, and then only a log line is
     * written.
     */
    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            if (uri != null) {
                val file = FileUtil.from(requireActivity(), uri)
                userImageFile = file
                if (userImageFile!!.exists()) {
                    updateProfile(userImageFile!!)
                }
                Log.d("PhotoPicker", "Selected URI: $uri")
            } else {
                Log.d("PhotoPicker", "No media selected")
            }
        }


    private fun openCamera() {
        // If the MediaStore insert returns null, the method returns without launching, and
        // cameraUri keeps its previous value, if it had one.
        cameraUri = createImageUri() ?: return
        takePictureLauncher.launch(cameraUri)
    }

    /**
     * Inserts a new row into the shared external images collection and returns its content URI for
     * the camera to write into. The display name embeds the current millisecond timestamp, which
     * makes names distinct from one capture to the next.
     */
    private fun createImageUri(): Uri? {
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        return requireActivity().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
    }

    /**
     * The chosen row is matched by its label text, so the strings in options and in the when
     * branches must stay identical.
     */
    private fun pickImage() {
        val options = arrayOf("Take Photo", "Choose from Gallery", "Cancel")

        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        builder.setItems(options) { dialog, which ->
            when {
                options[which] == "Take Photo" -> {
                    // Only the camera needs the permission; the photo picker needs none.
                    if (checkGallaryPermission()) {
                        // When the check returns false, a request or rationale dialog is in
                        // progress, and onRequestPermissionsResult opens the camera once the user
                        // grants access.
                        openCamera()
                    }
                }
                options[which] == "Choose from Gallery" -> {
                    // ImageOnly limits the system picker to images, so videos cannot be chosen.
                    pickMedia.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }
                options[which] == "Cancel" -> {
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    private fun dispatchTakePictureIntent() {  
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {  
            // Create the File where the photo should go
            var photoFile: File? = null  
            try {  
                photoFile = createImageFile()
            } catch (ex: IOException) {  
                // Error occurred while creating the File
            }  
            // Continue only if the File was successfully created
            if (photoFile != null) {  
                val photoURI = FileProvider.getUriForFile(requireActivity(),
                    "com.alrovik.sampleshop.fileprovider",
                    photoFile)  
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, Constants.CODE_CAMERA_PICKER)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {  
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // App-specific external pictures directory; if it is null, createTempFile falls back to
        // the default temporary directory.
        val storageDir: File? = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(  
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */ )
        currentPhotoPath = image.absolutePath
        return image
    }


    /**
     * The dialog rows come from names, so index 0 means edit and index 1 means remove.
     */
    private fun showEditRemoveProfile() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        val names: Array<String?> = arrayOf("Edit profile picture", "Remove profile picture")

        val arrayAdapter =
            ArrayAdapter<String>(requireActivity(), android.R.layout.select_dialog_singlechoice)
        arrayAdapter.add("Remove profile picture")
        arrayAdapter.add("Edit profile picture")
        builder.setItems(
            names
        ) { dialog, which ->
            when (which) {
                0 -> {
                    // Editing reuses the same flow as a first-time pick, including setting
                    // filePicker.
                    filePicker = true
                    pickImage()
                }
                1 -> {
                    removeProfileImage()
                }
            }
        }
        builder.show()
    }

    private fun removeProfileImage() {
        // The id is sent as text; with a null loggedInUser, the safe call turns into the string
        // "null".
        profileViewModel.executeRemoveImage(loggedInUser?.id.toString())
    }

    private fun fetchProfile() {
        profileViewModel.executeGetUser()
    }

    /**
     * Three of the streams go through EventObserver, while lvGetReferral uses a plain observer
     * lambda. All are tied to the fragment's own lifecycle through this.
     */
    override fun setupObserver() {
        profileViewModel.lvGetUserDetails.observe(this, EventObserver { resource: Resource<UserDetails> ->
            when (resource.status) {
                Status.SUCCESS -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    // The fresh user is saved and then read back from preferences, so loggedInUser
                    // always mirrors the stored copy. fetchRewards then chains the referral
                    // request, whose result rebuilds the menu a second time after updateViews.
                    myPreferences.saveLoggedInUserDetails(resource.data)
                    loggedInUser = myPreferences.loggedInUserDetails
                    fetchRewards()
                    updateViews()
                }

                Status.LOADING -> viewDataBinding!!.llLoading.visibility = View.VISIBLE

                Status.ERROR -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    showToast(resource.message, requireActivity())

                    // The no-internet screen opens only when there is an error message and the
                    // device reports no connection; other errors just show the toast.
                    if (resource.message != null) {
                        if (!CommonFunctions.isConnected(
                                requireActivity()
                            )
                        ) {
                            startActivityForResult(
                                Intent(requireActivity(), NoInternetActivity::class.java),
                                Constants.CODE_NO_INTERNET
                            )
                        }
                    }
                }
            }
        })

        profileViewModel.lvUpdateProfile.observe(this, EventObserver { resource: Resource<Any?> ->
            when (resource.status) {
                Status.SUCCESS -> {
                    // The activity check skips the UI work when the fragment is no longer
                    // attached.
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                            viewDataBinding!!.llData.visibility = View.VISIBLE
                        }
                    }
                    filePicker = false
                    showToast("Profile updated successfully", requireActivity())
                    // Refetching picks up the server's new image URL, which updateViews then loads
                    // into the avatar.
                    fetchProfile()
                }

                Status.LOADING -> if (activity != null) {
                    requireActivity().runOnUiThread {
                        // While uploading, the data section is hidden behind the progress dialog;
                        // both end branches show it again.
                        progressDialog.show()
                        viewDataBinding!!.llData.visibility = View.GONE
                    }
                }

                Status.ERROR -> {
                    showToast(resource.message, requireActivity())
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                            viewDataBinding!!.llData.visibility = View.VISIBLE
                        }
                    }
                    if (resource.message != null) {
                        if (!CommonFunctions.isConnected(
                                requireActivity()
                            )
                        ) {
                            startActivityForResult(
                                Intent(requireActivity(), NoInternetActivity::class.java),
                                Constants.CODE_NO_INTERNET
                            )
                        }
                    }
                }
            }
        })

        profileViewModel.lvRemoveProfileImage.observe(this, EventObserver { resource: Resource<Any?> ->
            when (resource.status) {
                Status.SUCCESS -> {
                    showToast("Profile picture removed", requireActivity())
                    // The image URL is cleared locally instead of refetching. loggedInUser is
                    // non-null here because the remove option is reachable only after the avatar
                    // tap has passed its null check.
                    loggedInUser!!.image_url = null
                    myPreferences.saveLoggedInUserDetails(
                        loggedInUser
                    )
                    updateViews()
                }

                Status.LOADING -> {}
                Status.ERROR -> {
                    showToast(resource.message, requireActivity())
                    if (resource.message != null) {
                        if (!CommonFunctions.isConnected(
                                requireActivity()
                            )
                        ) {
                            startActivityForResult(
                                Intent(requireActivity(), NoInternetActivity::class.java),
                                Constants.CODE_NO_INTERNET
                            )
                        }
                    }
                }
            }
        })

        profileViewModel.lvGetReferral.observe(
            this
        ) { resource: Resource<Referral> ->
            when (resource.status) {
                Status.SUCCESS -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    // The stored referral is what setUpMenu reads to decide on the Rewards entry.
                    myPreferences.saveReferral(resource.data)
                    setUpMenu()
                }

                Status.LOADING -> viewDataBinding!!.llLoading.visibility = View.VISIBLE
                Status.ERROR -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    if (resource.message != null) {
                        if (!CommonFunctions.isConnected(
                                requireActivity()
                            )
                        ) {
                            startActivityForResult(
                                Intent(requireActivity(), NoInternetActivity::class.java),
                                Constants.CODE_NO_INTERNET
                            )
                        }
                    }
                    // The menu is still built on error, and the Rewards entry then depends on
                    // whatever referral was stored earlier.
                    setUpMenu()
                }
            }
        }
    }

    private fun fetchRewards() {
        profileViewModel.executeGetReferrals()
    }

    /**
     * Header values come from loggedInUser; when it is null, only the loader is hidden and the
     * menu rebuilt. Worked example: a percentage of 80 shows "Profile is 80% completed" with the
     * complete-profile link visible; exactly 100 hides the link.
     */
    private fun updateViews() {
        if (activity != null) {
            requireActivity().runOnUiThread { viewDataBinding!!.llLoading.visibility = View.GONE }
        }
        if (loggedInUser != null) {
            viewDataBinding!!.pbTime.progress =
                CommonFunctions.getProfilePercentage(loggedInUser!!)
            viewDataBinding!!.tvUserProfilename.text =
                "Hi, " + loggedInUser!!.first_name + " " + loggedInUser!!.last_name
            viewDataBinding!!.tvProfileCompletion.text =
                "Profile is " + CommonFunctions.getProfilePercentage(loggedInUser!!) + "% completed"
            viewDataBinding!!.tvCurrency.text =
                Application.currencySymbol + Application.format(loggedInUser!!.wallet_amount)
            // Concatenating with "" turns the point total into text for the view.
            viewDataBinding!!.tvPoints.text = "" + loggedInUser!!.total_earn_point

            if (CommonFunctions.getProfilePercentage(loggedInUser!!) == 100) {
                viewDataBinding!!.tvCompleteProfile.visibility = View.GONE
            } else {
                viewDataBinding!!.tvCompleteProfile.visibility = View.VISIBLE
            }

            // With an image URL, Glide shows the placeholder while loading and again if loading
            // fails; without one, the placeholder is set directly.
            if (!Validators.isNullOrEmpty(loggedInUser!!.image_url)) {
                if (getActivity() != null) {
                    Glide.with(requireActivity())
                        .load(loggedInUser!!.image_url)
                        .placeholder(R.drawable.user_profile_image_placeholder)
                        .error(R.drawable.user_profile_image_placeholder).into(
                            viewDataBinding!!.ivUserImage
                        )
                }
            } else {
                viewDataBinding!!.ivUserImage.setImageResource(R.drawable.user_profile_image_placeholder)
            }
        }
        // Runs whether or not a user is loaded, so the menu is rebuilt on every header refresh.
        setUpMenu()
    }

    /**
     * Builds the menu from scratch in a fixed order, adding optional rows only when their flags
     * say "yes", compared ignoring case. Example: with dine_in true, restaurant_booktable "no",
     * referral_option "YES", wallet_available "yes", wallet_payment "no" and dinein_wallet_payment
     * "yes", the list is My Details, Order History, Dine in History, Address Book, Rewards,
     * Wallet, Credit. Titles must match those in manageProfileClick.
     */
    private fun setUpMenu() {
        profileMenus.clear()
        profileMenus.add(ProfileMenu("My Details", R.drawable.icon_profile))
        profileMenus.add(ProfileMenu("Order History", R.drawable.icon_order_history))
        if (Application.openedRestaurantDetails != null) {
            if (Application.openedRestaurantDetails!!.dine_in) {
                profileMenus.add(ProfileMenu("Dine in History", R.drawable.icon_dinein_history))
            }
        }
        if (Application.openedRestaurantDetails != null) {
            if (Application.openedRestaurantDetails!!.restaurant_booktable.equals(
                    "yes",
                    ignoreCase = true
                )
            ) {
                profileMenus.add(ProfileMenu("Reservation History", R.drawable.icon_reservation))
            }
        }
        profileMenus.add(ProfileMenu("Address Book", R.drawable.icon_address_book))
        if (myPreferences.referral != null) {
            if (myPreferences.referral!!.referral_option.equals("yes", ignoreCase = true)) {
                profileMenus.add(ProfileMenu("Rewards", R.drawable.icon_rewards))
            }
        }
        profileMenus.add(ProfileMenu("Wallet", R.drawable.icon_wallet))

        // Credit needs an opened restaurant, site settings with wallet_available set to "yes", and
        // either wallet payment flag on the restaurant set to "yes".
        if (Application.openedRestaurantDetails != null) {
            if (myPreferences.siteSettings != null) {
                if (myPreferences.siteSettings!!.wallet_available.equals(
                        "yes",
                        ignoreCase = true
                    )
                ) {
                    if (Application.openedRestaurantDetails!!.wallet_payment.equals(
                            "yes",
                            ignoreCase = true
                        ) || Application.openedRestaurantDetails!!.dinein_wallet_payment.equals(
                            "yes",
                            ignoreCase = true
                        )
                    ) {
                        profileMenus.add(ProfileMenu("Credit", R.drawable.ic_credit))
                    }
                }
            }
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Passes the same file for both file parameters of executeUpdateProfile; the result arrives
     * through lvUpdateProfile.
     */
    private fun updateProfile(userImageFile: File) {
        profileViewModel.executeUpdateProfile(
            loggedInUser?.id.toString(),
            userImageFile,
            userImageFile
        )
    }

    /**
     * onActivityResult() To get param from another Activity or fragment
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each request code is checked in its own if, so at most one branch acts for a given
        // result.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Only the first selected photo is used. Its filesystem path comes from
                    // getPath, and the avatar shows the URI as a preview before the upload starts.
                    val photoPaths: ArrayList<Uri>? =
                        data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                    if (photoPaths != null && photoPaths.size > 0) {
                        files = ArrayList<Uri>()
                        files!!.addAll(photoPaths)
                        fileUri = files!![0]
                        userImageFile = saveBitmapToFile(
                            File(getPath(fileUri)!!)
                        )
                        viewDataBinding!!.ivUserImage.setImageURI(fileUri)
                        if (userImageFile != null) {
                            if (userImageFile!!.exists()) {
                                updateProfile(userImageFile!!)
                            }
                        }
                    }
                }
            }
        }

        if (requestCode == (Constants.CODE_IMAGE_PICKER)) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return
                }
                val imageUri = data.data
                // The !! assumes an OK result always carries a URI, and a missing one throws here.
                userImageFile = FileUtil.from(requireActivity(), imageUri!!)
                if (userImageFile != null) {
                    if (userImageFile!!.exists()) {
                        updateProfile(userImageFile!!)
                    }
                }
            }
        }

        if (requestCode == (Constants.CODE_CAMERA_PICKER)) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // This branch relies on currentPhotoPath from createImageFile; the photo is
                    // decoded, scaled into a file and uploaded, and any failure is only printed.
                    FileUtil.refreshGallery(requireActivity(), currentPhotoPath)
                    val bitmap = BitmapFactory.decodeFile(currentPhotoPath)
                    userImageFile =
                        FileUtil.saveScaledPhotoToFile(getActivity(), bitmap, currentPhotoPath)

                    if (userImageFile != null) {
                        if (userImageFile!!.exists()) {
                            updateProfile(userImageFile!!)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Looks up the DATA column for the URI and returns its value from the first row; a null cursor
     * gives null.
     */
    fun getPath(uri: Uri?): String? {
        val projection: Array<String> = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? =
            requireActivity().getContentResolver().query(uri!!, projection, null, null, null)
        if (cursor == null) return null
        val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        val path: String? = cursor.getString(column_index)
        cursor.close()
        return path
    }

    /**
     * The profile is refetched each time the screen resumes, except while an avatar pick is in
     * progress.
     */
    override fun onResume() {
        super.onResume()
        if (!filePicker) {
            fetchProfile()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        try {
            // After the request, each permission is re-checked. Denied ones still asking for a
            // rationale go to askAgain; those the system no longer prompts for go to deniedForGood.
            if (requestCode == (Constants.PERMISSION_CODE_STORAGE)) {
                val askAgain = java.util.ArrayList<String?>()
                val deniedForGood = java.util.ArrayList<String?>()
                for (permission in permissions) {
                    if (ActivityCompat.checkSelfPermission(
                            requireActivity(),
                            permission
                        ) == PackageManager.PERMISSION_DENIED
                    ) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                permission
                            )
                        ) {
                            askAgain.add(permission)
                        } else {
                            deniedForGood.add(permission)
                        }
                    }
                }
                // Nothing denied means every permission was granted, so the camera opens right
                // away.
                if (deniedForGood.size == 0 && askAgain.size == 0) {
                    // checkGallaryPermission returned false before the request, so the camera is
                    // opened here rather than by pickImage.
                    openCamera()
                } else if (deniedForGood.size > 0) {
                    // Because the system no longer shows a prompt for these, ALLOW opens this
                    // app's details page in system settings, addressed with a "package" URI built
                    // from the package name.
                    val alertDialog: AlertDialog = AlertDialog.Builder(
                        getActivity()
                    )
                        .setTitle("Some permissions required")
                        .setMessage("To access your photo we require storage and camera permission, Please allow to continue.")
                        .setPositiveButton(
                            "ALLOW"
                        ) { dialog, which ->
                            val intent = Intent()
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.fromParts("package", requireActivity().packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        .setNegativeButton("DENY") { dialog, which -> dialog.dismiss() }
                        .create()
                    alertDialog.show()
                } else {
                    // Every denied permission can still be asked for again, so only a toast is
                    // shown and the user can retry from the dialog.
                    showToast("Permission denied", requireActivity())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Storage Error:::::", "" + e)
        }
    }

    /**
     * Layout inflated by the base fragment for this screen.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_profile
    }
}
