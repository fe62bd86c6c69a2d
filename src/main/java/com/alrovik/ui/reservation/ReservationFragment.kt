/*
 * Runs the booking screen. Setup loads the restaurant and the signed-in user, and each picked date
 * loads that date's time slots. The form is checked before a booking is sent. The restaurant kept
 * in restaurant decides, through needsPayment, whether the amount shows and whether a successful
 * booking goes on to a payment intent. The progress dialog opens when booking starts and closes in
 * booked or on a booking error.
 */
package com.alrovik.ui.reservation

import android.app.DatePickerDialog
import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentReservationBinding
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Locale

/**
 * Books a table at a restaurant: its details, a date and that date's free times, guests and
 * contact details. Where the restaurant asks for a booking payment, a payment intent is created
 * for the new booking; the payment itself is not taken here, so such a booking stays unpaid.
 */
@AndroidEntryPoint(BaseFragment::class)
class ReservationFragment : Hilt_ReservationFragment<FragmentReservationBinding, ReservationViewModel>(), ReservationNavigator {

    private val reservationViewModel: ReservationViewModel by viewModels()
    /**
     * Set in setupUI; any read before that throws UninitializedPropertyAccessException.
     */
    private lateinit var restaurantId: String
    /**
     * Null until the details load successfully, and while null, needsPayment gives false.
     */
    private var restaurant: BusinessRestaurant? = null
    private var user: UserDetails? = null
    /**
     * Kept as yyyy-MM-dd, the form passed to executeBookingTimeSlots and executeBookTable.
     */
    private var selectedDate: String? = null
    private var selectedTime: String? = null

    override fun getBindingVariable(): Int = 37
    override fun getLayoutId(): Int = R.layout.fragment_reservation
    /**
     * Sets this fragment as navigator before handing out the view model, so the layout's date and
     * book clicks reach this class.
     */
    override fun getViewModel(): ReservationViewModel {
        reservationViewModel.setNavigator(this)
        return reservationViewModel
    }

    /**
     * Throws NullPointerException whenever viewDataBinding is null, so use it only while the view
     * exists.
     */
    private val binding get() = viewDataBinding!!

    override fun setupUI() {
        restaurantId = ReservationFragmentArgs.fromBundle(requireArguments()).restaurantId
        // A missing current postcode is sent as an empty string.
        reservationViewModel.executeRestaurantDetail(restaurantId, myPreferences.currentPostcode?.post_code.orEmpty())
        reservationViewModel.executeGetUser()
        // A checked id with no matching child, such as -1 when the check is cleared, leaves
        // selectedTime null.
        binding.rgSlots.setOnCheckedChangeListener { group, checkedId ->
            selectedTime = group.findViewById<RadioButton>(checkedId)?.text?.toString()
        }
    }

    /**
     * booking_payment must equal yes in any case and booking_amount must parse above zero: yes
     * with 12.50 gives true, while YES with 0, an unparseable amount or a null restaurant gives
     * false.
     */
    private fun needsPayment() = restaurant?.booking_payment.equals("yes", true) &&
            (restaurant?.booking_amount?.toDoubleOrNull() ?: 0.0) > 0

