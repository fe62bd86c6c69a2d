/*
 * Shows a help list of FAQ categories followed by two header rows that carry badge counts, and
 * routes taps on those rows to other screens. Loading is chained: setupUI and every onResume
 * request chat counts, the count observer stores them and then requests the help categories, and
 * the category observer rebuilds the objects list the adapter shows. A class-level
 * FaqAdapter.enable flag gates taps, so once a tap navigates, later taps do nothing while the flag
 * stays false.
 */
package com.alrovik.ui.help

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.data.adapter.FaqAdapter
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.ChatCountRespoce
import com.alrovik.data.model.FAQCategory
import com.alrovik.data.model.Header
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentHelpMainBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import org.json.JSONException

@AndroidEntryPoint(BaseFragment::class)
class HelpMain : Hilt_HelpMain<FragmentHelpMainBinding, HelpViewModel>(), HelpNavigator {
    /**
     * Observers dereference this with !!, so it has to be assigned in setupUI before any result
     * reaches them.
     */
    var adapter: FaqAdapter? = null
    /**
     * Mixes FAQCategory entries and Header rows; the category observer clears and refills it in
     * place, then calls notifyDataSetChanged.
     */
    private val objects: ArrayList<Any> = ArrayList()
    private val faqCategory: ArrayList<FAQCategory> = ArrayList()
    private var userDetails: UserDetails? = null
    private val helpViewModel: HelpViewModel by viewModels()
    /**
     * Badge counts from the last chat-count response, 0 until one arrives or when a field comes
     * back null; order_help goes on the "Chat" header and chat on the "Contact Alrovik" header.
     */
    var order_help = 0
    var chat = 0
    var total_count = 0
    override fun getBindingVariable(): Int {
        return 20
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_help_main
    }

    /**
     * JvmName keeps this getter from clashing on the JVM with the getViewModel() override below;
     * every read re-attaches this fragment as the view model's navigator.
     */
    @get:JvmName("viewModelValue") val viewModel: HelpViewModel?
        get() {
            helpViewModel.navigator = this
            return helpViewModel
        }
    override fun getViewModel(): HelpViewModel = viewModel!!

