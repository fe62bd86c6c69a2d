/*
 * Shows a bottom sheet that lists the vouchers for the current order and returns the chosen one to
 * the caller. setupUI reads the order type, date and restaurant, starts one of two view-model
 * fetches and sets up the list, while setupObserver's three LiveData observers fill the shared
 * feed, switch the loading and empty views, and handle promo codes. Tapping a listed voucher and
 * applying a typed code both end the same way: the voucher is turned into JSON, posted as fragment
 * result "restaurant_voucher" with callApi true on the activity's fragment manager, and the sheet
 * dismisses itself.
 */
package com.alrovik.ui.voucher_list

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.LottieValueCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alrovik.R
import com.alrovik.data.adapter.VoucherListAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.databinding.FragmentVoucherListBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseBottomSheetFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.getCurrentDate
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseBottomSheetFragment::class)
class VoucherListBottomsheet :
    Hilt_VoucherListBottomsheet<FragmentVoucherListBinding?, VoucherListViewModel?>(),
    VoucherListNavigator {
    private var order_type: Int = 0
    private var restaurant: BusinessRestaurant? = null
    private var voucherListAdapter: VoucherListAdapter? = null
    /**
     * Read from the "order_date" argument, or empty if it is absent; it is only sent when a promo
     * code is applied.
     */
    private var orderDate: String = ""
    private val voucherViewModel: VoucherListViewModel by viewModels()
    /**
     * The adapter gets this list when it is created, and the observers fill it later and then call
     * notifyDataSetChanged.
     */
    private val feed = ArrayList<Any>()
    private var orderType: String? = null

    override fun getBindingVariable(): Int = 53

    override fun getLayoutId(): Int = R.layout.fragment_voucher_list

    override fun getViewModel(): VoucherListViewModel?
        {
            voucherViewModel.navigator = this
            return voucherViewModel
        }



    override fun setupUI() {
        order_type = requireArguments().getInt("order_type")
        orderDate = requireArguments().getString("order_date","")
        // Turns the order_type argument into the label sent to the server; any code other than 0,
        // 1 or 2 leaves orderType null.
        when(order_type){
            0 -> orderType = "dine in"
            1 -> orderType = "delivery"
            2 -> orderType = "pickup"
        }
        // Dine in reads the restaurant from the JSON "restaurant" argument, and every other type
        // uses the restaurant detail stored in preferences.
        restaurant = when(order_type){
            0 -> Gson().fromJson(requireArguments().getString("restaurant"), BusinessRestaurant::class.java)
            else -> myPreferences.currentRestaurantDetail
        }
        fetchVouchers()
        // The tapped row's data is sent back as it is, in the same bundle layout that a successful
        // promo code sends, so the receiver handles both paths alike.
        voucherListAdapter = VoucherListAdapter(feed, object : RecyclerViewItemClickListener{
            override fun onItemClick(position: Int, data: Any?) {
                val bundle = Bundle()
                bundle.putString("restaurantVoucher", Gson().toJson(data))
                bundle.putBoolean("callApi",true)
                requireActivity().supportFragmentManager.setFragmentResult("restaurant_voucher",bundle)
                dismiss()
            }

        })
        viewDataBinding!!.rvVouchers.adapter = voucherListAdapter
        viewDataBinding!!.rvVouchers.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The "**" key path matches every layer of the animation, so the whole loader is tinted
        // with restaurant_primary, and SRC_ATOP keeps each layer's own alpha.
        viewDataBinding!!.lodingView.addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER,
            object : LottieValueCallback<ColorFilter?>() {
                override fun getValue(frameInfo: LottieFrameInfo<ColorFilter?>): ColorFilter {
                    return PorterDuffColorFilter(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.restaurant_primary
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            })
    }

    private fun fetchVouchers() {
        if (order_type == 0){
            // For dine in, sends the customer's epos id, or an empty string when the restaurant
            // has no epos_customer, plus today's date for both date arguments and the business id.
            voucherViewModel.executeDineInVoucherList((if (restaurant!!.epos_customer != null) restaurant!!.epos_customer!!.id else "")!!,"0",orderType!!, getCurrentDate()!!, getCurrentDate()!!,restaurant!!.business!!.id!!)
        }else {
            // Every non-dine-in type loads all offers for the restaurant id held in Application.
            voucherViewModel.executeGetAllOffer(Application.RESTAURANT_ID!!)
        }
    }

    override fun setupObserver() {
        voucherViewModel.lvGetVouchers.observe(this){
            when(it.status){
                Status.SUCCESS ->{
                    val type_user_vouchers = object : TypeToken<ArrayList<RestaurantVoucher>?>() {}.type
                    val type_restaurant_vouchers = object : TypeToken<ArrayList<RestaurantVoucher>?>() {}.type

                    viewDataBinding!!.lodingView.visibility = View.GONE

                    // The data is cast to AllOffers without a check, and user vouchers are added
                    // before restaurant vouchers, so 2 user and 3 restaurant vouchers give a feed
                    // of 5 with the user ones at the top.
                    val offers = it.data as AllOffers

                    // The feed is not cleared here, so a second SUCCESS adds the same rows again,
                    // unlike the dine-in observer.
                    if (offers.user_vouchers != null){
                        feed.addAll(offers.user_vouchers!!)
                    }
                    if (offers.restaurant_vouchers != null){
                        feed.addAll(offers.restaurant_vouchers!!)
                    }

                    if(feed.size > 0){
                        viewDataBinding!!.llNoData.visibility = View.GONE
                        voucherListAdapter!!.notifyDataSetChanged()
                    }else{
                        viewDataBinding!!.llNoData.visibility = View.VISIBLE
                        viewDataBinding!!.tvAvailableVouchers.visibility = View.GONE
                        viewDataBinding!!.tvMessage.text = "Seems like you don't have any voucher yet."
                    }
                }
                Status.LOADING ->{
                    viewDataBinding!!.lodingView.visibility = View.VISIBLE
                }
                Status.ERROR ->{
                    viewDataBinding!!.lodingView.visibility = View.GONE
                    // An error keeps any vouchers already loaded, and the empty-state message
                    // appears only when nothing was loaded before.
                    if(feed.size > 0){
                        viewDataBinding!!.llNoData.visibility = View.GONE
                    }else{
                        viewDataBinding!!.llNoData.visibility = View.VISIBLE
                        viewDataBinding!!.tvAvailableVouchers.visibility = View.GONE
                        viewDataBinding!!.tvMessage.text = "Seems like you don't have any voucher yet."
                    }
                }
            }
        }
        voucherViewModel.lvApplyVoucherCode.observe(this){
            when(it.status){
                Status.SUCCESS ->{
                    progressDialog.dismiss()

                    val bundle = Bundle()
                    // Sends back the voucher that the server returned for the typed code, not a
                    // row from the list.
                    bundle.putString("restaurantVoucher", Gson().toJson(it.data))
                    bundle.putBoolean("callApi",true)
                    requireActivity().supportFragmentManager.setFragmentResult("restaurant_voucher",bundle)
                    dismiss()
                }
                Status.LOADING ->{
                    progressDialog.show()
                }
                Status.ERROR ->{
                    progressDialog.dismiss()
                    // A rejected code clears the input so the user can type a new one, and the
                    // server's message is shown as a toast.
                    viewDataBinding!!.etPromocode.setText("")
                    showToast(it.message,requireActivity())
                }
            }
        }
        voucherViewModel.lvGetDineInVouchers.observe(this){
            when(it.status){
                Status.SUCCESS ->{

                    viewDataBinding!!.lodingView.visibility = View.GONE
                    // Clearing first means each success replaces the list rather than adding to
                    // it.
                    feed.clear()
                    feed.addAll(it.data!!.voucherList)

                    if(feed.size > 0){
                        viewDataBinding!!.llNoData.visibility = View.GONE
                        voucherListAdapter!!.notifyDataSetChanged()
                    }else{
                        viewDataBinding!!.llNoData.visibility = View.VISIBLE
                        viewDataBinding!!.tvAvailableVouchers.visibility = View.GONE
                        viewDataBinding!!.tvMessage.text = "Seems like you don't have any voucher yet."
                    }
                }
                Status.LOADING ->{
                    viewDataBinding!!.lodingView.visibility = View.VISIBLE
                }
                Status.ERROR ->{
                    viewDataBinding!!.lodingView.visibility = View.GONE
                    if(feed.size > 0){
                        viewDataBinding!!.llNoData.visibility = View.GONE
                    }else{
                        viewDataBinding!!.llNoData.visibility = View.VISIBLE
                        viewDataBinding!!.tvAvailableVouchers.visibility = View.GONE
                        viewDataBinding!!.tvMessage.text = "Seems like you don't have any voucher yet."
                    }
                }
            }
        }
    }

    override fun applyPromoCode() {
        // Does nothing when the field is empty, and otherwise sends the code with the restaurant
        // id as a string, the order type label and the order date from the arguments.
        if(!Validators.isNullOrEmpty(viewDataBinding!!.etPromocode.text.toString())){
            voucherViewModel.executeApplyVoucherCode(viewDataBinding!!.etPromocode.text.toString(),restaurant!!.id.toString(),orderType!!,orderDate)
        }
    }
}