    override fun setupObserver() {
        reservationViewModel.lvGetRestaurantDetail.observe(this) {
            if (it.status == Status.SUCCESS && it.data != null) {
                restaurant = it.data
                binding.tvRestaurantName.text = it.data.restaurant_name
                binding.tvRestaurantAddress.text = it.data.restaurant_address
                binding.tvRestaurantPhone.text = it.data.restaurant_phone
                // The amount is passed on only when payment is needed, and the !! holds because
                // needsPayment has just parsed it.
                if (needsPayment()) reservationViewModel.setTotalAmount(it.data.booking_amount!!)
            } else if (it.status == Status.ERROR) showToast(it.message, requireActivity())
        }
        reservationViewModel.totalAmount.observe(this) {
            // Visibility comes from needsPayment, not from the emitted value.
            binding.tvBookingAmount.visibility = if (needsPayment()) View.VISIBLE else View.GONE
            binding.tvBookingAmount.text = getString(R.string.reservation_booking_payment, it)
        }
        reservationViewModel.lvGetUserDetails.observe(this) {
            val details = it.data ?: return@observe
            user = details
            // Only blank fields are filled, so typed text is kept; first name A with no last name
            // gives A.
            if (binding.etName.text.isBlank()) binding.etName.setText(
                listOfNotNull(details.first_name, details.last_name).joinToString(" ")
            )
            if (binding.etEmail.text.isBlank()) binding.etEmail.setText(details.email.orEmpty())
            if (binding.etPhone.text.isBlank()) binding.etPhone.setText(details.phone_number.orEmpty())
        }
        reservationViewModel.lvGetBookingTimeSlots.observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    // Clearing on loading stops the previous date's times from staying on screen
                    // while the new ones load.
                    binding.rgSlots.removeAllViews()
                    binding.tvNoSlots.visibility = View.GONE
                }
                // A null slot list counts as empty and shows the no-slots notice.
                Status.SUCCESS -> showSlots(it.data?.booking_slots.orEmpty())
                Status.ERROR -> showToast(it.message, requireActivity())
            }
        }
        reservationViewModel.lvUpdateProfile.observe(this) {
            // Saving the returned user keeps the stored details in step with the phone number just
            // added.
            if (it.status == Status.SUCCESS && it.data != null) myPreferences.saveLoggedInUserDetails(it.data)
        }
        reservationViewModel.lvBookTable.observe(this) {
            when (it.status) {
                Status.LOADING -> progressDialog.show()
                // With payment needed, the progress dialog stays open through the payment intent
                // call until booked closes it.
                Status.SUCCESS -> {
                    val reservation = it.data!!
                    if (needsPayment()) askPayment(reservation) else booked(getString(R.string.reservation_table_booked))
                }
                Status.ERROR -> {
                    progressDialog.dismiss()
                    showToast(it.message, requireActivity())
                }
            }
        }
        reservationViewModel.lvCreatePaymentIntent.observe(this, EventObserver {
            when (it.status) {
                // No payment is taken in this app (the card payment service is a stand-in that
                // answers unpaid), so the booking is not updated with a card and stays unpaid.
                Status.SUCCESS -> booked(getString(R.string.reservation_booking_unpaid))
                // An error still ends in booked, showing its message and going to the reservation
                // history.
                Status.ERROR -> booked(it.message)
            }
        })
    }

    private fun showSlots(slots: List<String>) {
        // A time picked for the previous date is dropped, since the new slots replace the old
        // ones.
        selectedTime = null
        binding.rgSlots.removeAllViews()
        // Each button gets a generated id so the RadioGroup can tell them apart and keep only one
        // checked.
        slots.forEach { slot ->
            binding.rgSlots.addView(RadioButton(requireContext()).apply { id = View.generateViewId(); text = slot })
        }
        binding.tvNoSlots.visibility = if (slots.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun askPayment(reservation: Reservation) {
        // The !! calls hold because this runs only when needsPayment is true, which requires both
        // restaurant and booking_amount.
        reservationViewModel.executeCreatePaymentIntent(
            restaurantId, reservation.customer_id.orEmpty(), "", "", "booking",
            restaurant!!.booking_amount!!, reservation.booking_id.orEmpty()
        )
    }

    /**
     * Ends both booking paths: it closes the progress dialog, shows message and opens the
     * reservation history.
     */
    private fun booked(message: String?) {
        progressDialog.dismiss()
        showToast(message, requireActivity())
        findNavController().navigate(ReservationFragmentDirections.actionReservationToReservationHistory())
    }

    override fun onDateClicked() {
        val today = Calendar.getInstance()
        DatePickerDialog(requireActivity(), { _, year, month, day ->
            selectedDate = String.format(Locale.UK, "%04d-%02d-%02d", year, month + 1, day)
            binding.tvDate.text = CommonFunctions.formatDate(selectedDate, "yyyy-MM-dd", "EEE dd MMM yyyy")
            reservationViewModel.executeBookingTimeSlots(restaurantId, selectedDate!!)
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).apply {
            // Days before today cannot be picked, and the dialog opens on today.
            datePicker.minDate = today.timeInMillis - 1000
        }.show()
    }

    override fun onBookClicked() {
        val guests = binding.etGuests.text.toString().trim()
        val name = binding.etName.text.toString().trim()
        val email = binding.etEmail.text.toString().trim()
        val phone = binding.etPhone.text.toString().trim()
        // Checks run in order and the first failure picks the toast; for guests, blank or 0 is
        // refused and 2 passes.
        val refusal = when {
            selectedDate == null -> R.string.reservation_choose_date
            selectedTime == null -> R.string.reservation_choose_time
            (guests.toIntOrNull() ?: 0) < 1 -> R.string.reservation_enter_guests
            Validators.isNullOrEmpty(name) -> R.string.reservation_enter_name
            !Validators.isEmail(email) -> R.string.reservation_enter_email
            Validators.isNullOrEmpty(phone) -> R.string.reservation_enter_phone
            else -> null
        }
        if (refusal != null) return showToast(getString(refusal), requireActivity())
        // a profile without a phone number takes the one given for the booking
        user?.takeIf { Validators.isNullOrEmpty(it.phone_number) }?.let {
            reservationViewModel.executeUpdateProfile(
                it.id?.toString().orEmpty(), it.first_name.orEmpty(), it.last_name.orEmpty(), it.username.orEmpty(),
                phone, it.phone_verify ?: "no"
            )
        }
        // The customer id comes from stored preferences, not from user, and is empty when none is
        // stored. The profile update above is not awaited, so the two calls run unordered.
        reservationViewModel.executeBookTable(
            myPreferences.loggedInUserDetails?.id?.toString().orEmpty(), restaurantId, "", name, guests, email, phone,
            binding.etInstructions.text.toString().trim(), selectedDate!!, selectedTime!!, "Android", "Pending"
        )
    }
}
