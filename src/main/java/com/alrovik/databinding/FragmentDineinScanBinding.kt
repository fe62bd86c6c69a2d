/*
 * Holds the scan screen's views: a CodeScannerView, a loading animation, before- and after-scan
 * sections, table and guest texts, and a manual code entry. With id 15, setVariable binds five
 * clicks on a DineInScanViewModel. Four of those clicks go to views found in the root on the spot
 * instead of held as fields.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.dinein_scan.DineInScanViewModel
import com.budiyev.android.codescanner.CodeScannerView

class FragmentDineinScanBinding(root: View) : ViewDataBinding(root) {
    /**
     * The scanner view is only exposed; this class never starts, stops or decodes with it.
     */
    val scannerView: CodeScannerView = root.findViewById(R.id.scannerView)
    val animationView: LottieAnimationView = root.findViewById(R.id.animationView)
    val llLoading: View = root.findViewById(R.id.llLoading)
    val llBeforeScan: View = root.findViewById(R.id.llBeforeScan)
    val llAfterScan: View = root.findViewById(R.id.llAfterScan)
    val llTableNumber: View = root.findViewById(R.id.llTableNumber)
    val tvRestaurant: TextView = root.findViewById(R.id.tvRestaurant)
    val tvDineInInfo: TextView = root.findViewById(R.id.tvDineInInfo)
    val tvTableNumber: TextView = root.findViewById(R.id.tvTableNumber)
    val tvGuestCount: TextView = root.findViewById(R.id.tvGuestCount)
    val etTableNumber: EditText = root.findViewById(R.id.etTableNumber)
    val etCode: EditText = root.findViewById(R.id.etCode)
    val btnCodeSubmit: Button = root.findViewById(R.id.btnCodeSubmit)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 15) return false
        val viewModel = value as DineInScanViewModel
        // The submit click takes no argument, so this binding does not pass etCode's text.
        btnCodeSubmit.setOnClickListener { viewModel.btnSubmitCodeClick() }
        root.findViewById<View>(R.id.ivBack).setOnClickListener { viewModel.ivBackClick() }
        // Increase and decrease only call the view model; this class does not update tvGuestCount.
        root.findViewById<View>(R.id.ivIncrease).setOnClickListener { viewModel.ivIncreaseClick() }
        root.findViewById<View>(R.id.ivDecrease).setOnClickListener { viewModel.ivDecreaseClick() }
        root.findViewById<View>(R.id.btnConfirm).setOnClickListener { viewModel.btnConfirmClick() }
        return true
    }
}
