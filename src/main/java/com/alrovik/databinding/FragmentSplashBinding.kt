/*
 * Exposes only the splash loading animation; with no setVariable override, the base returns false
 * for every variable id.
 */
package com.alrovik.databinding

import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R

class FragmentSplashBinding(root: View) : ViewDataBinding(root) {
    val loadingAnim: LottieAnimationView = root.findViewById(R.id.loadingAnim)
}
