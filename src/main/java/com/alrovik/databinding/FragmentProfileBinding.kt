/*
 * Looks up the profile screen's views once, when built: the list, the Lottie loading view with its
 * llLoading block, the llData block, the completion progress bar and texts, points, currency and
 * user image. setVariable returns true only for id 31 paired with a ProfileViewModel. A null value
 * or any other type returns false instead of throwing, and the value is not stored.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.profile.ProfileViewModel

class FragmentProfileBinding(root: View) : ViewDataBinding(root) {
    val rvProfile: RecyclerView = root.findViewById(R.id.rvProfile)
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)
    val tvScreenTitle: TextView = root.findViewById(R.id.tvScreenTitle)
    val llEditProfile: View = root.findViewById(R.id.llEditProfile)
    val tvCompleteProfile: TextView = root.findViewById(R.id.tvCompleteProfile)
    val llLoading: View = root.findViewById(R.id.llLoading)
    val llData: View = root.findViewById(R.id.llData)
    val pbTime: ProgressBar = root.findViewById(R.id.pbTime)
    val tvUserProfilename: TextView = root.findViewById(R.id.tvUserProfilename)
    val tvProfileCompletion: TextView = root.findViewById(R.id.tvProfileCompletion)
    val tvCurrency: TextView = root.findViewById(R.id.tvCurrency)
    val tvPoints: TextView = root.findViewById(R.id.tvPoints)
    val ivUserImage: ImageView = root.findViewById(R.id.ivUserImage)

    /** The screen's clicks are set by the fragment itself; the view model only has to be accepted. */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 31 && value is ProfileViewModel
}
