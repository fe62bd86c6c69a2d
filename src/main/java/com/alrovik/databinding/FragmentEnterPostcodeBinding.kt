/*
 * Finds the skip link, pager with dot indicator, postcode input and action views once in the root.
 * With id 30, setVariable forwards four of their clicks to a PostcodeViewModel. The pager and
 * indicator are returned bare; no adapter is set and they are not attached to each other here.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.alrovik.R
import com.alrovik.ui.postcode.PostcodeViewModel
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class FragmentEnterPostcodeBinding(root: View) : ViewDataBinding(root) {
    val tvSkip: TextView = root.findViewById(R.id.tvSkip)
    val viewPager: ViewPager = root.findViewById(R.id.viewPager)
    val dotsIndicator: ScrollingPagerIndicator = root.findViewById(R.id.dotsIndicator)
    val etPostcode: EditText = root.findViewById(R.id.etPostcode)
    val ivSearch: ImageView = root.findViewById(R.id.ivSearch)
    val tvCurrentLocation: TextView = root.findViewById(R.id.tvCurrentLocation)
    val btnConfirm: Button = root.findViewById(R.id.btnConfirm)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 30) return false
        val viewModel = value as PostcodeViewModel
        tvSkip.setOnClickListener { viewModel.skipClick() }
        ivSearch.setOnClickListener { viewModel.ivSearch() }
        // tvCurrentLocation triggers ivCurrentLocationClick(). The ivSearch click above sends no
        // postcode text with it.
        tvCurrentLocation.setOnClickListener { viewModel.ivCurrentLocationClick() }
        btnConfirm.setOnClickListener { viewModel.btnConfirm() }
        return true
    }
}
