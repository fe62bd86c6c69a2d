/*
 * Presents a bottom sheet where the user picks exactly a required quantity of free products for an
 * offer. setupUI decodes the offer and its candidate products from JSON arguments and hands the
 * product list to an adapter that holds checked and maximum counts. The confirm button is enabled
 * only while those counts match, and it is re-checked after every item click. Confirming stores
 * the product list back into the offer, dismisses the sheet and sends the offer as JSON, with the
 * navigate flag, in a local broadcast.
 */
package com.alrovik.ui.multiple_free_item

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.android.material.R
import com.alrovik.data.adapter.MultipleProductOfferAdapter
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.OfferProduct
import com.alrovik.databinding.FragmentMultipleOffersBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.BaseBottomSheetFragment
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseBottomSheetFragment::class)
class MultipleFreeItemsOffer : Hilt_MultipleFreeItemsOffer<FragmentMultipleOffersBinding, MultipleFreeItemsViewModel>(), MultipleFreeItemsNavigator {

    private val freeitemViewModel: MultipleFreeItemsViewModel by viewModels()

    private var multiplePriceOffer: OfferCheckOrder? = null
    private var offerProducts = arrayListOf<OfferProduct>()
    private var multipleProductOfferAdapter: MultipleProductOfferAdapter? = null
    private var shouldNavigate = false

    override fun getBindingVariable(): Int = 19
    override fun getLayoutId(): Int = com.alrovik.R.layout.fragment_multiple_offers
    override fun getViewModel(): MultipleFreeItemsViewModel {
        freeitemViewModel.setNavigator(this)
        return freeitemViewModel
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Opens the sheet fully expanded once shown, so the list is not limited to the collapsed
        // peek height.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val bottomSheet = (it as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }

    override fun setupObserver() {}

    override fun setupUI() {
        // The argument must be present. A missing one turns into the text null, which decodes to a
        // null offer, and the later non-null assertions then throw.
        multiplePriceOffer = Gson().fromJson(
            arguments?.getString("multiplePriceOffer").toString(),
            OfferCheckOrder::class.java
        )

        // The TypeToken keeps the generic element type, which Gson needs to build OfferProduct
        // items instead of untyped maps.
        val productListType = object : TypeToken<ArrayList<OfferProduct?>?>() {}.type
        offerProducts.addAll(Gson().fromJson(requireArguments().getString("offerProducts"), productListType))

        // Defaults to false when the caller passes no flag, and is forwarded unchanged in the
        // confirm broadcast.
        shouldNavigate = requireArguments().getBoolean("navigate", false)
        getViewDataBinding()!!.btnConfirm.isEnabled = true
        getViewDataBinding()!!.tvSubtitle.text = "Please select ${multiplePriceOffer!!.offerQuantity} quantity"

        multipleProductOfferAdapter = MultipleProductOfferAdapter(
            offerProducts,
            object : RecyclerViewItemClickListener {
                // Runs after each item click and re-enables confirm only when the adapter's
                // checked count equals its maximum.
                override fun onItemClick(position: Int, data: Any?) {
                    getViewDataBinding()!!.btnConfirm.isEnabled = multipleProductOfferAdapter!!.checkedQty == multipleProductOfferAdapter!!.maxQty
                }
            }
        )
        multipleProductOfferAdapter!!.maxQty = multiplePriceOffer!!.offerQuantity!!
        // The starting checked count is the sum of quantities already in the products. With
        // quantities 1 and 2 and an offer quantity of 3, confirm starts enabled.
        var qty = 0
        for (product in offerProducts) {
            qty += product.quantity
        }
        multipleProductOfferAdapter!!.checkedQty = qty
        getViewDataBinding()!!.btnConfirm.isEnabled = multipleProductOfferAdapter!!.checkedQty == multipleProductOfferAdapter!!.maxQty

        getViewDataBinding()!!.rvOffers.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        getViewDataBinding()!!.rvOffers.adapter = multipleProductOfferAdapter

        getViewDataBinding()!!.btnConfirm.setOnClickListener {
            // Disabling first means a repeated tap cannot send a second broadcast.
            getViewDataBinding()!!.btnConfirm.isEnabled = false
            // This is the same list instance given to the adapter.
            multiplePriceOffer!!.offerProducts = offerProducts
            dismiss()
            // Receivers registered for the free_item_data action get the selected offer.
            val intent = Intent("free_item_data")
            intent.putExtra("from_freeitem", true)
            intent.putExtra("multiplePriceOffer", Gson().toJson(multiplePriceOffer)).putExtra("navigate", shouldNavigate)
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        }
    }

    /**
     * Intentionally empty; the btnConfirm click listener set in setupUI performs the confirmation.
     */
    override fun confirmClick() { /*do nothing*/
    }
}
