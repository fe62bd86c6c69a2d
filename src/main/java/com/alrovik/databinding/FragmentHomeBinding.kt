/*
 * Looks up the home screen's views once from the root: the header, location and postcode search,
 * offer and snippet lists with indicators, menu search, menu lists and checkout bar. With id 21,
 * setVariable attaches twelve click listeners, each calling one HomeViewModel method with no
 * arguments. Lists, indicators, the app bar and search inputs are handed out untouched, so
 * adapters, scrolling and text handling belong to other code. A second call with another view
 * model replaces all twelve listeners.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.home.HomeViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class FragmentHomeBinding(root: View) : ViewDataBinding(root) {
    val rootView: LinearLayout = root.findViewById(R.id.rootView)
    val ivRestaurant: ImageView = root.findViewById(R.id.ivRestaurant)
    val tvUserName: TextView = root.findViewById(R.id.tvUserName)
    val tvRestaurant: TextView = root.findViewById(R.id.tvRestaurant)
    /**
     * ivSearchTop, ivRestaurant and tvRestaurant receive no click handler from this class.
     */
    val ivSearchTop: ImageView = root.findViewById(R.id.ivSearchTop)
    val ivShare: ImageView = root.findViewById(R.id.ivShare)
    val llDineIn: LinearLayout = root.findViewById(R.id.llDineIn)
    val ivReservation: ImageView = root.findViewById(R.id.ivReservation)
    val ivProfile: ImageView = root.findViewById(R.id.ivProfile)
    val llLocation: LinearLayout = root.findViewById(R.id.llLocation)
    val tvLocation: TextView = root.findViewById(R.id.tvLocation)
    val tvChangeLocation: TextView = root.findViewById(R.id.tvChangeLocation)
    /**
     * Among the fields from here on, setVariable wires four icons: back, close, search and current
     * location. etPostcode gets no watcher, and its text is not passed by those clicks.
     */
    val llPostcode: LinearLayout = root.findViewById(R.id.llPostcode)
    val ivBackArrow: ImageView = root.findViewById(R.id.ivBackArrow)
    val etPostcode: EditText = root.findViewById(R.id.etPostcode)
    val ivClosePostcode: ImageView = root.findViewById(R.id.ivClosePostcode)
    val ivSearchPostcode: ImageView = root.findViewById(R.id.ivSearchPostcode)
    val ivCurrentLocation: ImageView = root.findViewById(R.id.ivCurrentLocation)
    val animationPostcode: LottieAnimationView = root.findViewById(R.id.animationPostcode)
    val llData: View = root.findViewById(R.id.llData)
    /**
     * filterAppbar and collapsingLayout keep their Material types, so other code can use their
     * methods without casts; nothing here touches them.
     */
    val filterAppbar: AppBarLayout = root.findViewById(R.id.filterAppbar)
    val collapsingLayout: CollapsingToolbarLayout = root.findViewById(R.id.collapsingLayout)
    val llOffers: LinearLayout = root.findViewById(R.id.llOffers)
    val rvOffers: RecyclerView = root.findViewById(R.id.rvOffers)
    val offersIndicator: ScrollingPagerIndicator = root.findViewById(R.id.offersIndicator)
    /**
     * The snippet container is clickable through miniSnippetClick(), while its list and indicator
     * get nothing here.
     */
    val llMiniSnippet: LinearLayout = root.findViewById(R.id.llMiniSnippet)
    val rvSnippetItems: RecyclerView = root.findViewById(R.id.rvSnippetItems)
    val recyclerIndicator: ScrollingPagerIndicator = root.findViewById(R.id.recyclerIndicator)
    val llFilter: LinearLayout = root.findViewById(R.id.llFilter)
    val etSearch: EditText = root.findViewById(R.id.etSearch)
    /**
     * ivSearchMenu is not wired, while ivCloseMenu below calls ivCloseSearchMenu().
     */
    val ivSearchMenu: ImageView = root.findViewById(R.id.ivSearchMenu)
    val ivCloseMenu: ImageView = root.findViewById(R.id.ivCloseMenu)
    val rvMenuCategory: RecyclerView = root.findViewById(R.id.rvMenuCategory)
    val llMainData: LinearLayout = root.findViewById(R.id.llMainData)
    val rvMenu: RecyclerView = root.findViewById(R.id.rvMenu)
    val llNoData: LinearLayout = root.findViewById(R.id.llNoData)
    val llLoading: LinearLayout = root.findViewById(R.id.llLoading)
    /**
     * The checkout container carries the checkoutClick() listener; tvCheckout gets none from this
     * class.
     */
    val llCheckout: LinearLayout = root.findViewById(R.id.llCheckout)
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)
    val tvCheckout: TextView = root.findViewById(R.id.tvCheckout)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Any id but 21 returns false with no listener changed. Id 21 with a null or other-typed
        // value makes the cast throw.
        if (variableId != 21) return false
        val viewModel = value as HomeViewModel
        // Each lambda captures viewModel, so the views keep it referenced until the listeners are
        // replaced.
        ivShare.setOnClickListener { viewModel.shareApp() }
        llDineIn.setOnClickListener { viewModel.llDineinClick() }
        ivReservation.setOnClickListener { viewModel.ivReservationClick() }
        ivProfile.setOnClickListener { viewModel.profileClick() }
        tvChangeLocation.setOnClickListener { viewModel.locationChange() }
        ivBackArrow.setOnClickListener { viewModel.ivBackArrowClick() }
        ivClosePostcode.setOnClickListener { viewModel.ivCloseSearchPostcode() }
        ivSearchPostcode.setOnClickListener { viewModel.ivSearchPostcode() }
        ivCurrentLocation.setOnClickListener { viewModel.ivCurrentLocationClick() }
        ivCloseMenu.setOnClickListener { viewModel.ivCloseSearchMenu() }
        llCheckout.setOnClickListener { viewModel.checkoutClick() }
        llMiniSnippet.setOnClickListener { viewModel.miniSnippetClick() }
        return true
    }
}
