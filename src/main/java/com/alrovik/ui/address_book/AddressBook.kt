/*
 * The address list is one ArrayList shared with AddressBookAdapter. setupUI asks the view model
 * for the user's addresses, and setupObserver replaces the list's contents on each success before
 * refreshing the adapter. getViewModel makes this fragment the view model's navigator, so the
 * layout's add click comes back here and opens NewAddress with no saved address. A row's edit
 * click passes that address as JSON instead.
 */
package com.alrovik.ui.address_book

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrovik.R
import com.alrovik.data.adapter.AddressBookAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Address
import com.alrovik.databinding.FragmentAddressBookBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.address_dialog.AddressNavigator
import com.alrovik.ui.address_dialog.AddressViewModel
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.showToast
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint

/**
 * The address book (Profile → address book): the user's addresses with [AddressBookAdapter]; a tap makes
 * one the current address, add and edit open NewAddress, whose "new_address" answer closes it again.
 */
@AndroidEntryPoint(BaseFragment::class)
class AddressBook : Hilt_AddressBook<FragmentAddressBookBinding, AddressViewModel>(), AddressNavigator {

    private val addressViewModel: AddressViewModel by viewModels()
    private val addresses = ArrayList<Address>()

    /**
     * The navigator must be set before any layout click reaches the view model; until then, its
     * click functions do nothing.
     */
    override fun getViewModel(): AddressViewModel {
        addressViewModel.navigator = this
        return addressViewModel
    }

    override fun getBindingVariable(): Int = 6

    override fun getLayoutId(): Int = R.layout.fragment_address_book

    /**
     * The listener is tied to the activity's lifecycle, so it stays registered while NewAddress is
     * on top. A result pops the back stack only when NewAddress is the current destination.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NewAddress answers on the activity's fragment manager while this screen is in the back stack.
        requireActivity().supportFragmentManager.setFragmentResultListener("new_address", requireActivity()) { _, _ ->
            if (findNavController().currentDestination?.id == R.id.new_address) findNavController().popBackStack()
        }
    }

    override fun onDestroy() {
        // Removes the listener, which would otherwise stay on the activity's fragment manager
        // after this fragment is gone.
        activity?.supportFragmentManager?.clearFragmentResultListener("new_address")
        super.onDestroy()
    }

    override fun setupUI() {
        val editListener = object : RecyclerViewItemClickListener {
            // Edit clicks must pass an Address; any other data makes the cast throw.
            override fun onItemClick(position: Int, data: Any?) = openNewAddress(data as Address)
        }
        viewDataBinding!!.rvAddresses.layoutManager = LinearLayoutManager(requireContext())
        // The adapter holds the same addresses list that setupObserver refills, so each load
        // reuses this adapter.
        viewDataBinding!!.rvAddresses.adapter = AddressBookAdapter(addresses, null, editListener, null)
        val user = myPreferences.loggedInUserDetails
        // Without a stored user, only a toast is shown and no list is requested.
        if (user == null) showToast("Please login first", requireActivity())
        else addressViewModel.executeGetAddressList(user.id.toString(), Application.RESTAURANT_ID.toString(), "1")
    }

    override fun setupObserver() {
        addressViewModel.lvGetAddressList.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                // Only success and error are handled; any other status leaves the screen as it is.
                Status.SUCCESS -> {
                    addresses.clear()
                    // A null result empties the book, and tvMessage then becomes visible.
                    addresses.addAll(resource.data.orEmpty())
                    viewDataBinding!!.rvAddresses.adapter!!.notifyDataSetChanged()
                    viewDataBinding!!.tvMessage.visibility = if (addresses.isEmpty()) View.VISIBLE else View.GONE
                }
                Status.ERROR -> showToast(resource.message, requireActivity())
            }
        }
    }

    /**
     * Editing passes the address as Gson JSON under saved_address, while adding passes null;
     * hideList keeps its default of true.
     */
    private fun openNewAddress(address: Address?) =
        findNavController().navigate(AddressBookDirections.actionAddressBookToNewAddress(
            address?.let { Gson().toJson(it) }, Application.RESTAURANT_ID))

    override fun addAddress() = openNewAddress(null)

    /**
     * The other AddressNavigator clicks have no action on this screen.
     */
    override fun confirmClick() {}

    override fun cancelClick() {}

    override fun btnsearchPostcode() {}
}
