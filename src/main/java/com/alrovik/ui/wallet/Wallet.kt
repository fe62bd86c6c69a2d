/*
 * Loads the cards in onViewCreated: the observer fills the shared list and sets a message, and the
 * request is made only for a signed-in user found in the preferences.
 */
package com.alrovik.ui.wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.adapter.SavedCardsAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.SavedCard
import com.alrovik.di.AppModule
import dagger.hilt.android.AndroidEntryPoint

/** The wallet: the signed-in user's saved cards (the default one marked). */
@AndroidEntryPoint(Fragment::class)
class Wallet : Hilt_Wallet() {

    private val walletViewModel: WalletViewModel by viewModels()
    /**
     * Handed to the adapter once, then cleared and refilled in place so the adapter sees each
     * response.
     */
    private val cards = ArrayList<SavedCard>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_wallet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvCards = view.findViewById<RecyclerView>(R.id.rvCards)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        rvCards.layoutManager = LinearLayoutManager(requireContext())
        rvCards.adapter = SavedCardsAdapter(cards, -1, null, null)
        walletViewModel.lvGetCards.observe(viewLifecycleOwner) {
            // Loading states are skipped, so the old list stays on screen until a result arrives.
            if (it.status == Status.LOADING) return@observe
            cards.clear()
            if (it.status == Status.SUCCESS) cards.addAll(it.data.orEmpty())
            rvCards.adapter!!.notifyDataSetChanged()
            // On success the text is the no-cards string. On error it is the response's message,
            // and because the list was just cleared, the message is always shown in that case.
            tvMessage.text = if (it.status == Status.SUCCESS) getString(R.string.no_cards) else it.message
            tvMessage.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
        }
        val user = AppModule.providePreferences(requireContext()).loggedInUserDetails
        // Without a signed-in user nothing is requested, so the observer never runs.
        if (user != null) walletViewModel.executeGetCards(user.id.toString())
    }
}
