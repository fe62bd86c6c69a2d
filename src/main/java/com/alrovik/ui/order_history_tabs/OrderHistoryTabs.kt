package com.alrovik.ui.order_history_tabs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.ui.dinein_history.DineInHistory
import com.google.android.material.tabs.TabLayout

/**
 * The order-history destination: tabs for [PreviousOrders] and [UpcomingOrders], and the screens
 * their rows ask for through fragment results: "order_receipt", "track_order" and "home" (a
 * reorder: home opens the basket, or the menu with `redirect_to_menu`). With `isDineIn`: tabs for
 * the active and completed dine-in orders ([DineInHistory]) and their results "dineinOrderView"
 * (the order's view) and "dineinHome" (the dine-in menu, continuing the order).
 */
class OrderHistoryTabs : Fragment() {

    /**
     * The tab lives on the fragment instance, not in saved state. It survives the view being
     * rebuilt on return from a pushed screen.
     */
    private var selectedTab = 0
    private val isDineIn get() = arguments?.getBoolean("isDineIn") ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_order_history_tabs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tabs = view.findViewById<TabLayout>(R.id.tabLayout)
        // The tab is selected before the listener exists, so the first showTab below is called by
        // hand.
        tabs.addTab(tabs.newTab().setText(if (isDineIn) R.string.dinein_tab_active else R.string.tab_previous_orders), selectedTab == 0)
        tabs.addTab(tabs.newTab().setText(if (isDineIn) R.string.dinein_tab_completed else R.string.tab_upcoming_orders), selectedTab == 1)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab = tab.position
                showTab()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A new tab screen each time this view is made, so a tab's earlier results (kept by its
        // view model) are not handled twice.
        showTab()

        val results = requireActivity().supportFragmentManager
        results.setFragmentResultListener("order_receipt", viewLifecycleOwner) { _, result ->
            open(R.id.order_receipt, bundleOf("orderId" to result.getString("order_id")))
        }
        results.setFragmentResultListener("track_order", viewLifecycleOwner) { _, result ->
            open(R.id.track_order, bundleOf("orderId" to result.getString("order_id")))
        }
        // An absent redirect_to_menu reads false, so isFromRecorder is true.
        results.setFragmentResultListener("home", viewLifecycleOwner) { _, result ->
            open(R.id.home, bundleOf(
                "resId" to result.getString("resId"),
                "res_name" to result.getString("res_name"),
                "isFromRecorder" to !result.getBoolean("redirect_to_menu")
            ))
        }
        results.setFragmentResultListener("dineinOrderView", viewLifecycleOwner) { _, result -> open(R.id.dine_in_orderview, result) }
        results.setFragmentResultListener("dineinHome", viewLifecycleOwner) { _, result -> open(R.id.dine_in_home, result) }
    }

    private fun showTab() {
        childFragmentManager.beginTransaction()
            .replace(R.id.ordersContainer, when {
                // Tab 0 is "active" and tab 1 is "completed".
                isDineIn -> DineInHistory().apply { arguments = bundleOf("status" to if (selectedTab == 0) "active" else "completed") }
                selectedTab == 0 -> PreviousOrders()
                else -> UpcomingOrders()
            })
            .commitNow()
    }

    /** Results may be sent from a worker thread (the reorder): navigation runs on the main thread. */
    private fun open(destination: Int, arguments: Bundle) {
        Handler(Looper.getMainLooper()).post {
            // A result posted after leaving this screen, or a second one queued behind the first,
            // is dropped rather than navigating from another destination.
            if (isAdded && findNavController().currentDestination?.id == R.id.order_history) {
                findNavController().navigate(destination, arguments)
            }
        }
    }
}
