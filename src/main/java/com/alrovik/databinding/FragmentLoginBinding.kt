/*
 * Exposes the email and password inputs, the Google button and the divider text. With id 24,
 * setVariable maps five clicks to LoginViewModel: sign in, skip, sign up, forgot password and
 * Google sign-in.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.login.LoginViewModel

class FragmentLoginBinding(root: View) : ViewDataBinding(root) {
    val etEmail: EditText = root.findViewById(R.id.etEmail)
    val etPassword: EditText = root.findViewById(R.id.etPassword)
    val gplusButton: View = root.findViewById(R.id.gplusButton)
    val tvOr: TextView = root.findViewById(R.id.tvOr)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 24) return false
        val viewModel = value as LoginViewModel
        // Four targets are found per call instead of held. The sign-in click carries no arguments,
        // so any reading of etEmail and etPassword happens outside this binding.
        root.findViewById<View>(R.id.btnSignIn).setOnClickListener { viewModel.onSignInClicked() }
        root.findViewById<View>(R.id.tvSkip).setOnClickListener { viewModel.onSkipTextClicked() }
        root.findViewById<View>(R.id.tvSignUp).setOnClickListener { viewModel.onSignUpClicked() }
        root.findViewById<View>(R.id.tvForgotPassword).setOnClickListener { viewModel.onForgotPasswordClick() }
        gplusButton.setOnClickListener { viewModel.onGoogleButtonClicked() }
        return true
    }
}
