/*
 * Starts the splash screen's data requests through HomeRepo. Each execute method sets a Boolean
 * trigger, and the matching lv LiveData runs its repository call through switchMap. By the
 * switchMap contract, that call runs only while the lv value has an active observer, and it runs
 * again on every later set of the trigger, even to the same true. Restaurant details and the
 * gallery both read one shared restaurant id at the moment their call runs.
 */
package com.alrovik.ui.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Referral
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.UserDetails
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor(private val homeRepo: HomeRepo) : BaseViewModel<SplashNavigator>() {

    /**
     * Shared by both restaurant requests, so whichever execute ran last decides the id that a
     * pending call reads.
     */
    private val _restaurantId = MutableLiveData<String>()

    // restaurant details
    private val _tagGetRestaurantsDetails = MutableLiveData<Boolean>()

    fun executeGetRestaurantsDetails(restaurantId: String) {
        // The id must be stored before the trigger fires, because the switchMap lambda reads it
        // with !! as soon as the trigger changes.
        _restaurantId.value = restaurantId
        _tagGetRestaurantsDetails.value = true
    }

    val lvGetRestaurantsDetails: LiveData<Resource<BusinessRestaurant>> =
        _tagGetRestaurantsDetails.switchMap { homeRepo.callRestaurantDetails(_restaurantId.value!!, "") }

    // gallery, video and app version
    private val _tagGetGalleryVideo = MutableLiveData<Boolean>()

    fun executeGetGalleryVideo(restaurantId: String) {
        _restaurantId.value = restaurantId
        _tagGetGalleryVideo.value = true
    }

    val lvGetGalleryVideo: LiveData<Resource<BusinessGallery>> =
        _tagGetGalleryVideo.switchMap { homeRepo.callGalleryVideo(_restaurantId.value!!) }

    // site settings
    private val _tagGetSiteSettings = MutableLiveData<Boolean>()

    /**
     * Site settings, referrals, rewards and user details take no input, so the trigger alone
     * starts each of those calls.
     */
    fun executeGetSiteSettings() {
        _tagGetSiteSettings.value = true
    }

    val lvGetSiteSetting: LiveData<Resource<SiteSettings>> =
        _tagGetSiteSettings.switchMap { homeRepo.callSiteSettings() }

    // referral settings
    private val _tagGetReferrals = MutableLiveData<Boolean>()

    fun executeGetReferrals() {
        _tagGetReferrals.value = true
    }

    val lvGetReferral: LiveData<Resource<Referral>> =
        _tagGetReferrals.switchMap { homeRepo.callReferralSettings() }

    // reward settings
    private val _tagGetRewards = MutableLiveData<Boolean>()

    fun executeGetRewards() {
        _tagGetRewards.value = true
    }

    val lvGetRewards: LiveData<Resource<Rewards>> =
        _tagGetRewards.switchMap { homeRepo.callRewardSettings() }

    // signed-in user
    private val _tagGetUser = MutableLiveData<Boolean>()

    fun executeGetUser() {
        _tagGetUser.value = true
    }

    val lvGetUserDetails: LiveData<Resource<UserDetails>> =
        _tagGetUser.switchMap { homeRepo.callUserDetails() }
}