    override fun setupUI() {

        // Read once here; getChatAllCounts reuses this value on each resume, while the click
        // handler reads the preferences afresh.
        userDetails = myPreferences.loggedInUserDetails
        viewDataBinding!!.rvHelp.layoutManager = LinearLayoutManager(
            activity, RecyclerView.VERTICAL, false
        )
        // KeyPath("**") matches every layer, so the whole loading animation is tinted
        // restaurant_primary; SRC_ATOP keeps the layers' own transparency.
        viewDataBinding!!.lodingView.addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER
        ) {
            PorterDuffColorFilter(
                ContextCompat.getColor(requireActivity(), R.color.restaurant_primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        adapter = FaqAdapter(requireActivity(), objects, object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, `val`: Any?) {
                    // Category rows open the FAQ screen; any other item is cast to Header, so a
                    // third item type would throw ClassCastException.
                    if (`val` is FAQCategory) {
                        if (FaqAdapter.enable) {
                                navigate(`val`)
                            FaqAdapter.enable = false
                            adapter!!.notifyDataSetChanged()
                            lifecycleScope.launch {
                                viewModel!!.onItemClickFaqCoroutine()
                            }
                        }
                    } else {
                        val header = `val` as Header
                        // A guest is sent to login whatever the enable flag holds, and the flag is
                        // left unchanged.
                        if (myPreferences.loggedInUserDetails == null) {
                            try {
                                findNavController().navigate(HelpMainDirections.actionHelpToLogin())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // A header with addonId 0 opens recent orders; any other addonId opens
                            // the chat screen.
                            if (header.addonId == 0) {
                                if (FaqAdapter.enable) {
                                    try {
                                        findNavController().navigate(HelpMainDirections.actionHelpToRecentOrder())
                                    // Reached only when navigate returned without throwing; if it
                                    // throws, the flag stays true and the row can be tapped again.
                                    FaqAdapter.enable = false
                                    adapter!!.notifyDataSetChanged()
                                        lifecycleScope.launch {
                                            viewModel!!.onItemClickRecentOrderCoroutine()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                if (FaqAdapter.enable) {
                                    try {
                                        findNavController().navigate(HelpMainDirections.actionHelpToAlrovikChat())
                                    FaqAdapter.enable = false
                                    adapter!!.notifyDataSetChanged()
                                        lifecycleScope.launch {
                                            viewModel!!.onItemClickChatCoroutine()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                }


            }
        )
        viewDataBinding!!.rvHelp.adapter = adapter
        getChatAllCounts()

    }


    /**
     * The category's account_answer is turned into a JSON string with Gson so it can travel as a
     * navigation argument.
     */
    private fun navigate(faqCategory: FAQCategory) {
        try {
            val helMainDirection = HelpMainDirections.actionHelpToHelpFaq(
                Gson().toJson(faqCategory.account_answer)
            )
            findNavController().navigate(helMainDirection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getChatAllCounts() {
        // With no restaurant id no count request is sent, and because categories are requested
        // only from the count observer, the list is then never filled.
        if (Application.RESTAURANT_ID != null) {
            helpViewModel.executeAllChatCount(

                if (userDetails != null) userDetails!!.id.toString() else "",
                Application.RESTAURANT_ID!!
            )
        }
    }

    private fun getHelpCategories() {
        helpViewModel.executeHelpCategories()
    }


    override fun onResume() {
        super.onResume()
        getChatAllCounts()
    }

    override fun setupObserver() {
        helpViewModel.lvGetAllChatCount.observe(this, { res: Resource<ChatCountRespoce?> ->
            when (res.status) {
                Status.SUCCESS -> {
                    if (viewDataBinding != null) {
                        try {
                            // The elvis operator turns a missing count into 0, so the headers
                            // built later never get a null count.
                            chat = res.data!!.chat_count ?: 0
                            order_help = res.data!!.order_help_count ?: 0
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // Categories are fetched once the chat counts have answered; a failed count
                        // request fetches them too, with the badges left as they were.
                        getHelpCategories()
                        adapter!!.notifyDataSetChanged()
                    }
                }
                Status.LOADING -> {}
                Status.ERROR -> getHelpCategories()
                else -> {}
            }
        })

        // SUCCESS rebuilds the list from scratch, so repeated resumes replace the items instead of
        // appending duplicates.
        helpViewModel.lvGetHelpCategories.observe(this, { res: Resource<java.util.ArrayList<FAQCategory>?> ->
            when (res.status) {
                Status.SUCCESS -> {
                    if (viewDataBinding != null) {
                        viewDataBinding!!.lodingView.visibility = View.GONE
                        try {
                            objects.clear()
                            faqCategory.clear()
                            faqCategory.addAll(res.data!!)
                            if (faqCategory.size > 0) {
                                objects.addAll(faqCategory)
                            }
                            // The two headers are appended even when no categories arrive; for
                            // example 3 categories give 5 rows, and 0 categories give 2.
                            objects.add(
                                Header(
                                    "Chat", 0,order_help
                                )
                            )
                            objects.add(
                                Header(
                                    "Contact Alrovik", 1,chat
                                )
                            )
                            adapter!!.notifyDataSetChanged()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                // The loader shows only while categories load; the count request leaves it
                // unchanged.
                Status.LOADING -> viewDataBinding!!.lodingView.visibility = View.VISIBLE
                Status.ERROR -> {
                    // On failure the loader is hidden and the message shown, while objects keeps
                    // whatever rows it held before.
                    viewDataBinding!!.lodingView.visibility = View.GONE
                    showToast(res.message,requireActivity())
                }
                else -> {}
            }
        })
    }
}
