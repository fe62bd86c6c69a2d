/*
 * Exposes the dine-in menu screen's lists, search input, loading views and checkout area, each
 * found once in the root. On id 14, setVariable gives three views click handlers on a
 * DineInViewModel: closing the search menu, the profile icon and going back. Any other id returns
 * false.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.dinein_home.DineInViewModel

class FragmentDineinHomeBinding(root: View) : ViewDataBinding(root) {
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)
    val rvMenuCategory: RecyclerView = root.findViewById(R.id.rvMenuCategory)
    val rvMenuSubCategory: RecyclerView = root.findViewById(R.id.rvMenuSubCategory)
    val rvMenu: RecyclerView = root.findViewById(R.id.rvMenu)
    /**
     * llCheckout and ivSearchMenu are not wired here, unlike ivCloseMenu; any clicks on them come
     * from other code.
     */
    val llCheckout: View = root.findViewById(R.id.llCheckout)
    val tvUserName: TextView = root.findViewById(R.id.tvUserName)
    val etSearch: EditText = root.findViewById(R.id.etSearch)
    val ivCloseMenu: ImageView = root.findViewById(R.id.ivCloseMenu)
    val ivSearchMenu: ImageView = root.findViewById(R.id.ivSearchMenu)
    val llNoData: View = root.findViewById(R.id.llNoData)
    val llLoading: View = root.findViewById(R.id.llLoading)
    val llLoadingView: View = root.findViewById(R.id.llLoadingView)
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 14) return false
        val viewModel = value as DineInViewModel
        ivCloseMenu.setOnClickListener { viewModel.ivCloseSearchMenu() }
        // ivProfile and ivBack are looked up per call rather than held, so this class reaches them
        // only to set these listeners.
        root.findViewById<View>(R.id.ivProfile).setOnClickListener { viewModel.profileClick() }
        root.findViewById<View>(R.id.ivBack).setOnClickListener { viewModel.ivBackClick() }
        return true
    }
}
