/*
 * Loads and changes the signed-in user's profile through ProfileRepo: the user's details,
 * uploading or removing the profile picture, and the referral settings. Each execute method stores
 * its arguments and then sets a Boolean tag. The matching lv property switchMaps on that tag and
 * reads the stored values with !!.
 */
package com.alrovik.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.Referral
import com.alrovik.data.model.UserDetails
import com.alrovik.data.network.repo.ProfileRepo
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject

@HiltViewModel
class ProfileViewModel @Inject constructor(private val profileRepo: ProfileRepo) : BaseViewModel<ProfileNavigator>() {

    /**
     * _userId is shared by the upload and removal calls; each execute method sets it before its
     * tag, so a lambda run reads the latest call's id.
     */
    private val _userId = MutableLiveData<String>()
    private val _image = MutableLiveData<File>()
    private val _thumbImage = MutableLiveData<File>()

    // signed-in user
    private val _tagGetUser = MutableLiveData<Boolean>()

    fun executeGetUser() {
        _tagGetUser.value = true
    }

    val lvGetUserDetails: LiveData<Event<Resource<UserDetails>>> =
        _tagGetUser.switchMap { profileRepo.callUserDetails().map { Event(it) } }

    // upload the profile picture
    private val _tagUpdateProfile = MutableLiveData<Boolean>()

    /**
     * The id and both files must be in place before the tag, since the lambda reads all three with
     * !!.
     */
    fun executeUpdateProfile(userId: String, image: File, thumbImage: File) {
        _userId.value = userId
        _image.value = image
        _thumbImage.value = thumbImage
        _tagUpdateProfile.value = true
    }

    /**
     * The explicit map type arguments widen MessageResponse to Any?, so the upload and removal
     * results share the type Event<Resource<Any?>>.
     */
    val lvUpdateProfile: LiveData<Event<Resource<Any?>>> = _tagUpdateProfile.switchMap {
        profileRepo.callUpdateProfileImage(_userId.value!!, _image.value!!, _thumbImage.value!!)
            .map<Resource<MessageResponse>, Event<Resource<Any?>>> { Event(it) }
    }

    // remove the profile picture
    private val _tagRemoveImage = MutableLiveData<Boolean>()

    fun executeRemoveImage(userId: String) {
        _userId.value = userId
        _tagRemoveImage.value = true
    }

    val lvRemoveProfileImage: LiveData<Event<Resource<Any?>>> = _tagRemoveImage.switchMap {
        profileRepo.callRemoveProfileImage(_userId.value!!).map<Resource<MessageResponse>, Event<Resource<Any?>>> { Event(it) }
    }

    // referral settings (decide the Rewards row)
    private val _tagGetReferrals = MutableLiveData<Boolean>()

    fun executeGetReferrals() {
        _tagGetReferrals.value = true
    }

    /**
     * Takes no argument, so the tag alone re-runs callReferralSettings each time
     * executeGetReferrals is called.
     */
    val lvGetReferral: LiveData<Resource<Referral>> = _tagGetReferrals.switchMap { profileRepo.callReferralSettings() }
}
