package com.alrovik.ui.cart

import android.os.Handler
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.Menu
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UserDetails
import com.alrovik.data.model.Variant
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.alrovik.utils.toNonNullString
import com.alrovik.utils.Validators
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CartCheckout : com.alrovik.ui.cart.Hilt_CartCheckout<FragmentCartCheckoutBinding?, CartViewModel>(),
    CartNavigator {
    private var defaultAddress: Address? = null
    private var defaultPostcode: Postcode? = null
    private var restaurant: BusinessRestaurant? = null
    private var mapFragment: SupportMapFragment? = null
    private var userMap: GoogleMap? = null
    private fun fetchCategoryAndMenus() {
        getCartViewModel().executeRestaurantMenu(
            "1",
            Application.RESTAURANT_ID.toNonNullString(),
            "1"
        )
    }

    private fun setListeneres() {
        viewDataBinding!!.llTopCustomDelivery.setOnClickListener {
            // The top row forwards taps to the inner row only while it is enabled; otherwise the
            // closed-restaurant screen is opened without going back.
            if (viewDataBinding!!.llCustomDelivery.isEnabled) {
                viewDataBinding!!.llCustomDelivery.performClick()
            } else {
                showRestaurantIsClosed(restaurant!!.restaurant_name+" is not providing delivery at the moment",false)
            }
        }
        viewDataBinding!!.llTopCustomPickup.setOnClickListener {
            if (viewDataBinding!!.llCustomPickup.isEnabled) {
                viewDataBinding!!.llCustomPickup.performClick()
            } else {
                showRestaurantIsClosed(restaurant!!.restaurant_name+" is not providing collections at the moment",false)
            }
        }
    }
    private fun addItemToCart(menuItem: Menu){
        try {
            // Room queries must not run on the main thread, so the lookup and write happen on a
            // new thread and UI updates are posted back with runOnUiThread.
            val cartItemThread=Thread{
                var subName: String? =null
                // Only the first variant is used, both to look up an existing row and to build a
                // new one; a menu with no variants gives a null subName and adds nothing.
                if(menuItem.variants!=null && menuItem.variants!!.size>0){
                    val variant:Variant=menuItem.variants!![0]
                    subName=variant.sub_name
                }
                val cartItem:CartItem?=Application.getAppDatabase()?.cartDao()?.getCartMenuItem(menuItem.id,subName)
                if(cartItem==null){
                    val cartItem1=CartItem()
                if(menuItem.variants!=null && menuItem.variants!!.size>0){
                val variant:Variant=menuItem.variants!![0]
                    cartItem1.quantity=1
                    // discount taken off the variant price by the product percentage
                    val percentage=(variant.orginal_price*menuItem.productPercentage)/100
                    // The discount is applied only when the item is first inserted; e.g.
                    // orginal_price 10.0 with productPercentage 20 stores menu_price 8.0.
                    cartItem1.menu_price=((variant.orginal_price-percentage).toFloat())
                cartItem1.menu_id=variant.menu_id
                cartItem1.id=(variant.id)
                cartItem1.menu_name=(menuItem.menu_name)
                cartItem1.menu_size=(if(menuItem.menu_name.equals(variant.sub_name,true)) "" else variant.sub_name)
                cartItem1.res_id=(menuItem.restaurant_id)
                cartItem1.menu_type=(menuItem.menu_type)
                cartItem1.addon_name=("")
                cartItem1.addon_price=(0f)
                // The total is quantity times the unit price plus addon; with quantity 1 and no
                // addon it equals menu_price.
                cartItem1.total=(cartItem1.quantity*(cartItem1.menu_price+cartItem1.addon_price));
                Application.getAppDatabase()?.cartDao()?.insertAll(cartItem1)
                // The fragment may have detached while the thread ran; requireActivity() would
                // throw then, so the UI step is skipped.
                if(activity!=null){
                    requireActivity().runOnUiThread(Runnable {
                        updateCartAdapterAndAmount()
                    })
                }

            }}
                else{
                    if(menuItem.variants!=null && menuItem.variants!!.size>0){
                        val variant:Variant=menuItem.variants!![0]
                        cartItem.quantity=cartItem.quantity+1
                        // An existing row is re-priced at the full variant price with no
                        // percentage taken off, so its stored menu_price can differ from the one
                        // set on first insert.
                        cartItem.menu_price=((variant.orginal_price).toFloat())
                        // The total is recomputed from the new quantity, e.g. quantity 3 at 8.0
                        // with addon 0 gives 24.0.
                        cartItem.total=(cartItem.quantity*(cartItem.menu_price+cartItem.addon_price));
                        Application.getAppDatabase()?.cartDao()?.update(cartItem)
                        if(activity!=null){
                            requireActivity().runOnUiThread(Runnable {
                                fetchCartSummary()
                            })
                        }

                    }
                }
            }
            cartItemThread.start()
        }
        catch (ex:Exception){
            ex.printStackTrace()
        }
    }
    private fun showRestaurantIsClosed(message: String,shouldGoBack:Boolean) {

        try{
            // Navigation can throw if this fragment is not the current destination, so failures
            // are only logged.
            val action=CartCheckoutDirections.actionCartToResclose(message, shouldGoBack)
            findNavController().navigate(action)
        }
        catch (ex:Exception){
            ex.printStackTrace()
        }
    }
    private fun firstMethod() {
        // The work is posted with a 10 ms delay on the main looper rather than run inline; nothing
        // runs at all when loggedInUser is null.
        Handler().postDelayed(Runnable {
            if (loggedInUser != null) {
                // A res_id of 0 or the default -1 means there is no restaurant to load, so the
                // empty-cart screen is shown instead.
                if (res_id != 0 && res_id != -1) {
                    fetchRestaurantDetails()
                    loadGoogleMap()
                } else {
                    showEmptyCartUi()
                }
            }
        }, 10)
    }

    private fun loadGoogleMap() {
        try {
            // The map fragment is created and added once; later calls leave the existing one in
            // place.
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance()
                mapFragment!!.getMapAsync(OnMapReadyCallback { googleMap ->
                    if (activity != null) {
                        userMap = googleMap
                        // Latitude and Longitude are parsed with parseDouble, which throws on null
                        // or non-numeric text; the outer catch only logs that failure.
                        if (defaultAddress != null) {
                            //set user location on map
                            val latLng = LatLng(
                                java.lang.Double.parseDouble(defaultAddress!!.Latitude!!),
                                java.lang.Double.parseDouble(defaultAddress!!.Longitude!!)
                            )
                            googleMap.addMarker(
                                MarkerOptions().position(latLng)
                                    .title(defaultAddress!!.flat_no + ", " + defaultAddress!!.Address)
                            )
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    latLng,
                                    15f
                                )
                            )
                        }
                    }
                })
                childFragmentManager.beginTransaction().add(
                    R.id.map, mapFragment as Fragment
                ).commit()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    private fun showEmptyCartUi() {
        // Calls can arrive from background threads, so views are changed on the UI thread and only
        // while attached.
        if(activity!=null){
            requireActivity().runOnUiThread(Runnable {
                viewDataBinding!!.llData.setVisibility(View.GONE)
                viewDataBinding!!.llLoading.setVisibility(View.GONE)
                viewDataBinding!!.llNoData.setVisibility(View.VISIBLE)
                CommonFunctions.notifyCartCount(context)
                // The bottom navigation is shown again here because the empty-cart screen leaves
                // the checkout flow.
                MainActivity.bottomNavigationView!!.visibility = View.VISIBLE

            })
        }
    }

    private fun fetchRestaurantDetails() {
        // Without a saved postcode, or with an empty one, an empty string is sent as the postcode.
        if (defaultPostcode != null) {
            getCartViewModel().executeRestaurantDetail(  
                Application.RESTAURANT_ID.toNonNullString(), (if(Validators.isNullOrEmpty(defaultPostcode!!.post_code))"" else defaultPostcode!!.post_code)!!)
        } else {
            getCartViewModel().executeRestaurantDetail(  
                Application.RESTAURANT_ID.toNonNullString(), "")
        }
    }
    companion object {
        var loggedInUser: UserDetails? = null
        var   res_id:Int =-1
    }

}
