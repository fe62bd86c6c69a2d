/*
 * Drives the table-reservation screen: it turns button clicks into navigator callbacks, formats
 * the total amount, and runs six server requests. Each request follows one pattern: an execute
 * method stores its arguments in private MutableLiveData fields, then sets a Boolean tag, and a
 * public LiveData built with switchMap on that tag calls the repository, reading the stored fields
 * with !!. Results arrive only while the public LiveData is observed. Several fields are shared
 * between requests, such as the customer and restaurant ids used by booking, booking update and
 * payment intent, so a later execute call overwrites what an earlier one stored.
 */
package com.alrovik.ui.reservation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.PaymentIntentResponce
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.UserDetails
import com.alrovik.data.network.repo.HomeRepo
import com.alrovik.data.network.repo.PaymentRepo
import com.alrovik.data.network.repo.ReservationRepo
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseViewModel
import com.alrovik.utils.Event
import com.alrovik.utils.getCurrencySymbol
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Hilt injects the three repositories, and each is used only through the private call helpers
 * below.
 */
@HiltViewModel
class ReservationViewModel @Inject constructor(
    private val reservationRepo: ReservationRepo,
    private val paymentRepo: PaymentRepo,
    private val homeRepo: HomeRepo
) :
    BaseViewModel<ReservationNavigator>() {

    /**
     * Starts as a plain "0" with no currency symbol, because only setTotalAmount adds the symbol.
     */
    private val _totalAmount = MutableLiveData("0")
    /**
     * Exposed as MutableLiveData, so any holder of the view model can write to it directly without
     * the formatting in setTotalAmount.
     */
    val totalAmount: MutableLiveData<String> = _totalAmount

    // get booking time slots
    private val _tagGetBookingTimeSlots = MutableLiveData<Boolean>()
    private val _date = MutableLiveData<String>()
    /**
     * executeRestaurantDetail also writes _restaurantId, so the time-slot request and the
     * restaurant-detail request share it.
     */
    private val _restaurantId = MutableLiveData<String>()

    /**
     * Safe calls: with no navigator set, a click does nothing and the function returns null.
     */
    fun onDateClicked() = navigator?.onDateClicked()
    fun onBookClicked() = navigator?.onBookClicked()

    /**
     * For amount "25" and a symbol "£", the value becomes "£25"; the amount is not parsed, so any
     * text is appended as given.
     */
    fun setTotalAmount(amount: String) {
        // prefixed with the currency symbol, or "null" when preferences are unavailable
        _totalAmount.value = "${Application.myPreferences?.getCurrencySymbol()}$amount"
    }

    /**
     * The fields must be set before the tag because the switchMap reads them when it fires. With
     * an active observer, setting the tag with value runs the request at once on the calling
     * thread, which must be the main thread as setValue requires.
     */
    fun executeBookingTimeSlots(restaurantId: String, date: String) {
        _restaurantId.value = restaurantId;
        _date.value = date;
        _tagGetBookingTimeSlots.value = true
    }

    /**
     * Each time the tag is set, even to true again, switchMap drops the previous repository
     * LiveData and follows a new one, so only the latest request's result reaches observers.
     */
    val lvGetBookingTimeSlots: LiveData<Resource<TimeSlotResponce>> =
        _tagGetBookingTimeSlots.switchMap {
            callGetBookingTimeSlots()
        }

    /**
     * Both !! reads hold because only executeBookingTimeSlots sets this tag, and it fills both
     * fields first.
     */
    private fun callGetBookingTimeSlots(): LiveData<Resource<TimeSlotResponce>> {
        return reservationRepo.callGetBookingTimeSlot(_restaurantId.value!!, _date.value!!)
    }

    // get user details
    private val _tagGetUser = MutableLiveData<Boolean>()

    /**
     * Takes no parameters, and each call fetches the profile again, because setting the tag to
     * true again still re-triggers the switchMap.
     */
    fun executeGetUser() {
        _tagGetUser.value = true
    }

    val lvGetUserDetails: LiveData<Resource<UserDetails>> =
        _tagGetUser.switchMap {
            callGetUserProfile()
        }

    private fun callGetUserProfile(): LiveData<Resource<UserDetails>> {
        return reservationRepo.getUserProfile()
    }

    // update profile
    private val _tagUpdateProfile = MutableLiveData<Boolean>()
    private val _id = MutableLiveData<String>()
    private val _first_name = MutableLiveData<String>()
    private val _last_name = MutableLiveData<String>()
    private val _username = MutableLiveData<String>()
    private val _phone_number = MutableLiveData<String>()
    private val _phone_verify = MutableLiveData<String>()

    fun executeUpdateProfile(
        id: String,
        first_name: String,
        last_name: String,
        username: String,
        phone_number: String,
        phone_verify: String?
    ) {
        _id.value = id
        _first_name.value = first_name
        _last_name.value = last_name
        _username.value = username
        _phone_number.value = phone_number
        _phone_verify.value = phone_verify
        // postValue delivers the tag later on the main thread, while the fields above are set at
        // once. If executeUpdateProfile runs twice before delivery, only one request goes out, and
        // it carries the second call's values.
        _tagUpdateProfile.postValue(true)
    }

    val lvUpdateProfile: LiveData<Resource<UserDetails>> =
        _tagUpdateProfile.switchMap {
            callUpdateProfile()
        }

    private fun callUpdateProfile(): LiveData<Resource<UserDetails>> {
        // A null phone_verify passed to executeUpdateProfile is stored as is and left out of the
        // request, so the server keeps the value it has.
        return reservationRepo.callUpdateProfile(
            _id.value!!,
            _first_name.value!!,
            _last_name.value!!,
            _username.value!!,
            _phone_number.value!!,
            _phone_verify.value
        )
    }

    // booking table
    private val _tagBookTable = MutableLiveData<Boolean>()
    private val _customer_id = MutableLiveData<String>()
    private val _restaurant_id = MutableLiveData<String>()
    private val _booking_id = MutableLiveData<String>()
    private val _customer_name = MutableLiveData<String>()
    private val _guest_count = MutableLiveData<String>()
    private val _booking_email = MutableLiveData<String>()
    private val _booking_phone = MutableLiveData<String>()
    private val _booking_instruction = MutableLiveData<String>()
    private val _booking_date = MutableLiveData<String>()
    private val _booking_time = MutableLiveData<String>()
    private val _type = MutableLiveData<String>()
    /**
     * Only callBookTable reads _type and _status, and the update request leaves them unused.
     */
    private val _status = MutableLiveData<String>()

    fun executeBookTable(
        customer_id: String,
        restaurant_id: String,
        booking_id: String,
        customer_name: String,
        guest_count: String,
        booking_email: String,
        booking_phone: String,
        booking_instruction: String,
        booking_date: String,
        booking_time: String,
        type: String,
        status: String
    ) {
        _customer_id.value = customer_id
        _restaurant_id.value = restaurant_id
        _booking_id.value = booking_id
        _customer_name.value = customer_name
        _guest_count.value = guest_count
        _booking_email.value = booking_email
        _booking_phone.value = booking_phone
        _booking_instruction.value = booking_instruction
        _booking_date.value = booking_date
        _booking_time.value = booking_time
        _type.value = type
        _status.value = status
        // Same deferred delivery as in executeUpdateProfile: two quick calls produce one request
        // with the latest values.
        _tagBookTable.postValue(true)
    }

    val lvBookTable: LiveData<Resource<Reservation>> =
        _tagBookTable.switchMap {
            callBookTable()
        }

    private fun callBookTable(): LiveData<Resource<Reservation>> {
        return reservationRepo.callBookTable(
            _customer_id.value!!,
            _restaurant_id.value!!,
            _booking_id.value!!,
            _customer_name.value!!,
            _guest_count.value!!,
            _booking_email.value!!,
            _booking_phone.value!!,
            _booking_instruction.value!!,
            _booking_date.value!!,
            _booking_time.value!!,
            _type.value!!,
            _status.value!!
        )
    }


    // update booking
    private val _tagUpdateBookTable = MutableLiveData<Boolean>()
    private val _cardId = MutableLiveData<String>()
    private val _bookingAmount = MutableLiveData<String>()
    private val _txnId = MutableLiveData<String>()

    /**
     * Reuses the booking fields from executeBookTable and adds the card, transaction and amount
     * fields; _type and _status keep whatever executeBookTable last stored.
     */
    fun executeUpdateBookTable(
        customer_id: String,
        restaurant_id: String,
        booking_id: String,
        cardId: String,
        txnId: String,
        bookingAmount: String,
        customer_name: String,
        guest_count: String,
        booking_email: String,
        booking_phone: String,
        booking_instruction: String,
        booking_date: String,
        booking_time: String
    ) {
        _customer_id.value = customer_id
        _restaurant_id.value = restaurant_id
        _booking_id.value = booking_id
        _cardId.value = cardId
        _txnId.value = txnId
        _bookingAmount.value = bookingAmount
        _customer_name.value = customer_name
        _guest_count.value = guest_count
        _booking_email.value = booking_email
        _booking_phone.value = booking_phone
        _booking_instruction.value = booking_instruction
        _booking_date.value = booking_date
        _booking_time.value = booking_time
        _tagUpdateBookTable.postValue(true)
    }

    /**
     * Unlike lvBookTable, the results come wrapped in Event, as updateBooking returns them.
     */
    val lvUpdateTable: LiveData<Event<Resource<Reservation>>> =
        _tagUpdateBookTable.switchMap {
            callUpdateBookTable()
        }

    private fun callUpdateBookTable(): LiveData<Event<Resource<Reservation>>> {
        // The argument order differs from the parameter order of executeUpdateBookTable, because
        // the booking id, card, transaction and amount come first here. Keep the two lists aligned
        // by meaning when editing either one.
        return reservationRepo.updateBooking(
            _booking_id.value!!,
            _cardId.value!!,
            _txnId.value!!,
            _bookingAmount.value!!,
            _customer_id.value!!,
            _restaurant_id.value!!,
            _customer_name.value!!,
            _guest_count.value!!,
            _booking_email.value!!,
            _booking_phone.value!!,
            _booking_instruction.value!!,
            _booking_date.value!!,
            _booking_time.value!!
        )
    }

    // Create Payment Intent
    private val _tagCreateIntent = MutableLiveData<Boolean>()
    private val _stripe_token_id = MutableLiveData<String>()
    private val _stripe_customer_id = MutableLiveData<String>()
    private val _service_type = MutableLiveData<String>()
    private val _amount = MutableLiveData<String>()
    /**
     * _bookingId is a separate field from the _booking_id used by the two booking requests, so
     * setting one does not change the other.
     */
    private val _bookingId = MutableLiveData<String>()

    fun executeCreatePaymentIntent(
        restaurant_id: String,
        customer_id: String,
        stripe_token_id: String,
        stripe_customer_id: String,
        service_type: String,
        amount: String,
        bookingId: String
    ) {
        // Overwrites the restaurant and customer ids shared with the booking requests, so a
        // booking tag delivered after this point sends these values.
        _restaurant_id.value = restaurant_id
        _customer_id.value = customer_id
        _stripe_token_id.value = stripe_token_id
        _stripe_customer_id.value = stripe_customer_id
        _service_type.value = service_type
        _amount.value = amount
        _bookingId.value = bookingId
        _tagCreateIntent.postValue(true)
    }

    val lvCreatePaymentIntent: LiveData<Event<Resource<PaymentIntentResponce>>> =
        _tagCreateIntent.switchMap {
            callCreatePaymentIntent()
        }

    private fun callCreatePaymentIntent(): LiveData<Event<Resource<PaymentIntentResponce>>> {
        return paymentRepo.callCreatePaymentIntent(
            _restaurant_id.value!!,
            _customer_id.value!!,
            _stripe_token_id.value!!,
            _stripe_customer_id.value!!,
            _service_type.value!!,
            _amount.value!!,
            "",
            _bookingId.value!!
        )
    }

    // Get restaurant detail
    private val _postcode = MutableLiveData<String>()
    private val _tagFetchRestuarntDetail = MutableLiveData<Boolean>()

    /**
     * Writes the same _restaurantId that the time-slot request reads, so a time-slot request that
     * fires later uses this id.
     */
    fun executeRestaurantDetail(restaurantId: String, postcode: String) {
        _restaurantId.value = restaurantId
        _postcode.value = postcode
        _tagFetchRestuarntDetail.value = true
    }

    val lvGetRestaurantDetail: LiveData<Resource<BusinessRestaurant>> =
        _tagFetchRestuarntDetail.switchMap {
            callGetRestaurantDetail()
        }

    private fun callGetRestaurantDetail(): LiveData<Resource<BusinessRestaurant>> {
        // Both !! reads hold because only executeRestaurantDetail sets this tag, after filling
        // both fields.
        return homeRepo.callRestaurantDetails(_restaurantId.value!!, _postcode.value!!)
    }
}
