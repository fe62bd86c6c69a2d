/*
 * Shows one help category's answers as plain TextViews. The argument string is parsed with Gson
 * into FAQAnswer objects, and each one adds a bold question row and then its answer row to
 * llAnswers.
 */
package com.alrovik.ui.help

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alrovik.R
import com.alrovik.data.model.FAQAnswer
import com.google.gson.Gson

/** A help category's answers, as HelpMain passes them (JSON of the category's account_answer). */
class HelpFaq : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_help_faq, container, false)
        val llAnswers = view.findViewById<LinearLayout>(R.id.llAnswers)
        // A missing "account_answer" makes Gson return null, which orEmpty turns into an empty
        // array, leaving llAnswers empty; requireArguments throws if no arguments were set.
        val answers = Gson().fromJson(requireArguments().getString("account_answer"), Array<FAQAnswer>::class.java).orEmpty()
        for (answer in answers) {
            llAnswers.addView(TextView(requireContext()).apply {
                text = answer.question
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 24, 0, 8)
            })
            llAnswers.addView(TextView(requireContext()).apply { text = answer.answer })
        }
        return view
    }
}
