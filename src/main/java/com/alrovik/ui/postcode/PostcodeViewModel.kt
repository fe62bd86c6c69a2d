/*
 * Loads data for the postcode screen from HomeRepo: a restaurant's gallery, the site settings and
 * a postcode search. It also forwards the layout's clicks to the navigator. The gallery and search
 * properties switchMap directly on the argument they hold, so that argument is itself the trigger.
 * The site settings take no argument and use a Boolean tag instead.
 */
package com.alrovik.ui.postcode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class PostcodeViewModel @Inject constructor(private val homeRepo: HomeRepo) : BaseViewModel<PostcodeNavigator>() {

    // gallery
    private val _restaurantId = MutableLiveData<String>()

    /**
     * Setting the id alone starts the load while lvGetGalleryVideo is observed, and setting the
     * same id again still re-runs the call.
     */
    fun executeGetGalleryVideo(restaurantId: String) {
        _restaurantId.value = restaurantId
    }

    val lvGetGalleryVideo: LiveData<Resource<BusinessGallery>> =
        _restaurantId.switchMap { homeRepo.callGalleryVideo(it) }

    // site settings
    private val _tagGetSiteSettings = MutableLiveData<Boolean>()

    fun executeGetSiteSettings() {
        _tagGetSiteSettings.value = true
    }

    val lvGetSiteSetting: LiveData<Resource<SiteSettings>> =
        _tagGetSiteSettings.switchMap { homeRepo.callSiteSettings() }

    // postcode search
    private val _postcode = MutableLiveData<String>()

    /**
     * The postcode goes straight into the switchMap as it, so no !! is needed here.
     */
    fun executeSearchPostcode(postcode: String) {
        _postcode.value = postcode
    }

    val lvGetPostcode: LiveData<Resource<Postcode>> = _postcode.switchMap { homeRepo.callSearchPostcode(it) }

    // layout clicks
    fun skipClick() = navigator?.skipClick()
    fun btnConfirm() = navigator?.btnConfirm()
    fun ivCurrentLocationClick() = navigator?.ivCurrentLocationClick()
    fun ivSearch() = navigator?.ivSearch()
}
