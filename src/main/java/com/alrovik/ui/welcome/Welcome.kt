/*
 * Hooks the welcome screen to WelcomeViewModel, which calls onTextClicked here when the text is
 * tapped.
 */
package com.alrovik.ui.welcome

import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.databinding.FragmentWelcomeBinding
import com.alrovik.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint

/** First-run welcome: once read, it is remembered and the splash goes on. */
@AndroidEntryPoint(BaseFragment::class)
class Welcome : Hilt_Welcome<FragmentWelcomeBinding, WelcomeViewModel>(), WelcomeNavigator {

    private val welcomeViewModel: WelcomeViewModel by viewModels()

    override fun getBindingVariable(): Int = 55
    override fun getLayoutId(): Int = R.layout.fragment_welcome
    override fun getViewModel(): WelcomeViewModel {
        welcomeViewModel.setNavigator(this)
        return welcomeViewModel
    }

    override fun onTextClicked() {
        // Saved before navigating, so the flag is already set by the time the new splash starts.
        myPreferences.setWelcomed(true)
        // Popping up to and including the old splash removes it and this screen from the back
        // stack before a new splash is pushed, so back does not return here.
        findNavController().navigate(R.id.splash, null, NavOptions.Builder().setPopUpTo(R.id.splash, true).build())
    }
}
