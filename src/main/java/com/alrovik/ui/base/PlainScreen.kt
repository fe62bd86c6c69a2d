package com.alrovik.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.alrovik.R

/** The shared plain screen of destinations whose own screen is not in the app: shows their title. */
class PlainScreen : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_plain_screen, container, false)
        // While the view is built, the current destination is this screen's. A destination with no
        // label shows blank text.
        view.findViewById<TextView>(R.id.tvTitle).text = findNavController().currentDestination?.label
        return view
    }
}
