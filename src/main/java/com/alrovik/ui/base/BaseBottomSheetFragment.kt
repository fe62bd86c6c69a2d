/*
 * Gives bottom sheets the same setup as the screens. Preferences come on attach. On view creation
 * it builds a progress dialog, finds a binding by the layout's resource entry name, and hands that
 * binding the view model under the subclass's variable id. Then setupUI and setupObserver run once
 * the view exists.
 */
package com.alrovik.ui.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.alrovik.common.CommonFunctions
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.databinding.ViewDataBinding
import com.alrovik.di.AppModule

/** Base of the bottom sheets, with the same members as [BaseFragment]. */
abstract class BaseBottomSheetFragment<T : ViewDataBinding?, V : BaseViewModel<*>?> : BindingBottomSheetFragment<T>() {

    open lateinit var myPreferences: MyPreferences
    lateinit var progressDialog: AlertDialog

    abstract fun getBindingVariable(): Int
    abstract fun getLayoutId(): Int
    abstract fun getViewModel(): V

    open fun setupUI() {}
    open fun setupObserver() {}

    override fun onAttach(context: Context) {
        // Assigned before super.onAttach, so myPreferences is already set when the parent's attach
        // work runs.
        myPreferences = AppModule.providePreferences(context)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        progressDialog = CommonFunctions.customProgressDialog(requireActivity())
        val view = inflater.inflate(getLayoutId(), container, false)
        // Looks the binding up by the layout's entry name, such as fragment_dinein_cart. If the
        // lookup gives null, the !! below throws.
        val binding = ViewDataBinding.bind<T>(resources.getResourceEntryName(getLayoutId()), view)
        setViewDataBinding(binding)
        binding!!.setVariable(getBindingVariable(), getViewModel())
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupUI runs before setupObserver, so observers find the views already configured.
        setupUI()
        setupObserver()
    }
}
