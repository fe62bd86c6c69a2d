/*
 * Shows a paged list of the user's pending reservations and lets the user cancel one through a
 * reason dialog. setupUI builds the adapter over the reservations list and wires up
 * pull-to-refresh, scroll-driven paging and a broadcast receiver, each of which calls
 * fetchReservations with the current page. The view model reports results through two LiveData
 * streams observed in setupObserver. Fetched pages are added to allReservations, which is cleared
 * first when page is 1, and then copied into reservations, the list the adapter shows. A
 * successful cancellation removes the row at the stored position and reloads from page 1; the
 * receiver is registered in onResume and unregistered in onStop.
 */
package com.alrovik.ui.reservation_history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.ReservationsAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.ReservationHistoryResponce
import com.alrovik.databinding.FragmentReservationsBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.noInternet
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class ReservationsUpcomingFragment : Hilt_ReservationsUpcomingFragment<FragmentReservationsBinding, ReservationHistoryViewModel>(), ReservationHistoryNavigator {
    /**
     * Scroll metrics, refreshed on every scroll event and compared to decide when to request the
     * next page.
     */
    var mLayoutManager: LinearLayoutManager? = null
    var pastVisiblesItems = 0
    var visibleItemCount = 0
    var totalItemCount = 0
    /**
     * Starts true so scrolling cannot request a page before the first response arrives; each
     * SUCCESS of the upcoming list sets it to false, and requesting a next page sets it back to
     * true, so one fling cannot fire several page requests.
     */
    private var loading = true
    private val reservationHistoryViewModel: ReservationHistoryViewModel by viewModels()
    private var reservationsAdapter: ReservationsAdapter? = null
    /**
     * One-based page number sent to the server; the SUCCESS handler also reads it to decide
     * between replacing and appending.
     */
    var page = 1
    /**
     * Accumulates reservations across pages; reservations below is the list object passed to the
     * adapter, so it is refilled in place rather than replaced.
     */
    private val allReservations = ArrayList<Reservation>()
    private val reservations = ArrayList<Reservation>()
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Row index chosen for cancellation, set by showCancellationDialog and used to remove the row
     * once the cancel succeeds.
     */
    private var position: Int = 0
    private var selectedReservation: Reservation? = null
    /**
     * Optional cancellation text; it stays null when the user skips giving a reason.
     */
    private var reason: String? = null
    /**
     * Registers this fragment as the view model's navigator each time the base class asks for the
     * view model.
     */
    override fun getViewModel(): ReservationHistoryViewModel {
        reservationHistoryViewModel.setNavigator(this)
        return reservationHistoryViewModel
    }

    override fun getBindingVariable(): Int
        = 36
    override fun getLayoutId(): Int
        = R.layout.fragment_reservations

    override fun setupUI() {
        page = 1
        fetchReservations(page)
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            // Pull-to-refresh starts again from page 1, which replaces what is already held.
            page = 1
            fetchReservations(page)
        }
        // The adapter takes two listeners: the first ignores clicks, the second receives the row
        // index and its Reservation and opens the cancellation dialog.
        reservationsAdapter = ReservationsAdapter(reservations, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
            }
        }, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                showCancellationDialog(position, data)
            }
        })
        mLayoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        viewDataBinding!!.rvReservations.layoutManager = mLayoutManager
        viewDataBinding!!.rvReservations.adapter = reservationsAdapter

        // The receiver is only created here; it receives nothing until onResume registers it.
        broadcastReceiver = object : BroadcastReceiver() {
            // A "pushNotification" broadcast carrying refresh=true empties the collected list and
            // reloads from page 1.
            override fun onReceive(context: Context, intent: Intent) { // Get extra data included in the Intent
                val result = intent.getBooleanExtra("refresh", false)
                if (result) {
                    allReservations.clear()
                    page = 1
                    fetchReservations(page)
                }
            }
        }

        viewDataBinding!!.rvReservations.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                // Example: with 20 rows loaded, 6 attached children and the first fully visible
                // row at index 14, 6 + 14 = 20 >= 20, so page advances from 1 to 2.
                visibleItemCount = mLayoutManager!!.childCount
                totalItemCount = reservationsAdapter!!.itemCount
                pastVisiblesItems = mLayoutManager!!.findFirstCompletelyVisibleItemPosition()
                if (!loading) {
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        loading = true
                        Log.v("...", "Last Item Wow !")
                        //Do pagination.. i.e. fetch new data
                        page++
                        fetchReservations(page)
                    }
                }
            }
        })
    }

    /**
     * Stores the index and reservation for the later SUCCESS handler, then builds the dialog. Skip
     * cancels with whatever reason is currently held, confirm cancels only when the text field is
     * non-empty, and cancel just closes the dialog. data is cast to Reservation, so any other type
     * throws ClassCastException.
     */
    private fun showCancellationDialog(index: Int, data: Any?) {
        position = index
        selectedReservation = data as Reservation
        val alertDialog: AlertDialog = AlertDialog.Builder(requireActivity()).create()
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val mInflater =
            (requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val dialogView: View = mInflater.inflate(R.layout.dialog_reservation_cancel_reason, null)
        val tvSkipReason = dialogView.findViewById<TextView>(R.id.tvSkipReason)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        val etReason = dialogView.findViewById<EditText>(R.id.etReason)
        tvSkipReason.setOnClickListener {
            cancelReservation()
            alertDialog.dismiss()
        }
        tvConfirm.setOnClickListener {
            if (!Validators.isNullOrEmpty(etReason.text.toString())) {
                reason = etReason.text.toString()
                cancelReservation()
                alertDialog.dismiss()
            } else {
                etReason.requestFocus()
                etReason.error = "Please enter cancellation reason"
            }
        }
        tvCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.setView(dialogView)
        // Back presses and outside taps do not close the dialog; only its three buttons do.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Sends the cancel request with the selected reservation's fields, the "Android" and "Cancel"
     * values and the optional reason. Each field is forced non-null with !!, so a reservation
     * missing any of them throws NullPointerException before any request is made. Nothing is sent
     * when no reservation has been selected.
     */
    private fun cancelReservation() {
        selectedReservation?.let {
            reservationHistoryViewModel.executeCancleReservation(
                it.id!!,
                it.customer_id!!,
                it.restaurant_id!!,
                it.booking_id!!,
                it.customer_name!!,
                it.guest_count!!,
                it.booking_email!!,
                it.booking_phone!!,
                it.booking_instruction!!,
                it.booking_date!!,
                it.booking_time!!,
                "Android",
                "Cancel",
                reason
            )
        }
    }

    override fun setupObserver() {
        reservationHistoryViewModel.lvGetUpcomingReservation.observe(this, EventObserver { resource ->
            when (resource.status) {
                // LOADING shows the refresh spinner and hides the empty-state view while a page is
                // fetched.
                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            viewDataBinding!!.llNoData.visibility = View.GONE
                        }
                    }
                }
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }
                    // Reopens scroll paging now that a response has arrived.
                    loading = false
                    // If the cast or the response data fails, the error is printed and the lists
                    // keep their previous contents; the UI update below still runs.
                    try {
                        // A page 1 response replaces the list and later pages append to it. For
                        // example, 20 rows from page 1 plus 5 from page 2 leave 25 in
                        // allReservations.
                        if (page == 1) {
                            allReservations.clear()
                        }
                        allReservations.addAll((resource.data as ReservationHistoryResponce).main_reservations)
                        reservations.clear()
                        reservations.addAll(allReservations)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            run {
                                if (allReservations.size == 0) {
                                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                    viewDataBinding!!.tvMessage.text = "Seems like you don't have any reservations yet."
                                } else {
                                    viewDataBinding!!.llNoData.visibility = View.GONE
                                }
                                reservationsAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                }
                // On error the spinner stops and the empty-state message appears only if nothing
                // has been collected so far; loading is not changed here.
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            run {
                                if (allReservations.size == 0) {
                                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                    viewDataBinding!!.tvMessage.text = "Seems like you don't have any reservations yet."
                                } else {
                                    viewDataBinding!!.llNoData.visibility = View.GONE
                                }
                                reservationsAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                    // After the UI update, a missing connection additionally triggers the
                    // no-internet handling.
                    if (!CommonFunctions.isConnected(activity)) noInternet(activity)
                }
            }
        })

        // Unlike the list stream, this one is observed with a plain lambda rather than
        // EventObserver.
        reservationHistoryViewModel.lvCancelReservation.observe(this) { resource ->
            when(resource.status) {
                Status.LOADING -> if (activity != null) requireActivity().runOnUiThread { progressDialog.show() }
                Status.SUCCESS -> {
                    if (activity != null) requireActivity().runOnUiThread { progressDialog.dismiss() }
                    try {
                        showToast("Booking cancelled successfully", requireActivity())
                        // The row at the stored position is removed at once for immediate
                        // feedback. Then reason and position are reset and the list is reloaded
                        // from page 1, so it matches the server again.
                        if (reservations.size > 0) {
                            reservations.removeAt(position)
                            reservationsAdapter!!.notifyItemRemoved(position)
                            progressDialog.dismiss()
                            reason = null
                            position = -1

                            allReservations.clear()
                            page = 1
                            fetchReservations(page)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The progress dialog is dismissed again after the try block, so it also
                    // closes when the block above threw or skipped its own dismissal.
                    if (activity != null) requireActivity().runOnUiThread { progressDialog.dismiss() }
                }
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                            run {
                                // The cancel error path checks the displayed reservations list,
                                // whereas the fetch paths check allReservations.
                                if (reservations.size == 0) {
                                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                    viewDataBinding!!.tvMessage.text = "Seems like you don't have any reservations yet."
                                } else {
                                    viewDataBinding!!.llNoData.visibility = View.GONE
                                }
                                reservationsAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for "pushNotification" local broadcasts only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(broadcastReceiver!!, IntentFilter("pushNotification"))
        }
    }

    /**
     * Requests one page of 20 "Pending" reservations for the logged-in user. The restaurant id
     * comes from the stored current restaurant, or from Application.RESTAURANT_ID when none is
     * stored. Both branches force loggedInUserDetails non-null, so calling this with no logged-in
     * user throws NullPointerException.
     */
    private fun fetchReservations(page: Int) {
        if (myPreferences.currentRestaurantDetail != null) {
            reservationHistoryViewModel.executeUpcomingOrder(
                myPreferences.loggedInUserDetails!!.id.toString(),
                myPreferences.currentRestaurantDetail!!.id.toString(),
                "20",
                page.toString(),
                "Pending",
            )
        } else {
            reservationHistoryViewModel.executeUpcomingOrder(
                myPreferences.loggedInUserDetails!!.id.toString(),
                Application.RESTAURANT_ID!!,
                "20",
                page.toString(),
                "Pending",
            )
        }
    }

    /**
     * Unregisters the receiver before the base class stops, pairing with the registration in
     * onResume.
     */
    override fun onStop() {
        if (activity != null && broadcastReceiver != null) LocalBroadcastManager.getInstance(
            requireActivity()
        ).unregisterReceiver(broadcastReceiver!!)
        super.onStop()
    }
}
