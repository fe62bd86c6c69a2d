package com.alrovik.ui.restaurant_closed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.alrovik.R

/**
 * The restaurant-closed notice: shows the message it is opened with; OK (or cancelling) closes it
 * and posts the result "res_close" with its shouldGoBack argument to the screen that opened it.
 */
class RestaurantClosed : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_restaurant_closed, container, false)
        // A missing "message" argument leaves the text empty.
        view.findViewById<TextView>(R.id.tvMessage).text = requireArguments().getString("message")
        view.findViewById<View>(R.id.btnOk).setOnClickListener { dismiss() }
        return view
    }

    /**
     * This runs on OK and on cancel alike, since both dismiss the dialog.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Skipped during a configuration change, when the dialog is recreated rather than closed.
        if (!requireActivity().isChangingConfigurations) {
            // Posted on the activity's fragment manager, so the listener must be registered there.
            // shouldGoBack is false when the argument is missing.
            requireActivity().supportFragmentManager.setFragmentResult(
                "res_close", bundleOf("shouldGoBack" to requireArguments().getBoolean("shouldGoBack"))
            )
        }
    }
}
